/*
 * Abstract download callback that carries the URL, target path, last progress, an optional
 * listener and a progress bar. DownloadUtils.refreshProgress creates one for each stored download,
 * sets its progress and registers it with FileDownloader by URL.
 */
package com.cyvabex.im.library.download;

import com.cyvabex.im.chat.views.RoundProgressBar;

import java.lang.ref.WeakReference;

public abstract class DownloadTask {
    public String url;
    public String filePath;
    public int progress;
    public WeakReference<RoundProgressBar> progressBar;
    private DownloadListener2 listener;

    public boolean cancelled;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Held weakly so the task does not keep the view alive; get() can return null once the view is
     * collected.
     */
    public void setProgressBar(RoundProgressBar progressBar) {
        this.progressBar = new WeakReference<>(progressBar);
    }

    public abstract void onStart();

    public abstract void onProgress(final long total, final long current);

    public abstract void onComplete(String filePath);

    public abstract void onFinish();

    public DownloadListener2 getListener() {
        return listener;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

}
