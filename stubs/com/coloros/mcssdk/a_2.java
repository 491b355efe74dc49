// Stand-in for the OPPO push SDK (com.coloros.mcssdk, under the shrunk names its callers write),
// not served by any registry: the push manager. There is no OPPO push service on this host, so
// a(Context) answers false and the callers register nothing.
package com.coloros.mcssdk;

import android.content.Context;

import com.coloros.mcssdk.d.b;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private b callback;

    /** Whether this device has the push service. */
    public static boolean a(Context context) {
        return false;
    }

    /** The one instance. */
    public static a_2 c() {
        return INSTANCE;
    }

    /** Registers the app; the callback would get the result from the push service. */
    public void a(Context context, String appKey, String appSecret, b callback) {
        this.callback = callback;
    }

    /** Unregisters the app. */
    public void e() {
        callback = null;
    }
}
