/*
 * Public mutable holder of a download outcome: a result code, retry and attempt counts, and any
 * exception raised.
 */
package com.cyvabex.im.library.download;

public class DownloadResult {
    public int code;
    public int retries;
    public int attempts;
    public Exception error;

    public DownloadResult() {
    }

    public DownloadResult(int code, int retries, int attempts, Exception error) {
        this.code = code;
        this.retries = retries;
        this.attempts = attempts;
        this.error = error;
    }
}
