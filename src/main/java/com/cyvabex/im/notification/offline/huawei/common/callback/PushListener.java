package com.cyvabex.im.notification.offline.huawei.common.callback;

/**
 * This interface has a single method, so it can be implemented with a lambda.
 */
public interface PushListener {

    /**
     * @param status the reported status code
     */
    void onStatus(int status);
}
