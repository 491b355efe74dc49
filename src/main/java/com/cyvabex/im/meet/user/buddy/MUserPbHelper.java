/*
 * Wraps the anonymous-user and bottle requests of a meet feature as synchronous MiLink calls. Each
 * public method builds a protobuf request, usually stamped with the logged-in uid from
 * AccountManager3, wraps it in a PacketData with a command string, sends it with sendSync, and
 * parses the reply into the matching response type. The int-returning calls give 0 on success and
 * a server code or -1 on failure. The list- and object-returning calls give null on failure.
 * refreshMyInfo and getMyBottleData also write their results into BuddyStore and the
 * MeetUserManager cache, like posts a RelationEvent, and likeAsync and listenAsync run like and
 * listen on the default pool.
 */
package com.cyvabex.im.meet.user.buddy;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.meet.bean.MeetBean;
import com.cyvabex.im.meet.user.bean.LikeUser;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.AnonymousBottle;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

// 一些pb相关的helper
public class MUserPbHelper {

    // 更新用户信息
    public static int updateUserInfo(MUserBuddy userBuddy){
        // A null buddy returns -1 before any request is built. -1 is the same local-failure code
        // used later for a missing reply or unparseable bytes, so callers cannot tell these cases
        // apart by the return value.
        if (userBuddy == null) {
            FriendiumLog.error("【MUserPbHelper】updateUserInfo , userBuddy = null");
            return -1;
        }
        FriendiumLog.warn("【MUserPbHelper】updateUserInfo , uin = " + userBuddy.getUid());
        AnonymousUser.AnonymousInfo.Builder buddyInfo = AnonymousUser.AnonymousInfo.newBuilder();
        // The uid is always sent. The other fields are set only when they carry a value, so an
        // empty avatar or nickname, or a gender or birthday of 0 or less, stays unset in the
        // request instead of being sent as a blank or a zero.
        buddyInfo.setUid(userBuddy.getUid());
        if (!TextUtils.isEmpty(userBuddy.getAvatar())) {
            buddyInfo.setAvatar(userBuddy.getAvatar());
        }
        if (!TextUtils.isEmpty(userBuddy.getNickname())) {
            buddyInfo.setUsername(userBuddy.getNickname());
        }
        //设置性别
        if (userBuddy.getGender() > 0) {
            buddyInfo.setGender(userBuddy.getGender());
        }

        //设置生日
        if (userBuddy.getBirthday() > 0) {
            buddyInfo.setBirthday(userBuddy.getBirthday());
        }

        //设置简介
        if (userBuddy.getNote() != null) {
            // Unlike avatar and nickname, the bio only needs a non-null note, so an empty note
            // string is still put into the request.
            buddyInfo.setBio(userBuddy.getNote());
        }

        // The profile is nested inside SetAnonymousInfoReq and serialized to bytes as the packet
        // payload. The command string chooses which server handler receives it.
        AnonymousUser.SetAnonymousInfoReq.Builder builder = AnonymousUser.SetAnonymousInfoReq.newBuilder();
        builder.setInfo(buddyInfo.build());

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.setinfo");
        packetData.setData(builder.build().toByteArray());

        // A null reply from sendSync counts as a transport failure and ends the call with -1,
        // without parsing anything.
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】updateUserInfo , rspData = null");
            return -1;
        }

        try {
            // parseFrom throws InvalidProtocolBufferException on malformed bytes. The catch below
            // only prints it, and control falls through to the final return -1.
            AnonymousUser.SetAnonymousInfoRsp rsp = AnonymousUser.SetAnonymousInfoRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.error("【MUserPbHelper】updateUserInfo success");
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】updateUserInfo fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
                // A non-zero server code is returned unchanged, so a caller can tell a server
                // rejection from a local failure. For example, a retCode of 3 returns 3, while a
                // null reply returns -1.
                return rsp == null ? -1 : rsp.getRetCode();
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 获得用户信息
    public static MUserBuddy getUserInfo(long uin){
        // A uid of 0 or less is rejected locally with null and no network call, so null from this
        // method covers both bad input and every failed request.
        if (uin <= 0) {
            FriendiumLog.error("【MUserPbHelper】getUserInfo  uin <= 0");
            return null;
        }
        AnonymousUser.GetAnonymousInfoReq.Builder builder = AnonymousUser.GetAnonymousInfoReq.newBuilder();
        builder.setUid(uin);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.getinfo");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】getUserInfo  rspData = null");
            return null;
        }

        try {
            AnonymousUser.GetAnonymousInfoRsp rsp = AnonymousUser.GetAnonymousInfoRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                // Protobuf getters for message fields return a default instance rather than null,
                // so toUserBuddy receives non-null info here and the setters below can run.
                MUserBuddy userBuddy = toUserBuddy(rsp.getInfo());
                // The read flag carries the blacklist state. It is true only when blacklisted
                // equals 1, and any other value, including the default 0 when the field is absent,
                // gives false.
                userBuddy.setRead(rsp.getBlacklisted() == 1);
                userBuddy.setChecked(false); // 重拉的

                return userBuddy;
            } else {
                FriendiumLog.error("【MUserPbHelper】getUserInfo fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 刷新当前登录用户
    public static int refreshMyInfo() {
        // This call is gated on login state rather than on a uid check, although the log text
        // mentions uin. Logged out, it returns -1 with no request.
        if (!AccountManager3.getInstance().isLoggedIn()) {
            FriendiumLog.error("【MUserPbHelper】refreshMyInfo  uin <= 0");
            return -1;
        }
        AnonymousUser.GetAnonymousInfoReq.Builder builder = AnonymousUser.GetAnonymousInfoReq.newBuilder();
        // It uses the same getinfo command as getUserInfo, but asks for the current account's own
        // uid.
        builder.setUid(AccountManager3.getInstance().getUuid());

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.getinfo");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】refreshMyInfo  rspData = null");
            return -1;
        }

        try {
            AnonymousUser.GetAnonymousInfoRsp rsp = AnonymousUser.GetAnonymousInfoRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                MUserBuddy userBuddy = toUserBuddy(rsp.getInfo());
                userBuddy.setRead(rsp.getBlacklisted() == 1);

                // The refreshed buddy is saved to BuddyStore first and then put into the in-memory
                // cache. checked (needs a reload) is not touched on this path.
                BuddyStore.save(userBuddy);
                MeetUserManager.getInstance().putBuddy(userBuddy.getUid(), userBuddy);
                // 0 is returned only after both the store and the cache writes. Every failure path
                // returns before them, leaving the store and the cache unchanged.
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】refreshMyInfo fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
                return rsp == null ? -1 : rsp.getRetCode();
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 屏蔽用户
    public static int blockUser(long uin){
        // retCode starts at -1 and is replaced only by a server code on the failure path. Every
        // local failure (bad uin, null reply, parse error) returns -1.
        int retCode = -1;

        if (uin <= 0) {
            FriendiumLog.error("【MUserPbHelper】blockUser  uin <= 0");
            return retCode;
        }
        AnonymousUser.BlacklistAnonymousUserReq.Builder builder = AnonymousUser.BlacklistAnonymousUserReq.newBuilder();
        // The request carries both the caller's own uid and the target. Nothing here stops the
        // target from being the caller, unlike the check in listen.
        builder.setUid(AccountManager3.getInstance().getUuid()); // 自己的id
        builder.setToUid(uin); // 屏蔽的用户

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.blacklistuser");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】blockUser  rspData = null");
            return retCode;
        }

        try {
            AnonymousUser.BlacklistAnonymousUserRsp rsp = AnonymousUser.BlacklistAnonymousUserRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.error("【MUserPbHelper】blockUser success");
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】blockUser fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
                // This assigns the server code and returns it in one step. A null rsp still maps
                // to -1.
                return retCode = (rsp == null ? -1 : rsp.getRetCode());
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return retCode;
    }

    // 举报用户
    public static int reportUser(long uin, int throwType){
        // The same return convention as blockUser applies: 0 on success, the server code on
        // rejection, and -1 for local failures.
        int retCode = -1;

        if (uin <= 0) {
            FriendiumLog.error("【MUserPbHelper】reportUser  uin <= 0");
            return retCode;
        }
        AnonymousUser.ReportAnonymousUserReq.Builder builder = AnonymousUser.ReportAnonymousUserReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid()); // 自己的id
        builder.setToUid(uin); // 被举报的用户
        // throwType is passed through as the report type without any range check.
        builder.setType(throwType); // 举报类型
        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.reportuser");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】reportUser  rspData = null");
            return retCode;
        }

        try {
            AnonymousUser.ReportAnonymousUserRsp rsp = AnonymousUser.ReportAnonymousUserRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.error("【MUserPbHelper】reportUser success");
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】reportUser fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
                return retCode = (rsp == null ? -1 : rsp.getRetCode());
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return retCode;
    }



    // 获得编辑情况下的属性限制
    public static AnonymousUser.GetAnonymousAttrLimitRsp getAttrLimit() {
        // There is no login check here. The request uses whatever uid AccountManager3 currently
        // reports.
        AnonymousUser.GetAnonymousAttrLimitReq.Builder builder = AnonymousUser.GetAnonymousAttrLimitReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.user.getattrlimit");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】getEditStatus  rspData = null");
            return null;
        }

        try {
            AnonymousUser.GetAnonymousAttrLimitRsp rsp = AnonymousUser.GetAnonymousAttrLimitRsp.parseFrom(rspData.getData());
            // The whole response is returned so callers can read the limit fields themselves.
            // Callers must handle null, which stands for both transport and server failure.
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.error("【MUserPbHelper】getEditStatus success");
                return rsp;
            } else {
                FriendiumLog.error("【MUserPbHelper】getEditStatus fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }


    // ------------------------------------ bottle   start ------------------------------------- //

    // 删除漂流瓶
    public static int deleteBottle(long bottleId){
        // Bottle ids of 0 or less are rejected with -1 before any request, and this path writes no
        // log line.
        int retCode = -1;

        if (bottleId <= 0) {
            return retCode;
        }

        AnonymousBottle.DelBottleReq.Builder builder = AnonymousBottle.DelBottleReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setBottleId(bottleId);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.del");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】deleteBottle  rspData = null");
            return -1;
        }
        try {
            AnonymousBottle.DelBottleRsp rsp = AnonymousBottle.DelBottleRsp.parseFrom(rspData.getData());
            // Bottle responses expose their status through getRet, not getRetCode as in the user
            // calls. 0 still means success.
            if (rsp != null && rsp.getRet() == 0) {
                FriendiumLog.error("【MUserPbHelper】deleteBottle success");
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】deleteBottle fail , rsp = " + (rsp == null ? "null" : rsp.getRet()));
                // A non-zero ret is returned as is, matching updateUserInfo, so server codes reach
                // the caller.
                return rsp == null ? -1 : rsp.getRet();
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return -1;
    }

    // 获得用户瓶子列表
    public static List<MeetBean> getBottleList(long uin, long ts){
        // A peer uin of 0 or less returns null. Null therefore means bad input or failure, while
        // an empty list means the server succeeded with no bottles.
        if (uin <= 0) {
            return null;
        }
        FriendiumLog.warn("【MUserPbHelper】getBottleList  uin = " + uin + " , ts = " + ts );
        AnonymousBottle.GetUserBottleListReq.Builder builder = AnonymousBottle.GetUserBottleListReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        // The page size is fixed at 20 per request, and ts is sent unchanged as clientTs alongside
        // the peer whose bottles are wanted.
        builder.setLimit(20);
        builder.setClientTs(ts);
        builder.setPeer(uin);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.userList");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】getBottleList  rspData = null");
            return null;
        }

        try {
            AnonymousBottle.GetUserBottleListRsp rsp = AnonymousBottle.GetUserBottleListRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRet() == 0) {
                FriendiumLog.warn("【MUserPbHelper】getBottleList success");
                List<AnonymousBottle.Bottle> bottleList = rsp.getBottleList();

                List<MeetBean> list = new ArrayList<>();

                // An empty but non-null list is returned here, so callers can tell "no bottles"
                // from the null failure result.
                if(bottleList == null ||bottleList.isEmpty()){
                    return list;
                }

                for (AnonymousBottle.Bottle bottle : bottleList) {
                    if (bottle != null) {
                        // Null entries are skipped. toMeetBean only returns null for a null
                        // bottle, so each entry added here is non-null.
                        list.add(toMeetBean(bottle));
                    }
                }

                // The list is re-sorted by MeetBean's natural ordering, so the server's order is
                // not kept.
                Collections.sort(list);

                return list;
            } else {
                FriendiumLog.error("【MUserPbHelper】getBottleList fail , rsp = " + (rsp == null ? "null" : rsp.getRet()));
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 获得自己bottle的数量数据
    public static void getMyBottleData() {

        // The timestamp comes from per-user preferences and falls back to 0 when nothing has been
        // stored under that key.
        long clientTs = PreferenceUtils.getUserLong("key_user_m_read_like_ts", 0);

        AnonymousBottle.GetUserHomeReq.Builder builder = AnonymousBottle.GetUserHomeReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        // uid and peer are both the current account, so the home data requested is the caller's
        // own.
        builder.setPeer(AccountManager3.getInstance().getUuid());
        builder.setClientTs(clientTs);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.userHome");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】getMyBottleData  rspData = null");
            return ;
        }

        try {
            AnonymousBottle.GetUserHomeRsp rsp = AnonymousBottle.GetUserHomeRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRet() == 0) {
                FriendiumLog.warn("【MUserPbHelper】getMyBottleData success ,  getUnreadCnt = " + rsp.getUnreadCnt());
                // The counts are applied only if the current user is already in the
                // MeetUserManager cache. If it is missing, the like and listen totals and the
                // unread count are all dropped.
                MUserBuddy buddy = MeetUserManager.getInstance().getBuddy(AccountManager3.getInstance().getUuid());
                if (buddy != null) {
                    buddy.setLikeCount(rsp.getLikeTotal());
                    buddy.setListenerCount(rsp.getListenTotal());
                    // The order matches refreshMyInfo: the persistent store is written first, then
                    // the in-memory cache.
                    BuddyStore.save(buddy);
                    MeetUserManager.getInstance().putBuddy(buddy.getUid(), buddy);
                    // The unread like count is written to preferences only inside the cached-buddy
                    // branch, so a cache miss leaves the stored count at its previous value.
                    PreferenceUtils.setUserInt("key_user_m_read_like_count",rsp.getUnreadCnt());
                }
            } else {
                FriendiumLog.error("【MUserPbHelper】getMyBottleData fail , rsp = " + (rsp == null ? "null" : rsp.getRet()));
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    // 获得自己收到的like列表
    public static List<LikeUser> getLikeList(int limit, long ts){
        AnonymousBottle.GetLikeMsgReq.Builder builder = AnonymousBottle.GetLikeMsgReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setTimestamp(ts);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.likeMsg");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】getLikeList  rspData = null");
            return null;
        }

        try {
            AnonymousBottle.GetLikeMsgRsp rsp = AnonymousBottle.GetLikeMsgRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRet() == 0) {
                FriendiumLog.error("【MUserPbHelper】getLikeList success");
                List<AnonymousBottle.LikeMsg> likeList = rsp.getLikeMsgList();

                List<LikeUser> list = new ArrayList<>();
                if(likeList == null || likeList.isEmpty()){
                    return list;
                }

                // 拿出瓶子表
                Map<Long,AnonymousBottle.Bottle> map = new HashMap();
                List<AnonymousBottle.Bottle> bottleList = rsp.getBottleList();
                if(bottleList != null && !bottleList.isEmpty()){
                    for(AnonymousBottle.Bottle bottle : bottleList){
                        map.put(bottle.getBottleId(),bottle);
                    }
                }

                for(AnonymousBottle.LikeMsg like : likeList) {
                    // Null likes and likes whose uid equals the current account are both dropped,
                    // so the caller's own likes never appear in the result.
                    if(like != null && like.getUid() != AccountManager3.getInstance().getUuid()){

                        LikeUser user = toMeetLike(like);

                        // toMeetLike stores the like's bottleId in the id field, so this lookup
                        // joins a like to its bottle. For example, a like with bottleId 42 gets
                        // bottle 42's MeetBean; if no bottle 42 was returned, meetBean stays
                        // unset.
                        if (map.containsKey(user.getId())){
                            user.setMeetBean(toMeetBean(map.get(user.getId())));
                        }

                        list.add(user);
                    }
                }
                // The list is sorted by LikeUser's natural ordering after filtering, replacing the
                // server order.
                Collections.sort(list);

                return list;

            } else {
                FriendiumLog.error("【MUserPbHelper】getLikeList fail , rsp = " + (rsp == null ? "null" : rsp.getRet()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 喜欢某人
    public static int like(long bottleId, long peer, boolean like) {
        // Unlike listen, there is no self-check here. The peer and bottle id are sent as given.
        FriendiumLog.warn("【MUserPbHelper】like  bottleId = " + bottleId + " , peer = " + peer + " , like = " + like);
        AnonymousBottle.GiveLikeReq.Builder builder = AnonymousBottle.GiveLikeReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(peer);
        builder.setBottleId(bottleId);
        // The operation type encodes the flag: true sends 1 (like), false sends 2 (undo).
        builder.setOprType(like ? 1 : 2);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.like");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】like  rspData == null ");
            return -1;
        }

        try {
            AnonymousBottle.GiveLikeRsp rsp = AnonymousBottle.GiveLikeRsp.parseFrom(rspData.getData());
            if(rsp != null && rsp.getRet() == 0){
                FriendiumLog.warn("【MUserPbHelper】like  success");
                // The RelationEvent is posted only after a successful reply and carries peer,
                // bottleId and the like flag. Failed calls post nothing, so subscribers see only
                // confirmed changes.
                EventBus.getDefault().post(new EventParams.RelationEvent(peer, bottleId, like));
                return 0;
            } else {
                // Unlike updateUserInfo or deleteBottle, a server rejection here returns -1 rather
                // than the server's ret code.
                FriendiumLog.error("【MUserPbHelper】like  fail ,  rsp = " + (rsp == null ? "null" : rsp.getRet()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Runs like on the default AsyncExecutor pool and ignores its result. Callers learn of success
     * only through the RelationEvent that like posts.
     */
    public static void likeAsync(long bottleId, long peer, boolean like){
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The int result is boxed as the task's Object result and never read by
                // onPostExecute, since none is overridden.
                return like(bottleId, peer, like);
            }
        });
    }


    // 收听某人
    public static int listen(long bottleId, long peer) {
        FriendiumLog.warn("【MUserPbHelper】listen  bottleId = " + bottleId + " , peer = " + peer);

        // Listening to one's own uid is refused locally with -1 and no request.
        if (peer == AccountManager3.getInstance().getUuid()) {
            return -1;
        }

        AnonymousBottle.ListenBottleReq.Builder builder = AnonymousBottle.ListenBottleReq.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setPeer(peer);
        builder.setBottleId(bottleId);

        PacketData packetData = new PacketData();
        packetData.setCommand("anonymous.bottle.listen");
        packetData.setData(builder.build().toByteArray());

        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.error("【MUserPbHelper】listen  rspData == null ");
            return -1;
        }

        try {
            AnonymousBottle.ListenBottleRsp rsp = AnonymousBottle.ListenBottleRsp.parseFrom(rspData.getData());
            if(rsp != null && rsp.getRet() == 0){
                FriendiumLog.warn("【MUserPbHelper】listen  success");
                return 0;
            } else {
                FriendiumLog.error("【MUserPbHelper】listen  fail ,  rsp = " + (rsp == null ? "null" : rsp.getRet()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        // As in like, every failure path returns -1, whether the cause was a null reply, a parse
        // error or a server code.
        return -1;
    }

    /**
     * The background counterpart of listen: it runs on the default pool and discards the result,
     * and no event is posted on either outcome.
     */
    public static void listenAsync(long bottleId, long peer){
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return listen(bottleId, peer);
            }
        });
    }

    // ------------------------------------ bottle   end ------------------------------------- //


    private static MUserBuddy toUserBuddy(AnonymousUser.AnonymousInfo info) {
        // A null info maps to null, but the callers in this class pass protobuf getter results,
        // which are never null.
        if (info == null) {
            return null;
        }
        // Only profile fields are copied here. The callers set read (blacklisted) and checked.
        MUserBuddy buddy = new MUserBuddy();
        buddy.setUid(info.getUid());
        buddy.setAvatar(info.getAvatar());
        buddy.setNickname(info.getUsername());
        buddy.setGender(info.getGender());
        buddy.setBirthday(info.getBirthday());
        buddy.setNote(info.getBio());

        return buddy;
    }
    // pb -meet
    private static MeetBean toMeetBean(AnonymousBottle.Bottle bottle){
        // A null bottle gives null. getBottleList and getLikeList guard against that before
        // calling.
        if (bottle == null) {
            return null;
        }

        // Each field is copied straight from the protobuf bottle without conversion, so absent
        // protobuf fields arrive as their protobuf defaults (0 or empty string).
        MeetBean meetBean = new MeetBean();

        meetBean.userId = bottle.getUid();
        meetBean.bottleId = bottle.getBottleId();
        meetBean.avatar = bottle.getAvatar();
        meetBean.username = bottle.getUsername();
        meetBean.gender = bottle.getGender();
        meetBean.birthday = bottle.getBirthday();
        meetBean.constellation = bottle.getConstellation();
        meetBean.msgType = bottle.getMsgType();
        meetBean.msgBody = bottle.getMsgBody();
        meetBean.url = bottle.getUrl();
        meetBean.duration = bottle.getDuration();
        meetBean.md5 = bottle.getMd5();
        meetBean.size = bottle.getSize();
        meetBean.fileName = bottle.getFileName();
        meetBean.likeCount = bottle.getLikeCnt();
        meetBean.reportCount = bottle.getReportCnt();
        meetBean.time = bottle.getTimestamp();
        // liked is copied as the raw protobuf value, unlike toMeetLike, which turns its liked
        // value into a boolean.
        meetBean.liked = bottle.getLiked();

        return meetBean;
    }

    // pb -meetLike
    private static LikeUser toMeetLike(AnonymousBottle.LikeMsg like){
        // Null input gives null. getLikeList filters null likes before calling, so its returned
        // LikeUser is non-null.
        if (like == null) {
            return null;
        }

        LikeUser user = new LikeUser();
        user.setUid(like.getUid());
        user.setAvatar(like.getAvatar());
        user.setName(like.getUsername());
        // The bottle id goes into the id field. getLikeList relies on this to match each like with
        // its bottle.
        user.setId(like.getBottleId());
        user.setAge(like.getGender());
        // selected is true only when liked equals 1, so any other value, including the default 0,
        // gives false.
        user.setSelected(like.getLiked() == 1);
        user.setTimestamp(like.getTimestamp());

        return user;
    }

}
