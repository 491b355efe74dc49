/*
 * Wraps user requests over the MiLink channel and builds search strings for contacts. Each network
 * method builds a protobuf request, tags a PacketData with a command string, sends it through the
 * MiLinkClientAdapter singleton's sendSync, and parses the reply bytes; a null reply becomes a
 * null return. searchUser also maps a successful reply into a UserBuddy through toUserBuddy, which
 * fills the buddy's search key from formatBuddyInfo and formatBuddyPhone. The format methods are
 * pure string builders that keep no state between calls.
 */
package com.cyvabex.im.contact;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;

import java.util.List;

public class UserInfoHelper {

    /**
     * Looks up one user by uid, user name or both, and returns null in every failure case: no key
     * given, no reply, a nonzero retCode, or unparseable bytes. For example, uin 0 with an empty
     * userName returns null before anything is sent.
     */
    public static UserBuddy searchUser(long uin, String userName) {
        Log.w("searchUser", "uin:" + uin + "  userName:" + userName);
        if (uin <= 0 && TextUtils.isEmpty(userName)) {
            return null;
        }
        MixchatUser.GetUserInfoReq.Builder builder = MixchatUser.GetUserInfoReq.newBuilder();
        // Only a positive uin is set, so a search by name alone leaves uid at its protobuf
        // default.
        if (uin > 0) {
            builder.setUid(uin);
        }
        if (!TextUtils.isEmpty(userName)) {
            builder.setUserName(userName);
        }
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.getuserinfo");
        reqData.setData(builder.build().toByteArray());
        UserBuddy userBuddy = null;
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            Log.w("searchUser", "rspData == null");
            return null;
        }
        try {
            MixchatUser.GetUserInfoRsp rsp = MixchatUser.GetUserInfoRsp.parseFrom(rspData.getData());
            // A retCode of 0 counts as success; any other code is logged and userBuddy stays null.
            if (rsp != null && rsp.getRetCode() == 0) {
                MixchatUser.UserInfo userInfo = rsp.getUserInfo();
                userBuddy = toUserBuddy(userInfo);
                Log.w("searchUser", "success: " + userInfo.getUid());
            } else {
                FriendiumLog.error("searchUser  fail: " + (rsp == null ? "rsp ==null" : rsp.getRetCode()));
            }
        } catch (InvalidProtocolBufferException e) {
            // The parse error is logged and swallowed, so callers see the same null as for any
            // other failure.
            Log.w("searchUser", "InvalidProtocolBufferException:" + e.getMessage());
            e.printStackTrace();
        }
        return userBuddy;
    }

    /**
     * Unlike searchUser, this lets parse errors propagate and returns the response even when
     * retCode is nonzero, so callers must check getRetCode themselves.
     */
    public static MixchatUser.GetUserInfoRsp getUserInfo(long uin, long destUin) throws InvalidProtocolBufferException {
        Log.w("getUserInfo", "uin:" + destUin);
        MixchatUser.GetUserInfoReq.Builder builder = MixchatUser.GetUserInfoReq.newBuilder();
        builder.setUid(destUin);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.getuserinfo");
        reqData.setData(builder.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            Log.w("getUserInfo", "rspData == null");
            return null;
        }
        MixchatUser.GetUserInfoRsp rsp = MixchatUser.GetUserInfoRsp.parseFrom(rspData.getData());
        if (rsp != null && rsp.getRetCode() == 0) {
            Log.w("getUserInfo", "success");
        } else {
            Log.w("getUserInfo", "fail:" + (rsp == null ? "rsp=null" : rsp.getRetCode()));
        }
        return rsp;
    }

    /**
     * Sends every uid in a single request and returns the parsed reply without checking retCode. A
     * null return means only that no reply arrived.
     */
    public static MixchatUser.MutiGetUserInfoRsp getMutiUserInfo(long uin, List<Long> uids) throws InvalidProtocolBufferException {
        MixchatUser.MutiGetUserInfoReq.Builder mutiGetUserInfoReq = MixchatUser.MutiGetUserInfoReq.newBuilder();
        mutiGetUserInfoReq.addAllUid(uids);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.multigetuserinfo");
        reqData.setData(mutiGetUserInfoReq.build().toByteArray());
        // 发送请求
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            return null;
        }
        return MixchatUser.MutiGetUserInfoRsp.parseFrom(rspData.getData());
    }

    /**
     * A null userInfo returns null before anything is sent, so null here means either no input or
     * no reply.
     */
    public static MixchatUser.SetUserInfoRsp setUserInfo(MixchatUser.UserInfo userInfo) throws InvalidProtocolBufferException {
        if (userInfo == null) {
            return null;
        }
        MixchatUser.SetUserInfoReq.Builder setUserInfoReq = MixchatUser.SetUserInfoReq.newBuilder();
        setUserInfoReq.setUserInfo(userInfo);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.setuserinfo");
        reqData.setData(setUserInfoReq.build().toByteArray());
        // 发送请求
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            return null;
        }
        return MixchatUser.SetUserInfoRsp.parseFrom(rspData.getData());
    }

    /**
     * Returns the parsed reply as is; callers check its retCode. Parse errors are thrown to the
     * caller.
     */
    public static MixchatUser.GetUserConfigRsp getUserConfig(long uid) throws InvalidProtocolBufferException {
        MixchatUser.GetUserConfigReq.Builder getUserConfig = MixchatUser.GetUserConfigReq.newBuilder();
        getUserConfig.setUid(uid);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.getuserconfig");
        reqData.setData(getUserConfig.build().toByteArray());
        // 发送请求
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            return null;
        }
        return MixchatUser.GetUserConfigRsp.parseFrom(rspData.getData());
    }

    /**
     * There is no null guard here, and protobuf builder setters reject a null message, so callers
     * must pass a real config.
     */
    public static MixchatUser.SetUserConfigRsp setUserConfig(MixchatUser.UserConfig userConfig) throws InvalidProtocolBufferException {
        MixchatUser.SetUserConfigReq.Builder setUserConfig= MixchatUser.SetUserConfigReq.newBuilder();
        setUserConfig.setUserConfig(userConfig);
        PacketData reqData = new PacketData();
        reqData.setCommand("mixchat.user.setuserconfig");
        reqData.setData(setUserConfig.build().toByteArray());
        // 发送请求
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(reqData);
        if (rspData == null) {
            return null;
        }
        return MixchatUser.SetUserConfigRsp.parseFrom(rspData.getData());
    }

    /**
     * Copies uid, name, avatar, phone, bio and user name into a new UserBuddy and derives its
     * search key from those copied values.
     */
    public static UserBuddy toUserBuddy(MixchatUser.UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        UserBuddy userBuddy = new UserBuddy();
        userBuddy.setUuid(userInfo.getUid());
        MixchatCommon.FullName fullName = userInfo.getFullName();
        if (fullName != null) {
            userBuddy.setFirstName(fullName.getFirstName());
            userBuddy.setLastName(fullName.getLastName());
        }
        userBuddy.setAvatar(userInfo.getAvatar());
        userBuddy.setRegion(userInfo.getPhone().getRegionCode());
        userBuddy.setPhoneNumber(userInfo.getPhone().getPhone());
        userBuddy.setBio(userInfo.getBio());
        userBuddy.setUserName(userInfo.getUserName());
        // 计算搜索关键字
        String searchKey = formatBuddyInfo(userBuddy);
        userBuddy.setSearchKey(searchKey);
        userBuddy.setUserType(userInfo.getType());
        userBuddy.setContractId(userInfo.getContractId());
        return userBuddy;
    }

    /**
     * Joins first name, last name and first name again, then the phone variants. For example, Ann,
     * Lee, region "+86" and phone "123" give "AnnLeeAnn 0123 +86123 0086123".
     */
    public static String formatBuddyInfo(UserBuddy buddy) {
        if (buddy == null) {
            return "";
        }
        String nameInfoText = buddy.getFirstName() + buddy.getLastName() + buddy.getFirstName();
        StringBuffer searchKey = new StringBuffer();
        searchKey.append(nameInfoText);
        String phoneText = formatBuddyPhone(buddy);
        searchKey.append(phoneText);
        return searchKey.toString();
    }

    /**
     * With both region and number present, this yields three dialing forms: local with a leading
     * 0, region prefix, and 00 plus the region digits with "+" removed. With only a number, it
     * yields just the local form, and with no number it yields an empty string.
     */
    public static String formatBuddyPhone(UserBuddy buddy) {
        if (buddy == null) {
            return "";
        }
        String phoneText;
        if (!TextUtils.isEmpty(buddy.getRegion()) && !TextUtils.isEmpty(buddy.getPhoneNumber())) {
            // Each variant begins with a space, so the result can be appended straight after the
            // name text.
            phoneText = " 0" + buddy.getPhoneNumber()
                    + " " + buddy.getRegion() + buddy.getPhoneNumber()
                    + " 00" + buddy.getRegion().replace("+", "") + buddy.getPhoneNumber();
        } else if (!TextUtils.isEmpty(buddy.getPhoneNumber())) {
            phoneText = " 0" + buddy.getPhoneNumber();
        } else {
            phoneText = "";
        }
        return phoneText;
    }

    /**
     * Follows the same rules as formatBuddyPhone, but adds the original phone as a fourth variant.
     * That happens only when region and number are also present; otherwise the original phone is
     * ignored.
     */
    public static String formatCachePhone(UserCache userCache) {
        if (userCache == null) {
            return "";
        }
        String phoneText;
        // The branches are checked from most to least complete, so the first one whose fields are
        // all non-empty wins.
        if (!TextUtils.isEmpty(userCache.getRegion()) && !TextUtils.isEmpty(userCache.getPhoneNumber()) && !TextUtils.isEmpty(userCache.getOriginalPhone())) {
            phoneText = " 0" + userCache.getPhoneNumber()
                    + " " + userCache.getRegion() + userCache.getPhoneNumber()
                    + " 00" + userCache.getRegion().replace("+", "") + userCache.getPhoneNumber()
                    + " " + userCache.getOriginalPhone();
        } else if (!TextUtils.isEmpty(userCache.getRegion()) && !TextUtils.isEmpty(userCache.getPhoneNumber())) {
            phoneText = " 0" + userCache.getPhoneNumber()
                    + " " + userCache.getRegion() + userCache.getPhoneNumber()
                    + " 00" + userCache.getRegion().replace("+", "") + userCache.getPhoneNumber();
        } else if (!TextUtils.isEmpty(userCache.getPhoneNumber())) {
            phoneText = " 0" + userCache.getPhoneNumber();
        } else {
            phoneText = "";
        }
        return phoneText;
    }

    /**
     * Returns an empty string when both name and avatar are empty. Otherwise it joins name, avatar
     * and name again, then adds the bio after a space. For example, name "Bo", avatar "a" and bio
     * "hi" give "BoaBo hi".
     */
    public static String formatContactDetail(ContactDetail contactDetail) {
        if (contactDetail == null) {
            return "";
        }
        if (TextUtils.isEmpty(contactDetail.getName())
                && TextUtils.isEmpty(contactDetail.getAvatar())) {
            return "";
        }
        StringBuffer nameInfoText = new StringBuffer();
        nameInfoText.append(contactDetail.getName() + contactDetail.getAvatar() + contactDetail.getName());
        if (!TextUtils.isEmpty(contactDetail.getBio())) {
            nameInfoText.append(" " + contactDetail.getBio());
        }
        return nameInfoText.toString();
    }

    /**
     * Wraps nameInfoText between two copies of numberText, then appends dialing forms by the same
     * rules as formatBuddyPhone. For example, "N", "X", region "+1" and number "55" give "NXN 055
     * +155 00155".
     */
    public static String formatPhoneText(String numberText, String nameInfoText, String region, String number) {
        StringBuffer sb = new StringBuffer();
        sb.append(numberText + nameInfoText + numberText);
        // A region without a number adds nothing; only the number decides whether any phone text
        // is appended.
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(region)) {
            sb.append(" 0" + number
                    + " " + region + number
                    + " 00" + region.replace("+", "") + number);
        } else if (!TextUtils.isEmpty(number)) {
            sb.append( " 0" + number);
        }
        return sb.toString();
    }

}
