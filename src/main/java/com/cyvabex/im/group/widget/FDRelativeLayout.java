/*
 * Gives a RelativeLayout the same size-change forwarding: onSizeChanged lets RelativeLayout handle
 * the change, then passes the new and old width and height to the single listener, if one is set.
 */
package com.cyvabex.im.group.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout version of FDLinearLayout. It has its own OnSizeChangedListener, so listeners of
 * the two classes are not interchangeable.
 */
public class FDRelativeLayout extends RelativeLayout {

    private OnSizeChangedListener sizeChangedListener;

    public FDRelativeLayout(Context context) {
        super(context, null);
    }

    public FDRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FDRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener, or after setOnSizeChangedListener(null), a size change reaches only
        // RelativeLayout.
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public interface OnSizeChangedListener {

        void onSizeChanged(int w, int h, int oldw, int oldh);

    }

}
