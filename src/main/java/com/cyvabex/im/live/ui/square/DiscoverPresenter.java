/*
 * Sends the discover feed's requests to the server and hands the results back to a view listener.
 * Each instance method builds a MsgFlowC2S protobuf request carrying the current account's uuid.
 * It wraps the request in a PacketData with a command string and calls sendSync inside a task
 * given to AsyncExecutor.submitTaskSerial. A call counts as successful only when the packet's mns
 * code, its business code and the reply's own code are all zero. The outcome is posted through
 * AppEnv's handler to the listener, with the inherited disposed flag checked both before posting
 * and when the posted task runs. reportShare is static and only logs.
 */
package com.cyvabex.im.live.ui.square;

import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MsgFlowC2S;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoverPresenter extends DisposableHolder {

    /**
     * Receives every result. It is set once in the constructor and read only inside handler-posted
     * tasks.
     */
    private DiscoverCallbacks.DiscoverListener view;

    public DiscoverPresenter(DiscoverCallbacks.DiscoverListener presenterView) {
        view = presenterView;
    }

    /**
     * Fetches one page of the feed. msgId is sent to the server, and pageNo is sent as the index
     * and also passed back to the listener. refresh is never sent; it only goes back to
     * onDiscoverListLoaded, so the listener can tell which kind of load finished.
     */
    public void loadDiscoverList(long msgId, int pageNo, boolean refresh) {
        FriendiumLog.debug("---- getDiscoverList pageNo=" + pageNo);

        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                boolean success = false;
                // A three-state code for the listener: 0 when the request or reply failed, 1 when
                // the reply's more flag is true, 2 when it is false. For example, a page whose
                // reply sets more to false reaches the view as success true and hasMore 2.
                int hasMore = 0;
                // Stays null on failure and also when the server returns an empty list, so the
                // listener can receive success true with a null list.
                List<DiscoverInfo> discoverInfoList = null;

                {
                    MsgFlowC2S.MsgFlowListReq.Builder builder = MsgFlowC2S.MsgFlowListReq.newBuilder();

                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.setIndex(pageNo);
                    builder.setMsgId(msgId);

                    PacketData sndData = new PacketData();
                    sndData.setCommand("msgflow.signal.getMsgList");
                    sndData.setData(builder.build().toByteArray());

                    // sendSync returns the reply packet or null, and the task waits for it before
                    // deciding the outcome.
                    PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sndData);
                    // All three status checks must pass. A null reply, or any nonzero mns or
                    // business code, skips parsing and leaves success false and hasMore 0.
                    if ( (retData != null) && (retData.getMnsCode() == 0) && (retData.getBusiCode() == 0) ){

                        try {
                            MsgFlowC2S.MsgFlowListRsp rspData = MsgFlowC2S.MsgFlowListRsp.parseFrom(retData.getData());
                            if ((rspData != null) && (rspData.getCode() == 0) ){

                                if (rspData.getMore())
                                    hasMore = 1;
                                else
                                    hasMore = 2;

                                // A failure while converting the list still counts as a successful load
                                success = true;

                                List<MsgFlowC2S.MsgFlow> msgFlowList = rspData.getMsgFlowsList();
                                if (msgFlowList != null && msgFlowList.size() > 0) {
                                    discoverInfoList = new ArrayList<>();
                                    // The reply carries a single share URL, which is passed into
                                    // every converted item.
                                    String shareUrl = rspData.getShareUrl();
                                    for (MsgFlowC2S.MsgFlow msgFlowData : msgFlowList) {
                                        DiscoverInfo info = DiscoverInfo.fromMsgFlow(msgFlowData,shareUrl);
                                        // Items that fromMsgFlow returns as null are dropped, so
                                        // the list can be shorter than the server's.
                                        if (info != null)
                                            discoverInfoList.add(info);
                                    }
                                }

                            } else {
                                FriendiumLog.error("GroupDiscoverPresenter  getDiscoverList fail , rspData == " + ((rspData != null) ? rspData.getCode() : "null"));
                            }

                        } catch (Exception e) {
                            // A parse failure before success is set leaves success false. A
                            // failure during conversion keeps success true, along with the items
                            // already added to the list.
                            e.printStackTrace();
                        }

                    } else {
                        // When retData is non-null this logs only the business code, even if the
                        // mns code was the one that failed.
                        FriendiumLog.error("GroupDiscoverPresenter  getDiscoverList fail , retData == " + ((retData != null) ? retData.getBusiCode() : "null"));
                    }
                }

                // Checked here to skip posting once disposed, and again inside the posted task,
                // because disposal can happen between the post and its run.
                if (!DiscoverPresenter.this.disposed) {

                    // The anonymous Runnable can only capture effectively final locals, and
                    // hasMore, success and the list were reassigned above, so they are copied
                    // first.
                    final int finalHasMore = hasMore;
                    final boolean finalSuccess = success;
                    final List<DiscoverInfo> finalDiscoverInfoList = discoverInfoList;

                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!DiscoverPresenter.this.disposed) {

                                FriendiumLog.debug("---- getDiscoverList finalHasMore=" + finalHasMore);
                                DiscoverPresenter.this.view.onDiscoverListLoaded(finalSuccess, finalDiscoverInfoList, pageNo, finalHasMore, refresh);

                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Reports a batch of message ids as read. The same list object is read by addAllMsgId on the
     * worker and later handed unchanged to the listener.
     */
    public void markMessagesRead(List<Long> msgIds) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                boolean success = false;

                {
                    MsgFlowC2S.MsgFlowReadBatchReq.Builder builder = MsgFlowC2S.MsgFlowReadBatchReq.newBuilder();

                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.addAllMsgId(msgIds);

                    PacketData sndData = new PacketData();
                    sndData.setCommand("msgflow.signal.readBatchMsg");
                    sndData.setData(builder.build().toByteArray());

                    PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sndData);
                    // Same three-code rule as loadDiscoverList. Any failure leaves success false,
                    // but the listener is still called unless disposed.
                    if ( (retData != null) && (retData.getMnsCode() == 0) && (retData.getBusiCode() == 0) ){
                        try {
                            MsgFlowC2S.MsgFlowReadBatchRsp rspData = MsgFlowC2S.MsgFlowReadBatchRsp.parseFrom(retData.getData());
                            if ( (rspData != null) && (rspData.getCode() == 0) ) {
                                success = true;
                            } else {
                                FriendiumLog.error("GroupDiscoverPresenter readDisconverMsg fail , rspData == " + ((rspData != null) ? rspData.getCode() : "null"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        FriendiumLog.error("GroupDiscoverPresenter readDisconverMsg fail , retData == " + ((retData != null) ? retData.getBusiCode() : "null"));
                    }

                }

                if (!DiscoverPresenter.this.disposed) {
                    final boolean finalSuccess = success;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!DiscoverPresenter.this.disposed) {

                                // The listener gets back the ids it was called with, with no
                                // record of which ones the server accepted.
                                DiscoverPresenter.this.view.onMemberIdsLoaded(finalSuccess, msgIds);

                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Sets or clears the like on one message, sending like as bLike. Only like and the success
     * flag are echoed to onFlagChanged, not msgId, so the callback alone does not say which
     * message the result belongs to.
     */
    public void likeMessage(long msgId, boolean like) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                boolean success = false;

                {
                    MsgFlowC2S.MsgFlowLikeReq.Builder builder = MsgFlowC2S.MsgFlowLikeReq.newBuilder();

                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.setMsgId(msgId);
                    builder.setBLike(like);

                    PacketData sndData = new PacketData();
                    sndData.setCommand("msgflow.signal.likeMsg");
                    sndData.setData(builder.build().toByteArray());

                    PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sndData);
                    if ( (retData != null) && (retData.getMnsCode() == 0) && (retData.getBusiCode() == 0) ){
                        try {
                            // The reply is parsed as a MsgFlowReadBatchRsp, and only its code is
                            // inspected.
                            MsgFlowC2S.MsgFlowReadBatchRsp rspData = MsgFlowC2S.MsgFlowReadBatchRsp.parseFrom(retData.getData());
                            if ((rspData != null) && (rspData.getCode() == 0) ){
                                success = true;
                            } else {
                                FriendiumLog.error("GroupDiscoverPresenter likeDiscoverMsg fail , rspData == " + ((rspData != null) ? rspData.getCode() : "null"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        FriendiumLog.error("GroupDiscoverPresenter likeDiscoverMsg fail , retData == " + ((retData != null) ? retData.getBusiCode() : "null"));
                    }
                }

                if (!DiscoverPresenter.this.disposed) {
                    final boolean finalSuccess = success;
                    final boolean finalLike = like;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!DiscoverPresenter.this.disposed) {

                                DiscoverPresenter.this.view.onFlagChanged(finalSuccess, finalLike);

                            }
                        }
                    });
                }
            }
        });
    }



    /**
     * Posts a new image or video item to a group. msgType chooses the payload: 1 builds an
     * ImageMsgFlow and any other value builds a VideoMsgFlow. The payload is serialized and set as
     * msgInfo inside the outer request. sendInfo is read outside the try block, so a null sendInfo
     * throws before any request or callback.
     */
    public void sendMessage(int msgType, long groupId, String msgTitle, long userFrom, long timestamp, DiscoverInfo sendInfo) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                boolean success = false;

                {
                    MsgFlowC2S.MsgFlowAddReq.Builder builder = MsgFlowC2S.MsgFlowAddReq.newBuilder();

                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.setGroupId(groupId);
                    builder.setMsgTitle(msgTitle);
                    builder.setMsgType(msgType);
                    builder.setUserFrom(userFrom);
                    builder.setTimestamp(timestamp);
                    if (msgType == 1) { // 图片消息
                        MsgFlowC2S.ImageMsgFlow.Builder imageDataBuilder = MsgFlowC2S.ImageMsgFlow.newBuilder();
                        // Protobuf string setters throw on null, so each string field goes through
                        // StringUtils.emptyIfNull first. Numeric fields are copied directly.
                        imageDataBuilder.setFileName(StringUtils.emptyIfNull(sendInfo.fileName));
                        imageDataBuilder.setMsgUrl(StringUtils.emptyIfNull(sendInfo.msgUrl));
                        imageDataBuilder.setMsgMd5(StringUtils.emptyIfNull(sendInfo.fileMd5));
                        imageDataBuilder.setWidth(sendInfo.width);
                        imageDataBuilder.setHeight(sendInfo.height);
                        imageDataBuilder.setTimestamp(sendInfo.timestamp);
                        imageDataBuilder.setSize(sendInfo.fileSize);
                        imageDataBuilder.setMimeType(StringUtils.emptyIfNull(sendInfo.mimeType));
                        builder.setMsgInfo(imageDataBuilder.build().toByteString());
                    } else {    // 视频
                        MsgFlowC2S.VideoMsgFlow.Builder videoDataBuilder = MsgFlowC2S.VideoMsgFlow.newBuilder();
                        videoDataBuilder.setFileName(StringUtils.emptyIfNull(sendInfo.fileName));
                        // For video, the message URL comes from videoUrl, while msgUrl is reused
                        // below as the cover URL.
                        videoDataBuilder.setMsgUrl(StringUtils.emptyIfNull(sendInfo.videoUrl));
                        videoDataBuilder.setMsgMd5(StringUtils.emptyIfNull(sendInfo.fileMd5));
                        videoDataBuilder.setWidth(sendInfo.width);
                        videoDataBuilder.setHeight(sendInfo.height);
                        videoDataBuilder.setTimestamp(sendInfo.timestamp);
                        videoDataBuilder.setDuration(sendInfo.duration);
                        videoDataBuilder.setSize(sendInfo.fileSize);
                        videoDataBuilder.setCoverUrl(StringUtils.emptyIfNull(sendInfo.msgUrl));
                        videoDataBuilder.setCoverMd5(StringUtils.emptyIfNull(sendInfo.coverMd5));
                        builder.setMsgInfo(videoDataBuilder.build().toByteString());
                    }

                    PacketData sndData = new PacketData();
                    sndData.setCommand("msgflow.signal.addMsg");
                    sndData.setData(builder.build().toByteArray());

                    PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sndData);
                    if ( (retData != null) && (retData.getMnsCode() == 0) && (retData.getBusiCode() == 0) ){

                        try{
                            MsgFlowC2S.MsgFlowAddRsp rspData = MsgFlowC2S.MsgFlowAddRsp.parseFrom(retData.getData());
                            if ((rspData != null) && (rspData.getCode() == 0) ){

                                success = true;

                            } else {
                                FriendiumLog.error("GroupDiscoverPresenter sendDiscoverMsg fail , rspData == " + ((rspData != null) ? rspData.getCode() : "null"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        FriendiumLog.error("GroupDiscoverPresenter sendDiscoverMsg fail , retData == " + ((retData != null) ? retData.getBusiCode() : "null"));
                    }
                }

                if (!DiscoverPresenter.this.disposed) {

                    final boolean finalSuccess = success;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!DiscoverPresenter.this.disposed) {

                                // Only the success flag is delivered; nothing from the reply body
                                // reaches the listener.
                                DiscoverPresenter.this.view.onSendResult(finalSuccess);

                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * 上报分享统计
     */
    public static void reportShare(long msgId, int type){

        // Reports a share without waiting on any caller. Being static, it has no listener and no
        // disposal check, and failures are only logged. ret is always sent as 0.
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {

                {
                    MsgFlowC2S.MsgFlowShareReq.Builder builder = MsgFlowC2S.MsgFlowShareReq.newBuilder();

                    builder.setUid(AccountManager3.getInstance().getUuid());
                    builder.setMsgId(msgId);
                    builder.setType(type);
                    builder.setRet(0);

                    PacketData sndData = new PacketData();
                    sndData.setCommand("msgflow.signal.shareMsg");
                    sndData.setData(builder.build().toByteArray());

                    PacketData retData = MiLinkClientAdapter.getInstance().sendSync(sndData);
                    if ( (retData != null) && (retData.getMnsCode() == 0) && (retData.getBusiCode() == 0) ){
                        try{
                            // The reply is read as a MsgFlowAddRsp, and only its code is checked.
                            MsgFlowC2S.MsgFlowAddRsp rspData = MsgFlowC2S.MsgFlowAddRsp.parseFrom(retData.getData());
                            if ((rspData == null) || (rspData.getCode() != 0) ){
                                FriendiumLog.error("GroupDiscoverPresenter shareReport fail , rspData == " + ((rspData != null) ? rspData.getCode() : "null"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        FriendiumLog.error("GroupDiscoverPresenter shareReport fail , retData == " + ((retData != null) ? retData.getBusiCode() : "null"));
                    }
                }
            }
        });

    }
}
