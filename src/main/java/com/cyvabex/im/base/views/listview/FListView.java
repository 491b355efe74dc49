/*
 * A ListView that reports an estimated vertical scroll offset in pixels. Each onScrollChanged
 * callback computes the offset from the first visible child and hands it to the registered
 * ScrollListener, if one is set.
 */
package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 自带滑动距离监听的ListView
 */
public class FListView extends ListView {

    public FListView(final Context context) {
        super(context);
    }

    public FListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FListView(final Context context, final AttributeSet attrs,
                     final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 滚动监听
     */

    ScrollListener scrollListener;

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl,
                                   final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The framework scroll arguments are ignored; the offset is recomputed from the child
            // layout instead.
            scrollListener.onScrolled(getNowY());
        }
    }

    public void setScrollListener(final ScrollListener l) {
        this.scrollListener = l;
    }

    /**
     * 获取当前应该移动的距离
     *
     * @return 返回当前应该移动的距离
     */
    private int getNowY() {
        final View c = getChildAt(0);
        // With no children, such as an empty adapter, the offset is reported as 0.
        if (c == null) {
            return 0;
        }
        final int firstVisiblePosition = getFirstVisiblePosition();
        // Assumes every row has the first child's height. With first visible position 3, row
        // height 100 and child top -40, the result is 40 + 300 = 340.
        return -c.getTop() + firstVisiblePosition * c.getHeight();
    }

    public static interface ScrollListener {
        public abstract void onScrolled(int dy);
    }
}
