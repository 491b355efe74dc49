/*
 * Sends the anonymous bottle requests (list, like, report and message limit) over MiLink and hands
 * each outcome to one Callback. Each public method builds a protobuf request stamped with the
 * current account's uid and wraps its bytes in a PacketData with a command string. It then submits
 * the blocking sendSync call as an AsyncExecutor task instead of running it on the caller's
 * thread. The parsed result is posted through AppEnv's handler, where the inherited disposed flag
 * or a null callback suppresses delivery. Every failure, whether no reply, bad bytes or a nonzero
 * ret, collapses into one failure value per method.
 */
package com.cyvabex.im.meet.bottle;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.bottle.callback.BottleCallbacks;
import com.cyvabex.im.meet.bottle2.MeetChatManager;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.util.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class BottlePresenter extends DisposableHolder {

    /**
     * Receives all four results; it is read only inside the posted runnables, after the disposed
     * check.
     */
    private BottleCallbacks.Callback callback;

    public BottlePresenter(BottleCallbacks.Callback callback) {
        this.callback = callback;
    }

    /**
     * Loads one page of bottles. Offset and limit go to the server unchanged, and isFirstPage is
     * only echoed back so the callback can tell a refresh from an appended page.
     */
    public void fetchList(int offset, int limit, int gender, boolean isFirstPage) {
        FriendiumLog.warn("---getMeetList offset=" + offset + ",selectType=" + gender + ",isFirstpage=" + isFirstPage);

        // The network call blocks, so the whole build, send and parse sequence runs as a task
        // submitted to AsyncExecutor.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                AnonymousBottle.GetBottleListReq.Builder reqBuilder = AnonymousBottle.GetBottleListReq.newBuilder();
                reqBuilder.setUid(AccountManager3.getInstance().getUuid());
                reqBuilder.setOffset(offset);
                reqBuilder.setLimit(limit);
                reqBuilder.setGender(gender);
                reqBuilder.setRegion(AccountManager3.getInstance().getRegion());
                // Tells the server whether this user already has a buddy: 1 when MeetUserManager
                // reports one, otherwise 0.
                reqBuilder.setOpen(MeetUserManager.getInstance().hasSelfBuddy() ? 1 : 0);

                PacketData data = new PacketData();
                data.setCommand("anonymous.bottle.list");
                data.setData(reqBuilder.build().toByteArray());

                // Blocks this task until a reply arrives; a null reply is treated as failure
                // below.
                PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
                // Stays null on every failure path (no reply, unparsable bytes, nonzero ret or a
                // null bottle list), and the callback reads that as success false.
                List<MeetBean> result = null;
                if (rsp != null) {
                    try {
                        AnonymousBottle.GetBottleListRsp rspData = AnonymousBottle.GetBottleListRsp.parseFrom(rsp.getData());
                        if (rspData != null && rspData.getRet() == 0) {  // success
                            List<AnonymousBottle.Bottle> list = rspData.getBottleList();
                            if (list != null) {
                                // Allocated before the size check, so a successful reply with zero
                                // bottles yields an empty list; for example, ret 0 with no bottles
                                // gives onListLoaded(true, empty list, isFirstPage).
                                result = new ArrayList<>();
                                if (list.size() > 0) {
                                    for (AnonymousBottle.Bottle bean : list) {
                                        MeetBean meetBean = new MeetBean();
                                        meetBean.userId = bean.getUid();
                                        meetBean.bottleId = bean.getBottleId();
                                        meetBean.avatar = bean.getAvatar();
                                        meetBean.username = bean.getUsername();
                                        meetBean.gender = bean.getGender();
                                        meetBean.birthday = bean.getBirthday();
                                        meetBean.constellation = bean.getConstellation();
                                        meetBean.msgType = bean.getMsgType();
                                        meetBean.msgBody = bean.getMsgBody();
                                        meetBean.mimeType = bean.getMimeType();
                                        meetBean.url = bean.getUrl();
                                        meetBean.duration = bean.getDuration();
                                        meetBean.md5 = bean.getMd5();
                                        meetBean.size = bean.getSize();
                                        meetBean.fileName = bean.getFileName();
                                        meetBean.likeCount = bean.getLikeCnt();
                                        meetBean.reportCount = bean.getReportCnt();
                                        meetBean.liked = bean.getLiked();

                                        result.add(meetBean);
                                    }
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // A parse error is only logged; result stays null and the callback still
                        // fires with failure.
                        e.printStackTrace();
                    }
                }
                final List<MeetBean> finalResult = result;
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs at delivery time rather than at submission, so disposing
                        // the presenter while a request is in flight drops its result.
                        if (!disposed && callback != null) {
                            callback.onListLoaded(finalResult != null, finalResult, isFirstPage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like operation for one bottle; oprType is forwarded untouched into both the request
     * and the callback.
     */
    public void giveLike(long bottleUid, long peerId, long bottleId, int oprType) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                AnonymousBottle.GiveLikeReq.Builder reqBuilder = AnonymousBottle.GiveLikeReq.newBuilder();
                reqBuilder.setUid(AccountManager3.getInstance().getUuid());
                reqBuilder.setPeer(peerId);
                reqBuilder.setBottleId(bottleId);
                reqBuilder.setOprType(oprType);

                PacketData data = new PacketData();
                data.setCommand("anonymous.bottle.like");
                data.setData(reqBuilder.build().toByteArray());

                PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
                // Only a parsed reply with ret 0 sets this to true; no reply or a parse error
                // leaves it false.
                boolean result = false;
                if (rsp != null) {
                    try {
                        AnonymousBottle.GiveLikeRsp rspData = AnonymousBottle.GiveLikeRsp.parseFrom(rsp.getData());
                        if (rspData != null && rspData.getRet() == 0) {
                            result = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
                final boolean finalResult = result;

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && callback != null) {
                            // The code argument is always 0 here, and peerId fills the userId slot
                            // so the caller can match the result to its bottle.
                            callback.onLiked(finalResult, 0, peerId, bottleId, oprType);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reports a bottle, sending the reason value to the server as-is; the outcome goes to
     * onReported with a fixed code of 0.
     */
    public void reportBottle(long bottleUid, long peerId, long bottleId, int reason) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                AnonymousBottle.ReportBottleReq.Builder reqBuilder = AnonymousBottle.ReportBottleReq.newBuilder();
                reqBuilder.setUid(AccountManager3.getInstance().getUuid());
                reqBuilder.setPeer(peerId);
                reqBuilder.setBottleId(bottleId);
                reqBuilder.setReason(reason);

                PacketData data = new PacketData();
                data.setCommand("anonymous.bottle.report");
                data.setData(reqBuilder.build().toByteArray());

                PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
                boolean result = false;
                if (rsp != null) {
                    try {
                        AnonymousBottle.ReportBottleRsp rspData = AnonymousBottle.ReportBottleRsp.parseFrom(rsp.getData());
                        if (rspData != null && rspData.getRet() == 0) {
                            result = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
                final boolean finalResult = result;

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && callback != null) {
                            callback.onReported(finalResult, 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server for the anonymous chat message limit of the current uid, stores it on
     * MeetChatManager as sendMode, then reports it.
     */
    public void fetchNewMsgLimit() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MiliaoChatMessage.GetNewAnonymousMsgLimitReq.Builder reqBuilder = MiliaoChatMessage.GetNewAnonymousMsgLimitReq.newBuilder();
                reqBuilder.setUid(AccountManager3.getInstance().getUuid());

                PacketData data = new PacketData();
                data.setCommand("anonymous.chat.msgLimit");
                data.setData(reqBuilder.build().toByteArray());

                PacketData rsp = MiLinkClientAdapter.getInstance().sendSync(data);
                // Defaults to 0, so onMsgLimit cannot tell a failure from a server limit of 0.
                int result = 0;
                if (rsp != null) {
                    try {
                        MiliaoChatMessage.GetNewAnonymousMsgLimitRsp rspData = MiliaoChatMessage.GetNewAnonymousMsgLimitRsp.parseFrom(rsp.getData());
                        if (rspData != null && rspData.getRet() == 0) {
                            result = rspData.getLimit();
                            // Written inside the executor task and only on success; after a
                            // failure sendMode keeps its previous value while the callback still
                            // receives 0.
                            MeetChatManager.getInstance().sendMode = result;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }
                }
                final int msgLimit = result;

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && callback != null) {
                            callback.onMsgLimit(msgLimit);
                        }
                    }
                });
            }
        });
    }
}
