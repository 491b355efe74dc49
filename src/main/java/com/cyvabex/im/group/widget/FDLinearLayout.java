/*
 * Forwards each size change of the layout to one optional listener after LinearLayout has handled
 * it, passing the new and previous width and height in pixels.
 */
package com.cyvabex.im.group.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes to a listener.
 */

public class FDLinearLayout extends LinearLayout {

    public interface OnSizeChangedListener {

        void onSizeChanged(int w, int h, int oldW, int oldH);

    }

    private OnSizeChangedListener sizeChangedListener;

    public FDLinearLayout(Context context) {
        super(context, null);
    }

    public FDLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public FDLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes 0 as the default style resource, so styling comes only from attrs and
        // defStyleAttr.
        super(context, attrs, defStyleAttr, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Super runs first, so the view already holds its new size when the listener is called.
        super.onSizeChanged(w, h, oldW, oldH);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldW, oldH);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

}
