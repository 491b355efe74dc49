package com.cyvabex.im.sticker.ui.DragList.gridlist.helper;

/**
 * 拖拽控制回调，用于判断视图是否允许拖拽，以及移动视图
 */
public interface DragHandler {
    /**
     * 判断指定项是否允许拖拽
     * @param position 列表视图的项位置
     * @return 当前项在指定位置是否允许拖拽
     */
    boolean canDrag(int position);

    /**
     * 移动列表视图项
     * @param from 移动前的位置
     * @param to 移动后的位置
     */
    void moveItem(int from,int to);
}
