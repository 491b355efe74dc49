package com.cyvabex.im.audio.task;

/**
 * The range of progress values is not fixed by this interface.
 */
public interface TaskListener {

    /**
     * 任务回调
     * @param runnable 任务对象
     */
    void onTaskSubmitted(Runnable runnable);

    /**
     * 任务进度回调
     * @param progress 进度
     */
    void onProgress(int progress);
}
