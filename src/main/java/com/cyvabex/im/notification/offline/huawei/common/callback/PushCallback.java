package com.cyvabex.im.notification.offline.huawei.common.callback;

/**
 * This interface has a single method, and callers receive only an integer result code.
 */
public interface PushCallback {

    /**
     * @param code the reported result code
     */
    void onResult(int code);
}
