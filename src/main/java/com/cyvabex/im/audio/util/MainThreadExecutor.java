/*
 * Singleton that forwards runnables to a Handler bound to the main looper, so posted work runs on
 * the UI thread, while null runnables are dropped without posting.
 */
package com.cyvabex.im.audio.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程执行器
 */
public class MainThreadExecutor {

    private static MainThreadExecutor instance = new MainThreadExecutor();

    private Handler mainHandler;

    public static MainThreadExecutor getInstance() {
        return instance;
    }

    private MainThreadExecutor() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void post(Runnable runnable) {
        if (runnable != null) {
            mainHandler.post(runnable);
        }
    }
}
