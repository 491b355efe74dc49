/*
 * Starts and stops Meizu push through PushManager. registerPush reads the push id right after
 * registering and forwards it to OfflinePushHandler if it is non-empty. unregisterPush clears
 * notifications first and then unregisters.
 */
package com.cyvabex.im.notification.offline.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushinternal.DebugLogger;
import com.meizu.cloud.pushsdk.PushManager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.offline.OfflinePushHandler;

public class MeizuPushUtils {

    public static void registerPush(Context context) {
        DebugLogger.initDebugLogger(context);
        PushManager.register(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
        // An empty id is not forwarded here; MeizuPushMessageReceiver.onRegister also forwards
        // tokens when they are delivered.
        String token = PushManager.getPushId(context);
        if (!TextUtils.isEmpty(token)) {
            OfflinePushHandler.updateChinaToken(token);
        }
        FriendiumLog.error("MeizuPush   register   token = " + token);
    }

    public static void unregisterPush() {
        // Uses the application context from AppEnv rather than a caller-supplied Context.
        PushManager.clearNotification(AppEnv.getAppContext());
        PushManager.unRegister(AppEnv.getAppContext(), "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
    }

    public static void clearNotification(Context context) {
        PushManager.clearNotification(context);
    }
}
