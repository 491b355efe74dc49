/*
 * Implements LocationProvider by managing only a timeout task on a Handler. start stores the
 * callback and re-posts timeoutTask to run after timeout milliseconds, and stop cancels it.
 * handler and timeoutTask are not assigned in this class, so they must be set before start or stop
 * runs.
 */
package com.cyvabex.im.location.utils;

import android.os.Handler;

/**
 * 百度定位接口
 */

public class BaiduLocationProvider implements LocationProvider {

    protected Handler handler;
    protected Runnable timeoutTask;
    protected int timeout;

    private LocationCallback callback;

    @Override
    public void stop() {
        clearPending();
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Empty hook, called first by both start and stop.
     */
    protected void clearPending() {

    }

    @Override
    public void start(LocationCallback callback, boolean retry) {
        this.callback = callback;
        clearPending();
        // Removing before posting means a repeated start leaves only one pending timeout.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String getName() {
        return "Baidu location helper";
    }
}
