// Stand-in for the Huawei HMSAgent kit (HMS push glue kept in the app's package), not served by any
// registry.
package com.cyvabex.im.notification.offline.huawei.push.callback;

/** Told the result of asking for a push token (the token itself arrives at PushReceiver.onToken). */
public interface TokenCallback {
    void onResult(int rst);
}
