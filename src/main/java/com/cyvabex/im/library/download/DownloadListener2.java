/*
 * Callbacks for one download: start, integer progress, the finished file's path, and finish.
 */
package com.cyvabex.im.library.download;

public interface DownloadListener2 {
    void onStart();

    void onProgress(int progress);

    void onComplete(String filePath);

    void onFinish();
}
