package com.cyvabex.im.sticker.ui.DragList.gridlist.callback;

import android.view.View;

/**
 * 拖拽回调
 */
public interface DragCallback {
    /**
     * 拖拽开始
     * @param view 拖拽的视图
     * @param position 拖拽项当前位置
     */
    void onDragStart(View view,int position);

    /**
     * 拖拽结束
     * @param view 拖拽的视图
     * @param position 拖拽项移动结束的位置
     */
    void onDragEnd(View view,int position);
}
