package com.cyvabex.im.sticker.ui.DragList.gridlist.helper;

import android.content.Context;

/**
 * 滚动回调
 */
public interface ScrollHost {
    /**
     * 滚动位置改变
     * @param lastX 滚动前的X坐标
     * @param lastY  滚动前的Y坐标
     * @param currX 滚动到的X坐标
     * @param currY 滚动到的Y坐标
     */
    void onScrollChanged(int lastX,int lastY,int currX,int currY);

    /**
     * 滚动完成
     */
    void onScrollFinished();

    /**
     * 获取上下文
     * @return 上下文
     */
    Context getContext();

    /**
     * 提交任务到消息队列
     * @param runnable 任务
     * @return 是否成功
     */
    boolean post(Runnable runnable);

    /**
     * 删除消息队列中的任务
     * @param action 任务
     * @return 是否成功
     */
    boolean removeCallbacks(Runnable action);
}
