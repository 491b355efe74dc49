/*
 * Two connectivity checks that read the ConnectivityManager of the AppEnv application context.
 * isNetworkAvailable honours the same AppEnv.getCallVibrate override as HostResolver.isOnline.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvabex.im.main.app.AppEnv;

public class NetworkStateUtil {

    public static boolean isNetworkAvailable() {
        int callVibrate = AppEnv.getCallVibrate();
        // 0 means query the system; 1 forces true, and any other value gives false.
        if (callVibrate == 0) {
            Context appContext = AppEnv.getAppContext();
            ConnectivityManager connMgr = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                return false;
            } else {
                NetworkInfo info = connMgr.getActiveNetworkInfo();
                return info != null && info.isAvailable();
            }
        } else return callVibrate == 1;
    }

    /**
     * 提供WiFi网络是否可用的判断
     */
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = null;
        Context appContext = AppEnv.getAppContext();
        // The service is looked up on the AppEnv application context, not on the argument.
        connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Stricter than HostResolver.isWifiConnected: the active network must be available,
            // connected and of Wi-Fi type.
            if (activeNetInfo != null && activeNetInfo.isAvailable()
                && activeNetInfo.isConnected()
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }
}
