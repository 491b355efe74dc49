package com.cyvabex.im.chat.info;

/**
 * There is no completion callback here; TransferTask declares onComplete separately.
 */
public interface TransferListener {
    void onStart();
    // 传输过程
    void onProgress(long uploaded, long total, float rate);
    // 传输出错
    void onError(String msg);
}
