// Replaces the MiLink SDK's com.mi.milink.sdk.base.Global: the application context and the
// ClientAppInfo the app registers.
package com.mi.milink.sdk.base;

import android.content.Context;

import com.mi.milink.sdk.data.ClientAppInfo;

public class Global {
    private static Context context;
    private static ClientAppInfo clientAppInfo;

    public static void init(Context ctx, ClientAppInfo info) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        clientAppInfo = info;
    }

    public static void resetContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static ClientAppInfo getClientAppInfo() {
        return clientAppInfo;
    }

    /** 0: not known here, so NetworkUtils asks the ConnectivityManager. */
    public static int getCurrentNetwork() {
        return 0;
    }
}
