/*
 * Subclasses ProgressBar with pass-through constructors and drawing; setRotate takes an angle but
 * only requests a redraw.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RotateProgressBar extends ProgressBar {
    public RotateProgressBar(Context context) {
        // Passing a null attribute set lets ProgressBar apply its default style.
        super(context, null);
    }

    public RotateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setRotate(float degrees) {
        invalidate();
    }
}
