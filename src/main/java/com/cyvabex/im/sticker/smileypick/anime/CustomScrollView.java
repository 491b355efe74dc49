/*
 * Wraps FScrollView's intercept and touch handling in try/catch blocks.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cyvabex.im.base.views.FScrollView;
import com.cyvabex.im.library.log.FriendiumLog;

/**
 * ScrollView that logs and swallows IllegalArgumentException thrown during touch handling.
 */
public class CustomScrollView extends FScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On the caught exception it returns false, so this view does not intercept the event and its
     * children keep receiving it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            FriendiumLog.logThrowable(ignored);
            return false;
        }
    }

    /**
     * Returning false on the caught exception reports the event as not consumed by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {
            FriendiumLog.logThrowable(ignored);
            return false;
        }
    }
}
