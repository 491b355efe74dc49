// Replaces the MiLink SDK's MiLinkLog: hands log lines on to android.util.Log.
package com.mi.milink.sdk.debug;

import android.util.Log;

public class MiLinkLog {
    private static int traceLevel;

    public static void setLogcatTraceLevel(int level) {
        traceLevel = level;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
