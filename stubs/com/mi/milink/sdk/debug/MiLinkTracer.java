// Replaces the MiLink SDK's MiLinkTracer (switch for the SDK's logcat output).
package com.mi.milink.sdk.debug;

public class MiLinkTracer {
    private static boolean enabled = true;

    public static void setLogcatTracerEnabled(boolean on) {
        enabled = on;
    }
}
