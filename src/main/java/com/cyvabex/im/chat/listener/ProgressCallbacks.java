package com.cyvabex.im.chat.listener;

/**
 * 进度数据、事件监听
 */
public interface ProgressCallbacks {

    /**
     * 聊天模块进度监听
     */
    public interface ProgressListener {

        /**
         * 数据进度改变
         */
        void onProgressChanged(boolean add, int state, long totalCount, int leasedTime);
    }
}
