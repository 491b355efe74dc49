package com.cyvabex.im.base.views.fastscroll.callback;

/**
 * 快速滚动回调
 */
public interface FastScrollCallback {
    // 显示指示器
    void show();

    // 隐藏指示器
    void hide();
}
