/*
 * Connects the app to Huawei push through HMSAgent. register initialises the agent with the
 * Application. connect links it to an Activity and issues three HMSAgent.Push.a requests.
 * bindToken passes the China token held by MiAccountManager to another HMSAgent.Push.a call. Every
 * callback here only logs its result code or ignores it, so no result changes control flow.
 */
package com.cyvabex.im.notification.offline.huawei;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.notification.offline.huawei.push.callback.TokenResultCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.NotifyMsgCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.TokenCallback;
import com.cyvabex.im.notification.offline.huawei.push.callback.NormalMsgCallback;
import com.cyvabex.im.notification.offline.huawei.common.callback.ConnectHandler;

public class HuaweiPushUtils {

    public static void register(Application app) {
        // The log prints the outcome of the null check, which is true when app is null, rather
        // than the application itself.
        FriendiumLog.warn("HuaweiPushUtils , register   app = " + (app == null));

        HMSAgent.init(app);
    }

    public static void bindToken() {
        // HMSAgent.destroy runs on every call, before the token is read and even when no token
        // turns out to exist.
        HMSAgent.destroy();

        String token = MiAccountManager.getInstance().getChinaToken();
        // A null or empty token skips the call entirely, so nothing is sent until MiAccountManager
        // holds a token.
        if (!TextUtils.isEmpty(token)) {
            HMSAgent.Push.a(token, new TokenResultCallback() {
                @Override
                public void onResult(int rtnCode) {

                }
            });
        }
    }

    public static void connect(Activity activity) {

        FriendiumLog.warn("HuaweiPushUtils , connect");

        //连接华为服务，获取token
        HMSAgent.connect(activity, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                // rst is only logged. The requests below do not depend on it and are issued
                // directly after the connect call.
                FriendiumLog.warn("HuaweiPushUtils , connect  rst = " + rst);
            }
        });

        //主动获取token，HuaweiPushReceiver.onToken中接收token
        HMSAgent.Push.a(new TokenCallback() {
            @Override
            public void onResult(int rtnCode) {
                FriendiumLog.warn("HuaweiPushUtils , getToken  rst = " + rtnCode);
            }
        });

        //打开系统消息显示
        HMSAgent.Push.a(true, new NotifyMsgCallback() {
            @Override
            public void onResult(int rtnCode) {
                FriendiumLog.warn("HuaweiPushUtils , enableReceiveNotifyMsg  rst = " + rtnCode);
            }
        });

        //打开透传消息接收
        HMSAgent.Push.a(true, new NormalMsgCallback() {
            @Override
            public void onResult(int rtnCode) {
                FriendiumLog.warn("HuaweiPushUtils , enableReceiveNormalMsg  rst = " + rtnCode);

            }
        });
    }

}
