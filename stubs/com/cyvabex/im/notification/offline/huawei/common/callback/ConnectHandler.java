// Stand-in for the Huawei HMSAgent kit (HMS push glue kept in the app's package), not served by any
// registry.
package com.cyvabex.im.notification.offline.huawei.common.callback;

/** Told the result of connecting to HMS. */
public interface ConnectHandler {
    void onConnect(int rst);
}
