/*
 * Starts and stops Xiaomi push through MiPushClient. initPush registers and enables push only in
 * the main process, and routes SDK log output to FriendiumLog. unregisterPush clears notifications
 * before unregistering.
 */
package com.cyvabex.im.notification.offline.xiaomi;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.cyvabex.im.library.log.FriendiumLog;

import java.util.List;

/**
 * 小米 推送
 */
public class MiPushUtils {

    // 用户填写自己的appid和appkey
    public static void initPush(Context context) {
        // Registration runs only in the main process, so other app processes that call initPush do
        // not register. The logger below is still installed in every process.
        if (isMainProcess(context)) {
            MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            MiPushClient.enablePush(context);
        }
        // SDK log lines are forwarded to FriendiumLog at debug level with a "MiPushUtils , "
        // prefix; setTag is ignored.
        Logger.setLogger(context, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                FriendiumLog.debug("MiPushUtils , " + content + " , throwable = " + t.getMessage());
            }

            @Override
            public void log(String content) {
                FriendiumLog.debug("MiPushUtils , " + content);
            }
        });
    }

    public static void unregisterPush(Context context) {
        // Shown notifications are cleared before the client unregisters.
        MiPushClient.clearNotification(context);
        MiPushClient.unregisterPush(context);
    }

    /**
     * Scans the running processes for one whose pid matches this process and whose name equals the
     * package name, the default name of an app's main process. For example, a process named
     * package + ":push" fails the name check. If no entry matches, it returns false.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcInfos = activityManager.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears shown notifications without unregistering.
     */
    public static void clearNotification(Context context) {
        MiPushClient.clearNotification(context);
    }
}
