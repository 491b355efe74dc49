// Stand-in for the Xiaomi MiPush SDK, not served by any registry. There is no Xiaomi push service
// on this host, so registering never brings a register result and no message arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appID, String appKey) {
    }

    public static void enablePush(Context context) {
    }

    public static void clearNotification(Context context) {
    }

    public static void unregisterPush(Context context) {
    }
}
