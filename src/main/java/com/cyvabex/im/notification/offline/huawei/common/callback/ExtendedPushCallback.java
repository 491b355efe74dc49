/*
 * Marker subtype of PushCallback that adds no methods of its own.
 */
package com.cyvabex.im.notification.offline.huawei.common.callback;

public interface ExtendedPushCallback extends PushCallback {

}
