/*
 * Drives the account lifecycle over MiLink packets: requesting a captcha, registering or logging
 * in by phone, restoring a saved login, renewing and checking the service token, plus calls for
 * user config, phone formats, the region ISO id, update info and leaving a group as a visitor.
 * Each request builds a protobuf message, wraps its bytes in a PacketData under a command string,
 * and sends it through MiLinkChannelManager.sendData or MiLinkClientAdapter.sendSync, both of
 * which return the reply directly. A null reply or a parse failure is treated as failure. The
 * login paths follow one pattern: build an AccountInfo, open the user database for the uid, call
 * fastLogin to bring up the MiLink session, and store the account with
 * AccountManager3.replaceAccount. Several methods sleep and poll, blocking the calling thread for
 * seconds, while the Async and Delayed helpers queue that work on AsyncExecutor; all of them
 * append steps to the shared static debugLog.
 */
package com.cyvabex.im.main.app;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.MiLinkChannelClient;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.mi.milink.sdk.session.simplechannel.SessionManagerForSimpleChannel;
import com.cyvabex.im.account.AccountHistory;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.milink.MiLinkChannelManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.notification.analytics.AnalyticsUtils;
import com.cyvabex.im.proto.GroupC2S;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MixchatAccount;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;

import java.io.ByteArrayInputStream;

/**
 * Has only static members and no instance state; the only shared mutable field is debugLog.
 */
public class AccountLogin {

    /**
     * Restores a session from a saved AccountHistory and returns whether fastLogin succeeded.
     * Returns false at once for a null history. When fastLogin fails, the current account is not
     * replaced, although the user database has already been opened for that uid.
     */
    public static boolean loginByHistory(AccountHistory accountHistory) {
        if (accountHistory == null) {
            return false;
        }

        // Builds a fresh account from the history record. It is marked logged in, muted and not
        // hidden, and its sync time is set to now.
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setUin(accountHistory.uin);
        accountInfo.setServiceToken(accountHistory.serviceToken);
        accountInfo.setSecurityKey(accountHistory.securityKey);
        accountInfo.setSyncTime(System.currentTimeMillis());
        accountInfo.setLoggedIn(true);
        accountInfo.setMuted(true);
        accountInfo.setHidden(false);
        accountInfo.setRegion(accountHistory.region);
        accountInfo.setNumber(accountHistory.number);
        accountInfo.setFirstName(accountHistory.firstName);
        accountInfo.setLastName(accountHistory.lastName);
        accountInfo.setAvatar(accountHistory.avatar);
        accountInfo.setExpireTime(accountHistory.expireTime);

        // The uid's database and DAO session are opened before the network login, so this happens
        // even when fastLogin later returns false.
        DbManager.getInstance().openUserDatabase(accountHistory.uin);
        DbManager.getInstance().getDaoSession();
        boolean b = fastLogin(String.valueOf(accountHistory.uin), accountHistory.serviceToken, accountHistory.securityKey);
        FriendiumLog.error("loginByHistory   initSuccess:" + b);
        // Config is fetched and the account replaced only after a successful fastLogin. A failed
        // config fetch or a parse error still replaces the account, just without the theme and
        // bubble values.
        if (b) {
            try {
                MixchatUser.GetUserConfigRsp rsp = UserInfoHelper.getUserConfig(accountHistory.uin);

                // Applied only when the reply exists, has retCode 0 and carries a UserConfig. The
                // theme is stored via setLoginType, the bubble via setStatus, isPushable via
                // setSignedIn, isShowNotificationDetails via setSilenced and voipConfig via
                // setLevel; theme and bubble also go to ThemeUtils.
                if (rsp != null && rsp.getRetCode() == 0 && rsp.hasUserConfig()) {
                    MixchatUser.UserConfig userConfig = rsp.getUserConfig();
                    accountInfo.setLoginType(userConfig.getTheme());
                    accountInfo.setStatus(userConfig.getBubble());
                    accountInfo.setSignedIn(userConfig.getIsPushable());
                    accountInfo.setSilenced(userConfig.getIsShowNotificationDetails());
                    accountInfo.setLevel(userConfig.getVoipConfig());

                    ThemeUtils.setBubble(userConfig.getBubble());
                    ThemeUtils.setTheme(userConfig.getTheme());
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            AccountManager3.getInstance().replaceAccount(accountInfo);
        }
        return b;
    }

    /**
     * Registers a new account by phone, region and captcha, then logs it in. Returns null for any
     * empty input, no reply or an unparsable reply; otherwise it returns a BubbleState whose ts
     * holds the server retCode. Only with retCode 0 does the state also carry uid, tokens and
     * initSuccess. Analytics record timeout, fail or success with the submit time.
     */
    public static BubbleState registerByPhone(String phone, String region, String verifyCode) {
        debugLog.append("【registerByPhone】" + "phone = " + phone
                + " , region = " + region + " , captcha = ***" + "\n");
        FriendiumLog.error("registerByPhone     phone" + phone + "captcha:***" + "--region:" + region);

        // Unlike loginByPhone, an empty region is rejected here as well.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(region)) {
            FriendiumLog.error("registerByPhone    fail!!!   phone isEmpty");
            debugLog.append("【registerByPhone】" + "fail phone isEmpty!\n");
            return null;
        } else {
            // A region typed with the full-width plus sign is normalized to ASCII, so "＋1" becomes
            // "+1" before it goes into the Phone message.
            if (!TextUtils.isEmpty(region) && region.startsWith("＋")) {
                region = region.replace("＋", "+");
            }
            // If the MiLink session is already logged in, fast login is switched off on the
            // SessionManager before the new credentials are requested.
            if (SessionManager.getInstance().isMiLinkLogined()) {
                SessionManager.getInstance().setFastLoginOff();
            }

            PacketData packetData = new PacketData();
            packetData.setCommand("mixchat.account.registerbyphone");
            MixchatAccount.RegisterByPhoneReq.Builder request = MixchatAccount.RegisterByPhoneReq.newBuilder();
            request.setCaptcha(verifyCode);

            MixchatCommon.Phone.Builder myPhone = MixchatCommon.Phone.newBuilder();
            myPhone.setPhone(phone);
            myPhone.setRegionCode(region);

            request.setPhoneNum(myPhone);

            // The device id is set only when non-empty, so otherwise the request carries no IMEI
            // field.
            String imei = AppUtils.getDeviceId();
            if (!TextUtils.isEmpty(imei)) {
                request.setIMEI(imei);
            }

            packetData.setData(request.build().toByteArray());
            // Taken just before the send and passed to every analytics event below.
            long submitTime = System.currentTimeMillis();
            // Returns synchronously; null is logged as a timeout, separately from the fail events.
            PacketData responseData = MiLinkChannelManager.getInstance().sendData(packetData);
            if (responseData == null) {
                FriendiumLog.error("registerByPhone   responseData = null");
                debugLog.append("【registerByPhone】" + "fail responseData = null!\n");
                AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "timeout", submitTime);
                return null;
            }
            MixchatAccount.RegisterByPhoneRsp rsp = null;
            try {
                rsp = MixchatAccount.RegisterByPhoneRsp.parseFrom(responseData.getData());
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            FriendiumLog.error("registerByPhone   rsp:" + (rsp == null ? "null" : rsp.getRetCode()));
            debugLog.append("【registerByPhone】" + "rsp = " + (rsp != null ? rsp.getRetCode() : "null") + "\n");
            // A reply that could not be parsed leaves rsp null and is counted as fail, not
            // timeout.
            if (rsp == null) {
                AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "fail", submitTime);
                return null;
            } else {
                BubbleState state = new BubbleState();
                state.setTs(rsp.getRetCode());
                // With a nonzero retCode the caller gets a state holding only ts, and nothing is
                // stored or opened.
                if (rsp.getRetCode() != 0) {
                    AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "fail", submitTime);
                    return state;
                }
                state.setUid(rsp.getUid());
                state.setServiceToken(rsp.getServiceToken());
                state.setSecurityKey(rsp.getSecurityKey());

                AccountInfo account = new AccountInfo();
                account.setUin(rsp.getUid());
                account.setServiceToken(rsp.getServiceToken());
                account.setSecurityKey(rsp.getSecurityKey());
                // The reply's expire is multiplied by the long literal 1000L, so the product is
                // long; for example, 86400 becomes 86400000.
                account.setExpireTime(rsp.getExpire() * 1000L);
                account.setLoggedIn(true);
                account.setMuted(true);
                account.setHidden(false);
                account.setRegion(region);
                account.setNumber(phone);
                // Here the account is stored before the database is opened and before fastLogin,
                // so it is kept even when fastLogin fails; initSuccess reports that outcome to the
                // caller.
                AccountManager3.getInstance().replaceAccount(account);

                DbManager.getInstance().openUserDatabase(rsp.getUid());
                DbManager.getInstance().getDaoSession();
                boolean initSuccess = AccountLogin.fastLogin(String.valueOf(rsp.getUid()), rsp.getServiceToken(), rsp.getSecurityKey());
                state.setInitSuccess(initSuccess);
                // The hello message is queued only after a successful session login.
                if (initSuccess) {
                    AccountLogin.sayHelloDelayed();
                }
                AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "success", submitTime);
                return state;
            }
        }
    }

    /**
     * Sends the login-by-phone request and turns a retCode-0 reply into an AccountInfo, writing
     * status into the caller's bubbleState. Returns null when there is no reply, the reply is
     * unparsable or the retCode is nonzero. Only the nonzero case writes ts, so in the other two
     * cases bubbleState is returned to the caller unchanged.
     */
    private static AccountInfo requestLoginByPhone(String phone, String region, String verifyCode, BubbleState bubbleState) {
        long submitTime = System.currentTimeMillis();
        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.loginbyphone");

        MixchatAccount.LoginByPhoneReq.Builder request = MixchatAccount.LoginByPhoneReq.newBuilder();
        request.setCaptcha(verifyCode);

        MixchatCommon.Phone.Builder myPhone = MixchatCommon.Phone.newBuilder();
        myPhone.setPhone(phone);
        myPhone.setRegionCode(region);

        request.setPhoneNum(myPhone);

        String imei = AppUtils.getDeviceId();
        if (!TextUtils.isEmpty(imei)) {
            request.setIMEI(imei);
        }
        packetData.setData(request.build().toByteArray());

        PacketData responseData = MiLinkChannelManager.getInstance().sendData(packetData);
        if (responseData == null) {
            FriendiumLog.error("loginByPhone  fail!!!    responseData = null");
            debugLog.append("【loginByPhone】" + "fail, responseData = null!\n");
            AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "timeout", submitTime);
            return null;
        }
        MixchatAccount.LoginByPhoneRsp rsp = null;
        try {
            rsp = MixchatAccount.LoginByPhoneRsp.parseFrom(responseData.getData());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        FriendiumLog.error("loginByPhone   rsp:" + (rsp == null ? "null" : rsp.getRetCode()));
        debugLog.append("【loginByPhone】" + " rsp = " + (rsp != null ? rsp.getRetCode() : "null") + "\n");
        if (rsp == null) {
            AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "fail", submitTime);
            return null;
        } else {
            if (rsp.getRetCode() != 0) {
                bubbleState.setTs(rsp.getRetCode());
                AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "fail", submitTime);
                return null;
            }
            AccountInfo info = new AccountInfo();
            info.setUin(rsp.getUid());
            info.setServiceToken(rsp.getServiceToken());
            info.setSecurityKey(rsp.getSecurityKey());
            info.setExpireTime(rsp.getExpire() * 1000L);
            info.setLoggedIn(true);
            info.setMuted(true);
            info.setHidden(false);
            info.setRegion(region);
            info.setNumber(phone);
            // When the reply has profile info, the server's region and number replace the ones the
            // user typed. Names, avatar and nickname are filled in, and bio is stored via
            // setDeviceId.
            if (rsp.hasInfo()) {
                info.setFirstName(rsp.getInfo().getFullName().getFirstName());
                info.setLastName(rsp.getInfo().getFullName().getLastName());
                info.setAvatar(rsp.getInfo().getAvatar());
                info.setNickname(rsp.getInfo().getUserName());
                info.setRegion(rsp.getInfo().getPhone().getRegionCode());
                info.setNumber(rsp.getInfo().getPhone().getPhone());
                info.setDeviceId(rsp.getInfo().getBio());
            }
            // On this path ts is always 0, and the reply's userStatus is stored via setSortOrder.
            bubbleState.setTs(rsp.getRetCode());
            bubbleState.setSortOrder(rsp.getUserStatus());
            AnalyticsUtils.logEvent("android_loginregister_check_verification_code", "success", submitTime);
            return info;
        }
    }

    /**
     * Logs in an existing account by phone and captcha. Returns null only when phone or captcha is
     * empty. On request failure it returns the BubbleState as requestLoginByPhone left it. On
     * success the state carries uid, tokens, the fastLogin result and configLoaded, and the
     * account is replaced whether or not fastLogin succeeded.
     */
    public static BubbleState loginByPhone(String phone, String region, String verifyCode) {
        FriendiumLog.warn("loginByPhone   phone:" + phone + "   region:" + region + "    ver:***");
        debugLog.append("【loginByPhone】" + "phone = " + phone
                + " , region = " + region + " , ver = ***" + "\n");

        // Region is not required here; an empty region is passed on unchanged.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(verifyCode)) {
            FriendiumLog.error("loginByPhone   fail!!!   phone isEmpty or ver isEmpty");
            debugLog.append("【loginByPhone】" + "fail, phone isEmpty!\n");
            return null;
        } else {
            if (!TextUtils.isEmpty(region) && region.startsWith("＋")) {
                region = region.replace("＋", "+");
            }
            if (SessionManager.getInstance().isMiLinkLogined()) {
                SessionManager.getInstance().setFastLoginOff();
            }
            BubbleState bubbleState = new BubbleState();
            // A null info means the request failed, and the state returned then tells the caller
            // why only through ts.
            AccountInfo info = requestLoginByPhone(phone, region, verifyCode, bubbleState);
            if (info == null) {
                return bubbleState;
            }
            bubbleState.setUid(info.getUin());
            bubbleState.setServiceToken(info.getServiceToken());
            bubbleState.setSecurityKey(info.getSecurityKey());

            // The database is opened for the uid from the reply, which may differ from the number
            // the user typed.
            DbManager.getInstance().openUserDatabase(info.getUin());
            DbManager.getInstance().getDaoSession();

            boolean initSuccess = AccountLogin.fastLogin(String.valueOf(info.getUin()), info.getServiceToken(), info.getSecurityKey());
            bubbleState.setInitSuccess(initSuccess);
            FriendiumLog.error("loginByPhone   initSuccess:" + initSuccess);
            debugLog.append("【loginByPhone】" + " initSuccess = " + initSuccess + "\n");

            // User config is fetched even when fastLogin returned false. configLoaded is set only
            // when the config was actually applied.
            try {
                MixchatUser.GetUserConfigRsp rsp = UserInfoHelper.getUserConfig(info.getUin());

                if (rsp != null && rsp.getRetCode() == 0 && rsp.hasUserConfig()) {
                    MixchatUser.UserConfig userConfig = rsp.getUserConfig();
                    info.setLoginType(userConfig.getTheme());
                    info.setStatus(userConfig.getBubble());
                    info.setSignedIn(userConfig.getIsPushable());
                    info.setSilenced(userConfig.getIsShowNotificationDetails());
                    info.setLevel(userConfig.getVoipConfig());

                    ThemeUtils.setBubble(userConfig.getBubble());
                    ThemeUtils.setTheme(userConfig.getTheme());

                    bubbleState.setConfigLoaded(true);
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

            // Stored last, after the config fields have been merged into info.
            AccountManager3.getInstance().replaceAccount(info);
            return bubbleState;
        }
    }

    /**
     * Asks the server to send a captcha to phone in region, along with the app language. Returns
     * null for an empty phone, no reply or an unparsable reply. Otherwise it returns a BubbleState
     * with ts = retCode, top = (isNewUser == 1) and phoneValid, even when retCode is nonzero, so
     * callers tell outcomes apart by ts.
     */
    public static BubbleState getVerificationCode(String phone, String region) {
        FriendiumLog.error("getVerificationCode    phone:" + phone + "   region:" + region);
        debugLog.append("【getCaptcha】 " + "phone = " + phone + " , region = " + region + "\n");
        if (TextUtils.isEmpty(phone)) {
            FriendiumLog.error("getVerificationCode   fail!!    phone  isEmpty");
            debugLog.append("【getCaptcha】 " + "fail, " + "phone  isEmpty! \n");
            return null;
        }

        // Same full-width plus normalization as the login and register paths; an empty or null
        // region is left as is.
        if (!TextUtils.isEmpty(region) && region.startsWith("＋")) {
            region = region.replace("＋", "+");
        }

        String lang = LocaleUtils.getLanguageOrDefault(AppEnv.getAppContext());
        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.getcaptcha");
        MixchatAccount.GetCaptchaReq.Builder request = MixchatAccount.GetCaptchaReq.newBuilder();
        request.setLang(lang);
        MixchatCommon.Phone.Builder myPhone = MixchatCommon.Phone.newBuilder();
        myPhone.setPhone(phone);
        myPhone.setRegionCode(region);
        request.setPhoneNum(myPhone);

        packetData.setData(request.build().toByteArray());
        long submitTime = System.currentTimeMillis();
        PacketData responseData = MiLinkChannelManager.getInstance().sendData(packetData);
        if (responseData == null) {
            FriendiumLog.error("getVerificationCode  fail!!!    responseData = null");
            debugLog.append("【getCaptcha】" + "fail ,  responseData = null!\n");
            AnalyticsUtils.logEvent("android_loginregister_get_verification_code", "timeout", submitTime);
            return null;
        }
        MixchatAccount.GetCaptchaRsp rsp = null;
        try {
            rsp = MixchatAccount.GetCaptchaRsp.parseFrom(responseData.getData());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        FriendiumLog.error("getVerificationCode     rsp:" + (rsp == null ? "null" : rsp.getRetCode()));
        debugLog.append("【getCaptcha】" + " rsp = " + (rsp != null ? rsp.getRetCode() : "null") + "\n");
        if (rsp == null) {
            AnalyticsUtils.logEvent("android_loginregister_get_verification_code", "fail", submitTime);
            return null;
        } else {
            // The analytics outcome depends on retCode, but the BubbleState below is built in both
            // cases.
            if (rsp.getRetCode() != 0) {
                AnalyticsUtils.logEvent("android_loginregister_get_verification_code", "fail", submitTime);
            } else {
                AnalyticsUtils.logEvent("android_loginregister_get_verification_code", "success", submitTime);
            }
            BubbleState bubbleState = new BubbleState();
            // Only isNewUser equal to 1 sets top; 0 or any other value leaves it false.
            bubbleState.setTop(rsp.getIsNewUser() == 1);
            bubbleState.setTs(rsp.getRetCode());
            bubbleState.setPhoneValid(rsp.getPhoneValid());

            debugLog.append("【getCaptcha】" + " IsNewUser = " + rsp.getIsNewUser() + "\n");
            debugLog.append("【getCaptcha】" + " getPhoneValid = " + rsp.getPhoneValid() + "\n");
            return bubbleState;
        }
    }

    /**
     * Brings up the MiLink client session with uid, service token and security key, and returns
     * whether the client reports logged in. An exception from the first init returns false at
     * once, while exceptions inside the retry loop are only logged. With 30 waits of 500 ms, a
     * session that never comes up blocks for about 15 seconds plus init time.
     */
    public static boolean fastLogin(String uin, String serviceToken, String security) {
        debugLog.append("【fastlogin】" + "uin = " + uin + " , serviceToken = ***"
                + " , security = ***" + "\n");
        FriendiumLog.error("fastlogin---===uin:" + uin + "----serviceToken:***" + "-------security:***");
        // If a session already exists, fast login is switched off on the SessionManager before
        // re-initialising with the new credentials.
        boolean isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
        if (isLogin) {
            SessionManager.getInstance().setFastLoginOff();
        }
        FriendiumLog.warn("fastlogin---   isLogin:" + isLogin);
        try {
            MiLinkClientAdapter.getInstance().init(uin, serviceToken, security, true);
        } catch (Exception e) {
            FriendiumLog.error("fastlogin---Exception:" + e.getMessage());
            return false;
        }

        // Checked right after init, so a session that comes up at once skips the loop entirely.
        isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
        FriendiumLog.warn("fastlogin---   isLogin:" + isLogin);
        int index = 0;
        // retry the login up to 30 times, every 500 ms
        while (!isLogin && index < 30) {
            try {
                Thread.sleep(500);
                // The state is checked after each sleep and before re-init, so a session that came
                // up during the sleep is not initialised again.
                isLogin = MiLinkClientAdapter.getInstance().isLoggedIn();
                if (isLogin) {
                    break;
                }
                // Each retry re-runs init with the same credentials; any failure is caught below
                // and the counter still advances.
                MiLinkClientAdapter.getInstance().init(uin, serviceToken, security, true);
            } catch (Exception e) {
                FriendiumLog.error("fastlogin---Exception:" + e.getMessage());
            }
            FriendiumLog.error("fastlogin---   isLogin:" + isLogin + "    index:" + index);
            index++;
        }

        if (isLogin) {
            // drop the handlers still pending on the simple channel
            SessionManagerForSimpleChannel sessionManagerForSimpleChannel = MiLinkChannelClient.getInstance().getSessionManagerForSimpleChannel();
            // The simple-channel session manager may be absent, hence the null check before
            // clearing.
            if (sessionManagerForSimpleChannel != null) {
                sessionManagerForSimpleChannel.clearAllHandler();
            }
        }

        return isLogin;
    }

    /**
     * Renews the service token for uin using the old token. Returns false at once for an empty old
     * token. It first gives the channel up to five rounds of ensureChannel plus a 2 s sleep (about
     * 10 s at most), then sends whether or not the channel came up. Returns true on retCode 0,
     * even when there is no current account to update.
     */
    public static boolean updateServiceToken(long uin, String oldServiceToken) {
        if (TextUtils.isEmpty(oldServiceToken)) {
            return false;
        }
        FriendiumLog.error("updateServiceToken uin: " + uin + "---oldServiceToken: ***");
        int i = 0;
        while (true) {
            // The loop exits as soon as the channel is logged in or after five rounds. If the
            // channel never logs in, i runs 0 to 4, giving five sleeps of 2000 ms.
            if (MiLinkChannelManager.getInstance().isLoggedIn() || i >= 5) {
                break;
            }
            MiLinkChannelManager.getInstance().ensureChannel();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }

        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.renewservicetoken");
        MixchatAccount.RenewServiceTokenReq.Builder request = MixchatAccount.RenewServiceTokenReq.newBuilder();
        request.setUid(uin);
        request.setOldServiceToken(oldServiceToken);
        packetData.setData(request.build().toByteArray());

        PacketData responseData = MiLinkChannelManager.getInstance().sendData(packetData);
        if (responseData == null) {
            FriendiumLog.error("updateServiceToken responseData = null");
            return false;
        }
        MixchatAccount.RenewServiceTokenRsp rsp = null;
        try {
            rsp = MixchatAccount.RenewServiceTokenRsp.parseFrom(responseData.getData());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        if (rsp != null && rsp.getRetCode() == 0) {
            // The new token, security key and expiry (scaled by 1000) are written into whichever
            // account AccountManager3 currently holds, then persisted with storeAccount.
            AccountInfo account = AccountManager3.getInstance().getAccount();
            if (account != null) {
                account.setServiceToken(rsp.getNewServiceToken());
                account.setSecurityKey(rsp.getSecurityKey());
                account.setExpireTime(rsp.getExpire() * 1000L);
                AccountManager3.getInstance().storeAccount(account);
            }
            FriendiumLog.error("updateServiceToken success , serviceToken = ***"
                    + " , SecurityKey = ***"
                    + ", Expire = " + rsp.getExpire());
            return true;
        } else {
            FriendiumLog.error("updateServiceToken fail , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
        }

        return false;
    }

    /**
     * Queues work on AsyncExecutor's serial queue: push the language, theme and bubble to the
     * server, wait 500 ms, then send the hello message. Both results are discarded and any
     * exception is printed.
     */
    public static void sayHelloDelayed() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                try {
                    updateServerLanguage(false);
                    Thread.sleep(500L);
                    sendHelloMsg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the hello request for the current uid through the MiLink client. Returns true only for
     * a parsed reply with ret 0; a null reply, a nonzero ret or a parse error returns false.
     */
    public static boolean sendHelloMsg() {
        MiliaoChatMessage.SayHelloMessageRequest.Builder requestBuilder =
                MiliaoChatMessage.SayHelloMessageRequest.newBuilder();
        requestBuilder.setUid(AccountManager3.getInstance().getUuid());
        PacketData packetData = new PacketData();
        packetData.setCommand("miliao.chat.helloMsg");
        packetData.setData(requestBuilder.build().toByteArray());
        PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (retData == null) {
            FriendiumLog.error("sendHelloMsg() error, retData == null");
            debugLog.append("【sendHelloMsg】 fail, retData == null \n");
            return false;
        }
        try {
            MiliaoChatMessage.SayHelloMessageResponse rspData =
                    MiliaoChatMessage.SayHelloMessageResponse.parseFrom(retData.getData());
            if (rspData != null && rspData.getRet() == 0) {
                FriendiumLog.error("sendHelloMsg() success");
                debugLog.append("【sendHelloMsg】 success \n");
                return true;
            } else {
                if (rspData == null) {
                    FriendiumLog.error("sendHelloMsg() error, rspData == null");
                } else {
                    FriendiumLog.error("sendHelloMsg() error, rspData.getRet() = " + rspData.getRet());
                }
                debugLog.append("【sendHelloMsg】 fail ," +
                        "rspData = " + (rspData == null ? "null" : rspData.getRet()) + "\n");
                return false;
            }
        } catch (InvalidProtocolBufferException e) {
            FriendiumLog.error("sendHelloMsg(), Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Pushes the device language id, uid, and ThemeUtils' current theme and bubble to the server
     * as a UserConfig. Returns false when not logged in, on a failed reply or on a parse error,
     * and true on retCode 0. With updateProfile set, it also writes theme and bubble into the
     * stored account through its DAO, printing and ignoring any DAO exception.
     */
    public static boolean updateServerLanguage(boolean updateProfile) {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        boolean ret = false;

        int mineLanguageInt = LocaleUtils.getLanguageId(AppEnv.getAppContext());
        long uin = AccountManager3.getInstance().getUuid();
        int loginType = ThemeUtils.getTheme();
        int bubbleId = ThemeUtils.getBubble();
        // A bubble id of 1001 is sent as 0, and every other id is sent unchanged. The account
        // later receives the same mapped value.
        if (bubbleId == 1001) {
            bubbleId = 0;
        }
        FriendiumLog.debug("updateServerLanguage , uin = " + uin + "   getLanguageInt = " + mineLanguageInt);

        MixchatUser.UserConfig.Builder userConfig = MixchatUser.UserConfig.newBuilder();
        userConfig.setPushLanguage(mineLanguageInt);
        userConfig.setUid(uin);
        userConfig.setTheme(loginType);
        userConfig.setBubble(bubbleId);
        try {
            MixchatUser.SetUserConfigRsp rsp = UserInfoHelper.setUserConfig(userConfig.build());
            // The profile update re-checks the login state, because the network call ran in
            // between.
            if (rsp != null && rsp.getRetCode() == 0) {
                ret = true;

                if (updateProfile && AccountManager3.getInstance().isLoggedIn()) {
                    AccountInfo accountInfo = AccountManager3.getInstance().getAccount();
                    if (accountInfo != null) {
                        accountInfo.setLoginType(loginType);
                        accountInfo.setStatus(bubbleId);
                        try {
                            DaoManager.getInstance().getSession().getAccountDao().update(accountInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            FriendiumLog.error("updateServerLanguage , rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            FriendiumLog.error("updateServerLanguage , Exception = " + e.getMessage());
        }
        return ret;
    }

    /**
     * Runs updateServerLanguage on the serial queue and discards its result, so a caller learns
     * nothing of success.
     */
    public static void updateServerLanguageAsync(boolean updateProfile) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                updateServerLanguage(updateProfile);
            }
        });
    }

    /**
     * Fetches the user config of the logged-in account on a pool thread and applies theme, bubble
     * and notification settings to the stored account and to ThemeUtils, as a login does.
     */
    public static void syncConfig() {
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                AccountInfo info = AccountManager3.getInstance().getAccount();
                // The login check runs when the task executes, not when it is submitted, so a
                // logout in between makes the task do nothing.
                if (!AccountManager3.getInstance().isLoggedIn() || info == null) {
                    return;
                }
                try {
                    MixchatUser.GetUserConfigRsp rsp = UserInfoHelper.getUserConfig(info.getUin());
                    if (rsp != null && rsp.getRetCode() == 0 && rsp.hasUserConfig()) {
                        MixchatUser.UserConfig userConfig = rsp.getUserConfig();
                        info.setLoginType(userConfig.getTheme());
                        info.setStatus(userConfig.getBubble());
                        info.setSignedIn(userConfig.getIsPushable());
                        info.setSilenced(userConfig.getIsShowNotificationDetails());
                        info.setLevel(userConfig.getVoipConfig());

                        ThemeUtils.setBubble(userConfig.getBubble());
                        ThemeUtils.setTheme(userConfig.getTheme());

                        // Persists the same instance that was read, whereas the login paths hand a
                        // new instance to replaceAccount.
                        AccountManager3.getInstance().storeAccount(info);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the local country-format version and, on retCode 0, stores the reply's version under
     * key_phone_format_version. It then loads the countries from the format bytes and saves the
     * same bytes to the countries directory. Returns true only on that path; no reply, a nonzero
     * retCode or a parse error returns false.
     */
    public static boolean getPhoneFormat() {
        int localVersion = CountryCodes.getCountryVersion();
        FriendiumLog.error("getPhoneFormat  version = " + localVersion);

        MixchatAccount.PhoneFormatReq.Builder requestBuilder = MixchatAccount.PhoneFormatReq.newBuilder();
        requestBuilder.setVersion(localVersion);

        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.phoneformat");
        packetData.setData(requestBuilder.build().toByteArray());
        // Uses the channel manager, so it does not depend on a logged-in MiLink client session.
        PacketData rspData = MiLinkChannelManager.getInstance().sendData(packetData);
        if (rspData == null) {
            FriendiumLog.error("getPhoneFormat  rspData == null");
            return false;
        }
        boolean result = false;
        try {
            MixchatAccount.PhoneFormatRsp rsp = MixchatAccount.PhoneFormatRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                int ver = rsp.getVersion();
                PreferenceUtils.setMainInt("key_phone_format_version", ver);

                byte[] bytes = rsp.getFormatConf().toByteArray();
                FriendiumLog.error("getPhoneFormat  success  ver = " + ver + " , bytes = " + bytes.length);
                // Each consumer gets its own stream over the same byte array, because loading
                // reads the first stream to its end.
                CountryCodes.loadCountries(new ByteArrayInputStream(bytes));
                IOUtils.saveStream(new ByteArrayInputStream(bytes), StoragePaths.countriesDir);
                result = true;
            } else {
                FriendiumLog.error("getPhoneFormat  fail  rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Waits on the serial queue for the channel to log in. Indexes 0 to 5 give six checks, each
     * miss followed by a 500 ms sleep, so the wait is about 3 s at most. getPhoneFormat is called
     * once, on the first logged-in check, or never if all checks fail.
     */
    public static void fetchPhoneFormatWhenConnected() {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (index <= 5) {
                    if (MiLinkChannelManager.getInstance().isLoggedIn()) {
                        getPhoneFormat();
                        break;
                    }
                    index++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the ISO region id, with the ip field always sent empty. isChannel
     * chooses MiLinkChannelManager when true and the MiLink client otherwise. Returns the id on
     * retCode 0, and "" on no reply, a failed reply or a parse error.
     */
    public static String getIsoFromIp(boolean isChannel) {
        String ip = "";
        FriendiumLog.warn("getIsoFromIP  ip = " + ip + " , isChannel = " + isChannel);
        MixchatAccount.GeoipReq.Builder requestBuilder = MixchatAccount.GeoipReq.newBuilder();
        requestBuilder.setIp(ip);

        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.getgeoipinfo");
        packetData.setData(requestBuilder.build().toByteArray());

        PacketData rspData = null;
        // The channel path suits callers not yet logged in, such as the login screens; the client
        // path needs an established session.
        if (isChannel) {
            rspData = MiLinkChannelManager.getInstance().sendData(packetData);
        } else {
            rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        }
        if (rspData == null) {
            FriendiumLog.warn("getIsoFromIP  rspData = null");
            return "";
        }
        try {
            MixchatAccount.GeoipRsp rsp = MixchatAccount.GeoipRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.warn("getIsoFromIP  success   iso = " + rsp.getIsoId());
                return rsp.getIsoId();
            } else {
                FriendiumLog.warn("getIsoFromIP  fail   rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void detectIsoAsync() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs on the default pool via AsyncTask, so onPostExecute below runs on the main
                // thread.
                String iso = getIsoFromIp(false);
                if (TextUtils.isEmpty(iso)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    iso = "";
                }
                return iso;
            }

            @Override
            protected void onPostExecute(Object o) {
                String iso = (String) o;
                // AppEnv.region is overwritten only with a non-empty id, so a failed lookup keeps
                // the previous region.
                if (!TextUtils.isEmpty(iso)) {
                    AppEnv.region = iso;
                }
            }
        });
    }

    /**
     * Asks for update info for the current uid and language over the MiLink client. Returns the
     * parsed reply whatever its retCode, so callers must check retCode themselves; returns null on
     * no reply or a parse failure.
     */
    public static MixchatAccount.UpdateVersionRsp checkVersion() {
        long uin = AccountManager3.getInstance().getUuid();
        String lang = LocaleUtils.getLanguageOrDefault(AppEnv.getAppContext());
        FriendiumLog.warn("checkVersion  uin = " + uin + " , lang = " + lang);

        MixchatAccount.UpdateVersionReq.Builder request = MixchatAccount.UpdateVersionReq.newBuilder();
        request.setUid(uin);
        request.setLanguage(lang);

        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.getupdateversion");
        packetData.setData(request.build().toByteArray());
        PacketData rspData = MiLinkClientAdapter.getInstance().sendSync(packetData);
        if (rspData == null) {
            FriendiumLog.warn("checkVersion  rspData = null");
            return null;
        }
        try {
            MixchatAccount.UpdateVersionRsp rsp = MixchatAccount.UpdateVersionRsp.parseFrom(rspData.getData());
            // Logged on every parsed reply, including successful ones.
            FriendiumLog.warn("checkVersion  fail   rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
            return rsp;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks with the server whether uin's service token is still accepted. Returns -1 for a
     * non-positive uin, an empty token, no reply or a parse failure; 0 for retCode 0; and the
     * server's retCode otherwise. A server retCode of -1 therefore looks the same as a local
     * failure.
     */
    public static int checkServiceToken(long uin, String serviceToken) {
        FriendiumLog.warn("checkServiceToken  uin = " + uin + " , serviceToken = ***");
        if (uin <= 0 || TextUtils.isEmpty(serviceToken)) {
            return -1;
        }

        MixchatAccount.MultipleAccountLoginCheckReq.Builder request = MixchatAccount.MultipleAccountLoginCheckReq.newBuilder();
        request.setUid(uin);
        request.setToken(serviceToken);

        PacketData packetData = new PacketData();
        packetData.setCommand("mixchat.account.checkmultipleaccountlogin");
        packetData.setData(request.build().toByteArray());

        PacketData rspData = MiLinkChannelManager.getInstance().sendData(packetData);
        if (rspData == null) {
            FriendiumLog.error("checkServiceToken  rspData = null");
            return -1;
        }
        try {
            MixchatAccount.MultipleAccountLoginCheckRsp rsp = MixchatAccount.MultipleAccountLoginCheckRsp.parseFrom(rspData.getData());
            if (rsp != null && rsp.getRetCode() == 0) {
                FriendiumLog.warn("checkServiceToken  success");
                return 0;
            } else {
                FriendiumLog.error("checkServiceToken  fail   rsp = " + (rsp == null ? "null" : rsp.getRetCode()));
                return rsp != null ? rsp.getRetCode() : -1;
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Queues a request on the serial queue to leave group gid as a visitor for the current uid.
     * Nothing is returned, so the outcome is visible only in the log and in pendingSeq.
     */
    public static void visitorExitGroup(long gid) {
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                GroupC2S.VisitorExitGroupReq.Builder requestBuilder = GroupC2S.VisitorExitGroupReq.newBuilder();
                requestBuilder.setGid(gid);
                requestBuilder.setUid(AccountManager3.getInstance().getUuid());
                PacketData packetData = new PacketData();
                packetData.setCommand("mixchat.groupmanage.visitorExitGroup");
                packetData.setData(requestBuilder.build().toByteArray());
                PacketData retData = MiLinkClientAdapter.getInstance().sendSync(packetData);
                // The transport-level mns and business codes must both be 0 before the payload is
                // parsed; otherwise the task just logs and stops.
                if (retData == null || (retData.getMnsCode() != 0) || retData.getBusiCode() != 0) {
                    FriendiumLog.error("visitExitGroup fail , retData == " + (retData != null ? retData.getBusiCode() : "null"));
                    return;
                }
                try {
                    GroupC2S.VisitorExitGroupRsp rspData = GroupC2S.VisitorExitGroupRsp.parseFrom(retData.getData());
                    // Only a missing reply or a nonzero retCode resets ChatManager.pendingSeq to
                    // 0; a successful exit changes nothing locally.
                    if (null == rspData || rspData.getRetCode() != 0) {
                        ChatManager.getInstance().pendingSeq = 0L;
                        FriendiumLog.error("visitExitGroup fail , rspData == "
                                + (rspData != null ? rspData.getRetCode() : "null"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A shared trace appended by the captcha, register, login, fastLogin and hello paths; this
     * class never clears it. The captcha and tokens are written as ***, but phone and region
     * appear as given.
     */
    public static StringBuilder debugLog = new StringBuilder();

    /**
     * Callback contract: onStateChanged carries a progress flag, onLoginResult carries the result,
     * a next flag and a code, and onCancel reports cancellation.
     */
    public interface LoginCallback {
        void onStateChanged(boolean showProgress);

        void onLoginResult(boolean result, boolean next, int code);

        void onCancel();
    }
}
