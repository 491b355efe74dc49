// Part of the in-process server replacement (see MiLinkServer): mixchat.account.* (captcha,
// register, login, token). Sign-in is a plain stand-in: any well-formed phone gets in with any
// captcha of digits; no code is sent anywhere.
package com.mi.milink.sdk.server;

import com.cyvabex.im.proto.MixchatAccount;
import com.cyvabex.im.proto.MixchatCommon;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class AccountArea implements MiLinkServer.Area {
    public static final int WRONG_INPUT = 1004;
    /** getcaptcha's answer to a malformed number (the code page shows its invalid-number dialog). */
    public static final int INVALID_PHONE = 1003;
    public static final int WRONG_CAPTCHA = 3001;
    public static final int NOT_REGISTERED = 1005;
    public static final int BAD_TOKEN = 1006;
    public static final int NOTHING_NEWER = 1;
    /** loginbyphone's user status: the account has a name (main screen) or still needs one (name page). */
    public static final int HAS_NAME = 1;
    public static final int NEEDS_NAME = 2;
    /** Token lifetime in seconds; answers carry the time of expiry in seconds (the app multiplies by 1000 and compares it with now). */
    public static final long EXPIRE = 30L * 24 * 3600;

    private UserArea users;

    @Override
    public void register(MiLinkServer s) {
        users = s.area(UserArea.class);
        s.on("mixchat.account.getcaptcha", this::getCaptcha);
        s.on("mixchat.account.registerbyphone", this::register);
        s.on("mixchat.account.loginbyphone", this::login);
        s.on("mixchat.account.renewservicetoken", this::renew);
        s.on("mixchat.account.checkmultipleaccountlogin", this::checkLogin);
        s.on("mixchat.account.phoneformat", this::phoneFormat);
        s.on("mixchat.account.getgeoipinfo", this::geoip);
        s.on("mixchat.account.getupdateversion", this::updateVersion);
    }

    private static boolean captchaOk(String captcha) {
        return captcha != null && captcha.matches("[0-9]{4,8}");
    }

    private MessageLite getCaptcha(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatCommon.Phone p = MixchatAccount.GetCaptchaReq.parseFrom(c.data).getPhoneNum();
        if (!UserArea.wellFormed(p.getRegionCode(), p.getPhone())) {
            return MixchatAccount.GetCaptchaRsp.newBuilder().setRetCode(INVALID_PHONE).setPhoneValid(false).build();
        }
        boolean known = users.byPhone(p.getRegionCode(), p.getPhone()) != null;
        return MixchatAccount.GetCaptchaRsp.newBuilder().setRetCode(0).setIsNewUser(known ? 0 : 1).setPhoneValid(true).build();
    }

    private MessageLite register(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.RegisterByPhoneReq req = MixchatAccount.RegisterByPhoneReq.parseFrom(c.data);
        MixchatCommon.Phone p = req.getPhoneNum();
        if (!UserArea.wellFormed(p.getRegionCode(), p.getPhone())) {
            return MixchatAccount.RegisterByPhoneRsp.newBuilder().setRetCode(WRONG_INPUT).build();
        }
        if (!captchaOk(req.getCaptcha())) {
            return MixchatAccount.RegisterByPhoneRsp.newBuilder().setRetCode(WRONG_CAPTCHA).build();
        }
        UserArea.User u = users.byPhone(p.getRegionCode(), p.getPhone());
        if (u == null) {
            u = users.create(p.getRegionCode(), p.getPhone());
        }
        u.token = users.newToken();
        u.securityKey = users.newToken();
        return MixchatAccount.RegisterByPhoneRsp.newBuilder().setRetCode(0).setUid(u.uid)
                .setServiceToken(u.token).setSecurityKey(u.securityKey).setExpire(c.server.now() / 1000 + EXPIRE).build();
    }

    private MessageLite login(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.LoginByPhoneReq req = MixchatAccount.LoginByPhoneReq.parseFrom(c.data);
        MixchatCommon.Phone p = req.getPhoneNum();
        if (!UserArea.wellFormed(p.getRegionCode(), p.getPhone())) {
            return MixchatAccount.LoginByPhoneRsp.newBuilder().setRetCode(WRONG_INPUT).build();
        }
        if (!captchaOk(req.getCaptcha())) {
            return MixchatAccount.LoginByPhoneRsp.newBuilder().setRetCode(WRONG_CAPTCHA).build();
        }
        UserArea.User u = users.byPhone(p.getRegionCode(), p.getPhone());
        if (u == null) {
            return MixchatAccount.LoginByPhoneRsp.newBuilder().setRetCode(NOT_REGISTERED).build();
        }
        u.token = users.newToken();
        u.securityKey = users.newToken();
        return MixchatAccount.LoginByPhoneRsp.newBuilder().setRetCode(0).setUid(u.uid)
                .setServiceToken(u.token).setSecurityKey(u.securityKey).setExpire(c.server.now() / 1000 + EXPIRE)
                .setInfo(users.info(u)).setUserStatus(u.firstName.isEmpty() ? NEEDS_NAME : HAS_NAME).build();
    }

    private MessageLite renew(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.RenewServiceTokenReq req = MixchatAccount.RenewServiceTokenReq.parseFrom(c.data);
        UserArea.User u = users.get(req.getUid());
        if (u == null || !req.getOldServiceToken().equals(u.token)) {
            return MixchatAccount.RenewServiceTokenRsp.newBuilder().setRetCode(BAD_TOKEN).build();
        }
        u.token = users.newToken();
        u.securityKey = users.newToken();
        return MixchatAccount.RenewServiceTokenRsp.newBuilder().setRetCode(0).setNewServiceToken(u.token)
                .setSecurityKey(u.securityKey).setExpire(c.server.now() / 1000 + EXPIRE).build();
    }

    private MessageLite checkLogin(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.MultipleAccountLoginCheckReq req = MixchatAccount.MultipleAccountLoginCheckReq.parseFrom(c.data);
        UserArea.User u = users.get(req.getUid());
        boolean ok = u == null || req.getToken().equals(u.token);
        return MixchatAccount.MultipleAccountLoginCheckRsp.newBuilder().setRetCode(ok ? 0 : BAD_TOKEN).build();
    }

    /** The server holds no phone-format table newer than the app's own. */
    private MessageLite phoneFormat(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.PhoneFormatReq req = MixchatAccount.PhoneFormatReq.parseFrom(c.data);
        return MixchatAccount.PhoneFormatRsp.newBuilder().setRetCode(NOTHING_NEWER).setVersion(req.getVersion()).build();
    }

    /** The caller's address is a loopback one, which has no country. */
    private MessageLite geoip(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.GeoipReq.parseFrom(c.data);
        return MixchatAccount.GeoipRsp.newBuilder().setRetCode(NOTHING_NEWER).build();
    }

    /** No newer version: empty title and content. */
    private MessageLite updateVersion(MiLinkServer.Call c) throws InvalidProtocolBufferException {
        MixchatAccount.UpdateVersionReq.parseFrom(c.data);
        return MixchatAccount.UpdateVersionRsp.newBuilder().setRetCode(0).build();
    }
}
