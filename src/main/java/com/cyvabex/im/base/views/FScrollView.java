/*
 * Scroll view that reports its vertical offset to a ScrollListener and can refuse drag scrolling.
 * When scrolling is disabled, dispatchTouchEvent consumes ACTION_MOVE before the view sees it.
 * Down, up and other events still pass through, so taps on children keep working.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class FScrollView extends ScrollView {

    private ScrollListener scrollListener;

    private boolean scrollEnabled = true;

    public FScrollView(Context context) {
        super(context);
        initView(context);
    }

    public FScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the new vertical offset is forwarded; the horizontal and previous values are
            // dropped.
            scrollListener.onScrolled(t);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(scrollEnabled == false){
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                // Returning true marks the move as handled, so it never reaches the scroll
                // handling or the children.
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    public interface ScrollListener {
        void onScrolled(int scrollY);
    }

    // 滚动状态启用/禁用
    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    private void initView(Context context) {

    }
}
