// Stand-in for the Huawei HMSAgent kit (HMS push glue kept in the app's package), not served by any
// registry.
package com.cyvabex.im.notification.offline.huawei.push.callback;

/** Told the result of switching pass-through messages on or off. */
public interface NormalMsgCallback {
    void onResult(int rst);
}
