/*
 * A FrameLayout that clips its children to a rounded rectangle with 4 dp corners. The clip is
 * applied in dispatchDraw, so it covers the children but not the background, which is drawn before
 * dispatchDraw is reached.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.util.DisplayUtils;

public class FilletFrameLayout extends FrameLayout {

    /**
     * Converted to pixels once when the field is set up, and used for both the x and y radius.
     */
    private int cornerRadius = DisplayUtils.dpToPx(getContext(), 4);
    private View.OnClickListener clickListener;
    public  boolean selected = false;
    public boolean highlighted = false;
    private int unusedCount = 0;


    public FilletFrameLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public FilletFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilletFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setmOnclickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * An empty hook that all three constructors call.
     */
    public void init(){
    }

    @Override
    protected void dispatchDraw(Canvas canvas){

        // The path is rebuilt on every draw from the measured size, so the clip follows resizes.
        // The rounded path is intersected with any clip the canvas already had.
        Path path = new Path();
        // Uses the measured size. For example, a 200×100 px view at density 2 gets 8 px corners.
        RectF r = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        path.addRoundRect(r, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip must be set before super.dispatchDraw so every child draws inside it.
        canvas.clipPath(path);

        super.dispatchDraw(canvas);
    }
}
