/*
 * Runs messages on a dedicated HandlerThread. Subclasses implement handleMessage2, which the inner
 * Handler calls on that thread for each message sent through this object; runnables passed to
 * post2 also run there. The thread starts in the constructor and runs until quitThread.
 */
package com.cyvabex.im.library.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class BackgroundHandler {

    private HandlerThread mThread;
    protected Handler mHandler;

    public BackgroundHandler(String name) {
        this(name, android.os.Process.THREAD_PRIORITY_DEFAULT);
    }

    public BackgroundHandler(String name, int prio) {
        mThread = new HandlerThread(name, prio);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive; without a looper the Handler cannot be built.
        mThread.start();

        mHandler = new MyHandler(mThread.getLooper());
    }

    public Message newMessage() {
        return mHandler.obtainMessage();
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    public void removeAllMessages() {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    public final boolean post2(Runnable r) {
        return mHandler.post(r);
    }

    protected abstract void handleMessage2(Message msg);

    /**
     * Quitting stops the looper; messages sent afterwards are not delivered.
     */
    public void quitThread() {
        mThread.quit();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public HandlerThread getThread() {
        return mThread;
    }

    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleMessage2(msg);
        }
    }
}
