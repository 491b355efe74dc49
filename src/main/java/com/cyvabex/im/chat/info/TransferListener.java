package com.cyvabex.im.chat.info;

/**
 * Told of a transfer's progress; onFinished comes with the local path once the message is sent.
 */
public interface TransferListener {
    void onStart();
    // 传输过程
    void onProgress(long uploaded, long total, float rate);
    // 传输出错
    default void onError(String msg) {
    }
    // 传输完成
    void onFinished(String path);
}
