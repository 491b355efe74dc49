/*
 * Blocks touch handling for the list while `AudioRecordHelper.recording` is true, and otherwise
 * behaves exactly as a `RecyclerView`. Dispatch, intercept and touch handling each check the same
 * shared static flag on every event.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.chat.audio.AudioRecordHelper;

public class MyRecyclerView extends RecyclerView {
    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false here stops the event before the list or its children see it, so a swipe
        // can't scroll the list during a recording.
        if (AudioRecordHelper.recording) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent e) {
        // Declining to intercept means a scroll gesture is never taken over from a child while
        // recording.
        if (AudioRecordHelper.recording) {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent (MotionEvent e) {
        // Returning false reports the event as unhandled, so it goes on to the parent instead.
        if (AudioRecordHelper.recording) {
            return false;
        }
        return super.onTouchEvent(e);
    }
}
