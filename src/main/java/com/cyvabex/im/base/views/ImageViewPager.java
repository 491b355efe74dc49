/*
 * A ViewPager that copies every touch event it sees to an optional listener and can be set to
 * claim all touches from its children. The listener runs in both onInterceptTouchEvent and
 * onTouchEvent, so one event can reach it twice, and its return value is ignored.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.cyvabex.im.library.log.FriendiumLog;

public class ImageViewPager extends ViewPager {

    private OnTouchListener touchListener;
    private boolean allowSwipe = true;
    private boolean interceptEnabled = false;

    public ImageViewPager(Context context) {
        super(context);
    }
    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(OnTouchListener lis){
        // Null is ignored, so once a listener is set it cannot be cleared through this method.
        if (lis != null){
            touchListener = lis;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        FriendiumLog.verbose("[ImageViewPager] [requestDisallowInterceptTouchEvent] disallowIntercept:" + disallowIntercept);
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            touchListener.onTouch(this, ev);
        }
        // When enabled, every event is intercepted and child views stop receiving touches.
        if (interceptEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        this.interceptEnabled = intercept;
    }
}
