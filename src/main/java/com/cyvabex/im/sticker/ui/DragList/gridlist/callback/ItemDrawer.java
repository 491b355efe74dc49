package com.cyvabex.im.sticker.ui.DragList.gridlist.callback;

import android.graphics.Canvas;

/**
 * 绘制列表项额外的装饰
 */
public interface ItemDrawer {
    /**
     * 绘制装饰
     * @param c 画布
     * @param position 当前视图项的位置
     * @param offset 显示偏移量
     */
    void drawDecoration(Canvas c, int position, int offset);
}
