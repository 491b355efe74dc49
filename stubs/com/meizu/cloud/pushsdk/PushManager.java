// Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk), not served by any registry. There is
// no Meizu push service on this host, so registering brings no push id.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {

    public static void register(Context context, String appId, String appKey) {
    }

    /** The push id of this app, or null while none was issued. */
    public static String getPushId(Context context) {
        return null;
    }

    public static void clearNotification(Context context) {
    }

    public static void unRegister(Context context, String appId, String appKey) {
    }
}
