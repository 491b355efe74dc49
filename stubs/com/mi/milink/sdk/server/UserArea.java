// Part of the in-process server replacement (see MiLinkServer): the user directory (accounts,
// profiles, settings) and the mixchat.user.* commands.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.google.protobuf.MessageLite;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserArea implements MiLinkServer.Area {
    public static final int USER_NOT_FOUND = 110;
    public static final int USER_NAME_TAKEN = 113;
    /** getuserinfo's controller: the switches the app reads bit by bit (bit 2 opens the wallet). */
    public static final long WALLET_OPEN = 1 << 2;

    public static final class User {
        public final long uid;
        public String region = "";
        public String phone = "";
        public String firstName = "";
        public String lastName = "";
        public String avatar = "";
        public String bio = "";
        public String userName = "";
        public String token;
        public String securityKey;
        public long controller = WALLET_OPEN;
        public final MixchatUser.UserConfig.Builder config = MixchatUser.UserConfig.newBuilder()
                .setIsPushable(true).setIsShowNotification(true).setIsShowNotificationDetails(true);

        User(long uid) {
            this.uid = uid;
        }

        public String displayName() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? String.valueOf(uid) : name;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private MiLinkServer server;

    @Override
    public void register(MiLinkServer s) {
        server = s;
        s.on("mixchat.user.getuserinfo", this::getUserInfo);
        s.on("mixchat.user.multigetuserinfo", this::multiGetUserInfo);
        s.on("mixchat.user.setuserinfo", this::setUserInfo);
        s.on("mixchat.user.getuserconfig", this::getUserConfig);
        s.on("mixchat.user.setuserconfig", this::setUserConfig);
    }

    /** Digits only: "+95" -> "95", "09 123-456" -> "09123456". */
    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** A phone the server lets in: 5 to 15 digits with a region code of 1 to 4 digits. */
    public static boolean wellFormed(String region, String phone) {
        String r = digits(region);
        String p = digits(phone);
        return r.length() >= 1 && r.length() <= 4 && p.length() >= 5 && p.length() <= 15;
    }

    public User get(long uid) {
        return users.get(uid);
    }

    public User ensure(long uid) {
        User u = users.get(uid);
        if (u == null) {
            u = new User(uid);
            u.token = newToken();
            u.securityKey = newToken();
            users.put(uid, u);
        }
        return u;
    }

    public User create(String region, String phone) {
        User u = ensure(server.nextId());
        u.region = region.startsWith("+") ? region : "+" + digits(region);
        u.phone = digits(phone);
        u.config.setUid(u.uid);
        return u;
    }

    public User byPhone(String region, String phone) {
        String r = digits(region);
        String p = digits(phone);
        for (User u : users.values()) {
            if (u.phone.equals(p) && digits(u.region).equals(r)) {
                return u;
            }
        }
        return null;
    }

    /** A number as an address book holds it: national, international, with or without a 0. */
    public User byAnyNumber(String number) {
        String d = digits(number);
        if (d.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (u.phone.isEmpty()) {
                continue;
            }
            String full = digits(u.region) + u.phone;
            if (d.equals(u.phone) || d.equals(full) || d.equals("00" + full) || d.equals("0" + u.phone)) {
                return u;
            }
        }
        return null;
    }

    public User byUserName(String name) {
        for (User u : users.values()) {
            if (!u.userName.isEmpty() && u.userName.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    public String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** A uid the server does not know yet (an account stored by an earlier run) is taken in. */
    boolean checkToken(long uid, String token) {
        User u = users.get(uid);
        if (u == null) {
            u = ensure(uid);
            u.token = token;
        }
        return token.equals(u.token);
    }

    public MixchatUser.UserInfo info(User u) {
        return MixchatUser.UserInfo.newBuilder()
                .setUid(u.uid)
                .setFullName(MixchatCommon.FullName.newBuilder().setFirstName(u.firstName).setLastName(u.lastName))
                .setAvatar(u.avatar)
                .setPhone(MixchatCommon.Phone.newBuilder().setPhone(u.phone).setRegionCode(u.region))
                .setBio(u.bio)
                .setUserName(u.userName)
                .build();
    }

    private MessageLite getUserInfo(MiLinkServer.Call c) throws com.google.protobuf.InvalidProtocolBufferException {
        MixchatUser.GetUserInfoReq req = MixchatUser.GetUserInfoReq.parseFrom(c.data);
        User u = req.hasUserName() && !req.getUserName().isEmpty() ? byUserName(req.getUserName()) : users.get(req.getUid());
        if (u == null) {
            return MixchatUser.GetUserInfoRsp.newBuilder().setRetCode(USER_NOT_FOUND).build();
        }
        return MixchatUser.GetUserInfoRsp.newBuilder().setRetCode(0).setUserInfo(info(u)).setController(u.controller).build();
    }

    private MessageLite multiGetUserInfo(MiLinkServer.Call c) throws com.google.protobuf.InvalidProtocolBufferException {
        MixchatUser.MutiGetUserInfoReq req = MixchatUser.MutiGetUserInfoReq.parseFrom(c.data);
        List<MixchatUser.UserInfo> list = new ArrayList<>();
        for (long uid : req.getUidList()) {
            User u = users.get(uid);
            if (u != null) {
                list.add(info(u));
            }
        }
        return MixchatUser.MutiGetUserInfoRsp.newBuilder().setRetCode(0).addAllUserInfo(list).build();
    }

    private MessageLite setUserInfo(MiLinkServer.Call c) throws com.google.protobuf.InvalidProtocolBufferException {
        MixchatUser.UserInfo in = MixchatUser.SetUserInfoReq.parseFrom(c.data).getUserInfo();
        User u = users.get(c.uid);
        if (u == null) {
            return MixchatUser.SetUserInfoRsp.newBuilder().setRetCode(USER_NOT_FOUND).build();
        }
        if (in.hasUserName() && !in.getUserName().isEmpty()) {
            User other = byUserName(in.getUserName());
            if (other != null && other != u) {
                return c.fail(USER_NAME_TAKEN, MixchatUser.SetUserInfoRsp.newBuilder().setRetCode(USER_NAME_TAKEN).build());
            }
            u.userName = in.getUserName();
        }
        if (in.hasFullName()) {
            u.firstName = in.getFullName().getFirstName();
            u.lastName = in.getFullName().getLastName();
        }
        if (in.hasAvatar()) {
            u.avatar = in.getAvatar();
        }
        if (in.hasBio()) {
            u.bio = in.getBio();
        }
        return MixchatUser.SetUserInfoRsp.newBuilder().setRetCode(0).build();
    }

    private MessageLite getUserConfig(MiLinkServer.Call c) throws com.google.protobuf.InvalidProtocolBufferException {
        MixchatUser.GetUserConfigReq.parseFrom(c.data);
        User u = users.get(c.uid);
        if (u == null) {
            return MixchatUser.GetUserConfigRsp.newBuilder().setRetCode(USER_NOT_FOUND).build();
        }
        return MixchatUser.GetUserConfigRsp.newBuilder().setRetCode(0).setUserConfig(u.config.setUid(u.uid)).build();
    }

    private MessageLite setUserConfig(MiLinkServer.Call c) throws com.google.protobuf.InvalidProtocolBufferException {
        MixchatUser.UserConfig in = MixchatUser.SetUserConfigReq.parseFrom(c.data).getUserConfig();
        User u = users.get(c.uid);
        if (u == null) {
            return MixchatUser.SetUserConfigRsp.newBuilder().setRetCode(USER_NOT_FOUND).build();
        }
        u.config.mergeFrom(in).setUid(u.uid);
        return MixchatUser.SetUserConfigRsp.newBuilder().setRetCode(0).build();
    }
}
