/*
 * Serves as the abstract base for a transfer job. It holds the message, file path, helper objects,
 * pause and cancel flags, an integer progress and an optional TransferListener. Subclasses supply
 * start, onProgress, onComplete, pause and cancel.
 */
package com.cyvabex.im.chat.info;

import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.views.RoundProgressBar;

import java.lang.ref.WeakReference;

// 传输任务
public abstract class TransferTask {

    public ChatMessage message;

    public String filePath;

    public ResourceMsg extraHelper;

    public VideoMsg loader;

    public boolean paused = false;
    public boolean cancelled = false;

    public int progress;

    /**
     * The weak reference keeps a task from stopping the progress bar view from being
     * garbage-collected, so code that calls get() must handle null.
     */
    public WeakReference<RoundProgressBar> progressBar;

    private TransferListener listener;

    /**
     * This only stores the value; it does not touch the progress bar or the listener.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setProgressBar(RoundProgressBar progressBar) {
        this.progressBar = new WeakReference<>(progressBar);
    }

    public TransferListener getListener() {
        return listener;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public void setExtraHelper(ResourceMsg extraHelper) {
        this.extraHelper = extraHelper;
    }

    public void setLoader(VideoMsg loader) {
        this.loader = loader;
    }

    // 开始下载/上传
    public abstract void start();
    // 进度
    public abstract void onProgress(long current, long total, float speed);
    // 完成
    public abstract void onComplete(String path, String url);

    // 暂停
    public abstract void pause();
    // 取消
    public abstract void cancel();
}
