/*
 * Loads contract data for the signed-in account: the list of contract groups with banners, the
 * contracts of one group, and a contract URL. Each method builds a protobuf request with the
 * account uuid, sends it with a blocking sendSync inside a task given to AsyncExecutor, maps the
 * response into UI beans, and posts the result to the view through AppEnv's handler. Failures at
 * the transport, parse or retCode level are logged and end in empty or null results rather than an
 * exception. The holder's disposed flag is checked before posting and again when the posted
 * runnable runs, so a disposed presenter gets no callbacks.
 */
package com.cyvabex.im.main.contract;

import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.DisposableHolder;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.bean.LiveStatistics;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.callback.GroupListCallbacks;
import com.cyvabex.im.main.ui.bean.SimpleGroupInfo;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoContractC2S;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

public class ContractPresenter extends DisposableHolder {
    /**
     * Receives every result of this presenter; it is only called from runnables posted to AppEnv's
     * handler and only while not disposed.
     */
    private GroupListCallbacks.GroupListCallback view;

    public ContractPresenter(GroupListCallbacks.GroupListCallback view) {
        this.view = view;
    }

    /**
     * Always ends in onGroupsLoaded unless disposed, so a failed request looks the same to the
     * view as a server reply with no groups and no banners.
     */
    public void loadContractGroups() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MiliaoContractC2S.GetContractGroupListReq.Builder reqData = MiliaoContractC2S.GetContractGroupListReq.newBuilder();
                reqData.setUid(AccountManager3.getInstance().getUuid());
                // The language id sent with the request comes from LocaleUtils for the app
                // context.
                reqData.setLang(LocaleUtils.getLanguageId(AppEnv.getAppContext()));

                PacketData reqPacketData = new PacketData();
                reqPacketData.setCommand("miliao.contract.groupList");
                reqPacketData.setData(reqData.build().toByteArray());

                // sendSync blocks this task until a reply or failure; a null return is treated as
                // a transport failure.
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(reqPacketData);
                // Both lists are created before the request and filled in place, so the posted
                // runnable sees whatever was added, including entries added before an exception
                // stopped the mapping.
                final List<SimpleGroupInfo.Member> bannerList = new ArrayList<>();
                final List<SimpleGroupInfo> groupList = new ArrayList<>();
                if (retData != null && (retData.getMnsCode() == 0 && retData.getBusiCode() == 0)) {
                    try {
                        MiliaoContractC2S.GetContractGroupListRsp rspData = MiliaoContractC2S.GetContractGroupListRsp
                                .parseFrom(retData.getData());
                        // Banners and groups are only mapped on retCode 0; any other code is
                        // logged and both lists stay empty.
                        if (rspData != null && rspData.getRetCode() == 0) {
                            List<MiliaoContractC2S.ContractBanner> banners = rspData.getBannerList();
                            List<GroupC2S.GroupBaseInfo> groupBaseInfos = rspData.getGroupInfoList();
                            // countList is read alongside groupBaseInfos by index; the two lists
                            // are paired only by position.
                            List<Integer> countList = rspData.getCountList();
                            if (banners != null && banners.size() > 0) {
                                // Banners reuse the Member bean: pic goes into name, url into
                                // avatarUrl, type into role and content into remark, so readers of
                                // bannerList must use the same mapping.
                                for (MiliaoContractC2S.ContractBanner contractBanner : banners) {
                                    SimpleGroupInfo.Member memberData = new SimpleGroupInfo.Member();
                                    memberData.name = contractBanner.getPic();
                                    memberData.avatarUrl = contractBanner.getUrl();
                                    memberData.role = contractBanner.getType();
                                    memberData.remark = contractBanner.getContent();
                                    bannerList.add(memberData);
                                }
                            }
                            if (groupBaseInfos != null && groupBaseInfos.size() > 0) {
                                for (int i = 0; i < groupBaseInfos.size(); i++) {
                                    GroupC2S.GroupBaseInfo groupBaseInfo = groupBaseInfos.get(i);
                                    SimpleGroupInfo groupInfo = new SimpleGroupInfo();
                                    groupInfo.groupId = groupBaseInfo.getGroupId();
                                    groupInfo.avatarUrl = groupBaseInfo.getGroupIcon();
                                    groupInfo.name = groupBaseInfo.getGroupName();
                                    // A missing count leaves pendingCount at its default; e.g.
                                    // three groups with two counts give counts to groups 0 and 1
                                    // only.
                                    if (countList != null && countList.size() > i) {
                                        groupInfo.pendingCount = countList.get(i);
                                    }
                                    // An empty server name falls back to the group cache; if the
                                    // group is not cached either, the name stays empty.
                                    if (TextUtils.isEmpty(groupInfo.name)) {
                                        GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupBaseInfo.getGroupId());
                                        if (cachedGroupInfo != null) {
                                            groupInfo.name = cachedGroupInfo.getGroupName();
                                        }
                                    }
                                    groupList.add(groupInfo);
                                }
                            }
                        } else {
                            FriendiumLog.error("PendingPresenter" + "getSigningGroup fail , rspData == " +
                                    (rspData != null ? rspData.getRetCode() : "null"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FriendiumLog.error("PendingPresenter" + "visitExitGroup fail , retData == " +
                            (retData != null ? retData.getBusiCode() : "null"));
                }
                // The first check avoids posting for an already disposed presenter; the second
                // covers disposal between posting and running.
                if (!disposed) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (disposed) return;
                            view.onGroupsLoaded(groupList, bannerList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports through onFriendGroupsLoaded with a success flag and the mapped contracts; on
     * failure the flag is false and the list is empty unless mapping stopped part way.
     */
    public void loadContracts(long groupId) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MiliaoContractC2S.GetContractListReq.Builder reqData = MiliaoContractC2S.GetContractListReq.newBuilder();
                reqData.setUid(AccountManager3.getInstance().getUuid());
                reqData.setGroupId(groupId);
                // The request type is fixed at 3 for every call.
                reqData.setType(3);

                PacketData reqPacketData = new PacketData();
                reqPacketData.setCommand("miliao.contract.multiget");
                reqPacketData.setData(reqData.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(reqPacketData);
                final List<LiveStatistics> liveStatisticsList = new ArrayList<>();
                // result becomes true as soon as the response retCode is seen to be zero; a later
                // exception during mapping does not reset it.
                boolean result = false;
                // Both mns and busi codes must be zero before the payload is parsed; otherwise
                // busiCode, or null when there is no reply, is logged.
                if (retData != null && (retData.getMnsCode() == 0 && retData.getBusiCode() == 0)) {
                    try {
                        MiliaoContractC2S.GetContractListRsp rspData = MiliaoContractC2S.GetContractListRsp
                                .parseFrom(retData.getData());
                        if (rspData != null && rspData.getRetCode() == 0) {
                            result = true;
                            List<MiliaoContractC2S.Contract> contracts = rspData.getContractList();
                            if (contracts != null && contracts.size() > 0) {
                                for (MiliaoContractC2S.Contract contract : contracts) {
                                    // Each contract travels in a LiveStatistics whose setters hold
                                    // contract fields: contract id as start time, group id as end
                                    // time, from as last time, to as total time, anchor and owner
                                    // rates as speed and rate, deadline as waitEnd, step as rank
                                    // and status as tier.
                                    LiveStatistics liveStatistics = new LiveStatistics();
                                    liveStatistics.setStartTime(contract.getContractId());
                                    liveStatistics.setEndTime(contract.getGroupId());
                                    liveStatistics.setLastTime(contract.getFrom());
                                    liveStatistics.setTotalTime(contract.getTo());
                                    liveStatistics.setSpeed((float) contract.getAnchorRate());
                                    liveStatistics.setRate((float) contract.getOwnerRate());
                                    liveStatistics.setWaitEnd(contract.getDeadline());
                                    liveStatistics.setRank(contract.getStep());
                                    liveStatistics.setTier(contract.getStatus());
                                    // cache the counterpart's name if the user is not known yet
                                    if (UserCacheManager.getCached(contract.getTo()) == null) {
                                        MixchatUser.UserInfo userInfo = contract.getToInfo();
                                        if (userInfo != null) {
                                            UserCache userCache = new UserCache();
                                            userCache.setUuid(contract.getTo());
                                            // Only the uuid and the first and last name are set on
                                            // the new UserCache.
                                            userCache.setFirstName(userInfo.getFullName().getFirstName());
                                            userCache.setLastName(userInfo.getFullName().getLastName());
                                            UserCacheManager.putCache(contract.getTo(), userCache);
                                        }
                                    }
                                    liveStatisticsList.add(liveStatistics);
                                }
                            }
                            if (rspData.getGroupInfoList() != null && rspData.getGroupInfoList().size() > 0) {
                                GroupC2S.GroupBaseInfo groupBaseInfo = rspData.getGroupInfo(0);
                                SimpleGroupInfo simpleGroupInfo = new SimpleGroupInfo();
                                simpleGroupInfo.name = groupBaseInfo.getGroupName();
                                simpleGroupInfo.avatarUrl = groupBaseInfo.getGroupIcon();
                                simpleGroupInfo.groupId = groupBaseInfo.getGroupId();
                                if (TextUtils.isEmpty(simpleGroupInfo.name)) {
                                    GroupInfo cachedGroupInfo = GroupCacheManager.INSTANCE.getGroupInfo(groupBaseInfo.getGroupId());
                                    if (cachedGroupInfo != null) {
                                        simpleGroupInfo.name = cachedGroupInfo.getGroupName();
                                    }
                                }
                            }
                            result = true;
                        } else {
                            FriendiumLog.error("PendingPresenter" + "getSigningGroup fail , rspData == " +
                                    (rspData != null ? rspData.getRetCode() : "null"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FriendiumLog.error("PendingPresenter" + "visitExitGroup fail , retData == " +
                            (retData != null ? retData.getBusiCode() : "null"));
                }
                // Same double disposed check as in loadContractGroups; the result is copied to a
                // final local for the posted runnable.
                if (!disposed) {
                    final boolean finalResult = result;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (disposed) return;
                            view.onFriendGroupsLoaded(finalResult, liveStatisticsList);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the account's contract URL and delivers it through the view's onError, with null
     * when any step fails.
     */
    public void loadContractUrl() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                MiliaoContractC2S.GetContractUrlReq.Builder reqData = MiliaoContractC2S.GetContractUrlReq.newBuilder();
                reqData.setUid(AccountManager3.getInstance().getUuid());

                PacketData reqPacketData = new PacketData();
                reqPacketData.setCommand("miliao.contract.getUrl");
                reqPacketData.setData(reqData.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(reqPacketData);
                // Stays null on a null reply, a non-zero code, or a parse exception, and that null
                // is what the view receives then.
                String url = null;
                if (retData != null && (retData.getMnsCode() == 0 && retData.getBusiCode() == 0)) {
                    try {
                        MiliaoContractC2S.GetContractUrlRsp rspData = MiliaoContractC2S.GetContractUrlRsp
                                .parseFrom(retData.getData());
                        // Only a zero retCode yields the URL; the string is passed on as returned,
                        // even if empty.
                        if (rspData != null && rspData.getRetCode() == 0) {
                            url = rspData.getUrl();
                        } else {
                            FriendiumLog.error("PendingPresenter" + "getMyContractUrl fail , rspData == " +
                                    (rspData != null ? rspData.getRetCode() : "null"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FriendiumLog.error("PendingPresenter" + "getMyContractUrl fail , retData == " +
                            (retData != null ? retData.getBusiCode() : "null"));
                }
                if (!disposed) {
                    final String finalUrl = url;
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (disposed) return;
                            view.onError(finalUrl);
                        }
                    });
                }
            }
        });
    }
}
