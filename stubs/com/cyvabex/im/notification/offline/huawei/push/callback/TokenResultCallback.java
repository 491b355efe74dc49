// Stand-in for the Huawei HMSAgent kit (HMS push glue kept in the app's package), not served by any
// registry.
package com.cyvabex.im.notification.offline.huawei.push.callback;

/** Told the result of deleting a push token. */
public interface TokenResultCallback {
    void onResult(int rst);
}
