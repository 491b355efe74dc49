/*
 * Grid view that reports an estimated vertical scroll offset to a GridScrollListener and can block
 * drag scrolling while still passing touches to an optional OnTouchListener. onScrollChanged
 * replaces the framework's offset with getNowY's row-based estimate. When scrolling is disabled,
 * dispatchTouchEvent swallows ACTION_MOVE; onTouchEvent forwards every event it receives before
 * default handling.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class FGridView extends GridView {

    private GridScrollListener scrollListener;

    private OnTouchListener touchListener;

    private boolean scrollEnabled = true;

    public FGridView(Context context) {
        super(context);
    }

    public FGridView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public FGridView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int nowY, int oldl, int oldt){
        super.onScrollChanged(l, nowY, oldl, oldt);
        if(scrollListener != null){
            // The second argument is getNowY's estimate rather than nowY; the other three values
            // pass through unchanged.
            scrollListener.onScrolled(l, getNowY(), oldl,oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(touchListener != null){
            // The listener's return value is ignored, so the grid's own touch handling runs after
            // it.
            touchListener.onTouch(this, event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(scrollEnabled == false){
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                if(touchListener != null){
                    // The listener is called here because a move consumed at this point never
                    // reaches onTouchEvent.
                    touchListener.onTouch(this, event);
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void setScrollListener(GridScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Estimates pixels scrolled from the first visible row's index times the first child's height,
     * plus how far that child sits above the top. With 3 columns, first visible position 7, child
     * height 100 and top -30, the result is 30 + (7/3)*100 = 230. With no children it returns 0.
     */
    private int getNowY() {
        View c = getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition / getNumColumns() * c.getHeight();
    }

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setScrollEnable(boolean enable) {
        scrollEnabled = enable;
    }

    public interface GridScrollListener {
        void onScrolled(int l, int onewY, int oldl, int oldt);
    }

}
