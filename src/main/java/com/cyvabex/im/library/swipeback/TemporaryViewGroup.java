/*
 * Hosts another activity's content view during a swipe-back. attachView adopts the view with a
 * vertical correction and a shift to the left. drawChild paints only the strip left uncovered by
 * the sliding content, plus a 50 px edge shadow. detachView hands the view back with the
 * correction undone. Once distanceX reaches the screen width, dispatchDraw paints the view by
 * reference instead.
 */
package com.cyvabex.im.library.swipeback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class TemporaryViewGroup extends FrameLayout {
    /**
     * A WeakReference, so this group alone never keeps the drawn view reachable.
     */
    private WeakReference<View> anchorRef;
    private float distanceX;
    /**
     * offsetY is kept from attachView to detachView so that detachView can undo the same margin
     * change.
     */
    private int offsetY;
    private final int screenWidth;
    private final Drawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Color.TRANSPARENT, 0x17000000, 0x43000000});

    public TemporaryViewGroup(Context context) {
        super(context);
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public void attachView(ViewGroup currentContent, ViewGroup previousContent, View previousView) {
        anchorRef = new WeakReference<>(previousView);
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int previousContentHeight = previousContent.getMeasuredHeight();
        int currentContentHeight = currentContent.getMeasuredHeight();
        // Full-screen here means the measured height equals the display height, and offsetY makes
        // up the gap when only one side is full-screen. On a 2340 px screen, with the current
        // content at 2340 and the previous at 2260, offsetY is 80 and the view moves down 80 px.
        boolean isCurrentContentFullScreen = currentContentHeight == screenHeight;
        boolean isPreviousContentFullScreen = previousContentHeight == screenHeight;
        if (isCurrentContentFullScreen) {
            offsetY = isPreviousContentFullScreen ? 0 : screenHeight - previousContentHeight;
        } else {
            offsetY = isPreviousContentFullScreen ? -(screenHeight - currentContentHeight) : 0;
        }

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) previousView.getLayoutParams();
        params.topMargin += offsetY;
        addView(previousView, 0, params);
        // Starts a third of the width to the left, which matches SwipeHelper.updateOffset at zero
        // offset.
        previousView.setTranslationX((float) -screenWidth / 3);
    }

    public void detachView(ViewGroup previousContent, View previousView) {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) previousView.getLayoutParams();
        params.topMargin -= offsetY;
        removeView(previousView);
        if (previousContent != null) {
            previousContent.addView(previousView, params);
        }
    }

    public void setDistanceX(float distanceX) {
        this.distanceX = distanceX;
        // redraw
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // With distanceX at 300, the view is clipped to x 0 to 300 and the shadow fills 250 to
        // 300, ending where the sliding content begins.
        if (distanceX < screenWidth && anchorRef != null && anchorRef.get() == child) {
            int count = canvas.save();
            canvas.clipRect(0, 0, distanceX, getMeasuredHeight());
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.translate(distanceX - 50, 0);
            shadow.setBounds(0, 0, 50, getMeasuredHeight());
            shadow.draw(canvas);
            canvas.restoreToCount(count);
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // At full width, the view is drawn through the reference, which still works after
        // detachView has removed it. It is shifted by offsetY as it was while attached.
        if (distanceX >= screenWidth && anchorRef != null && anchorRef.get() != null) {
            int count = canvas.save();
            canvas.translate(0, offsetY);
            anchorRef.get().draw(canvas);
            canvas.restoreToCount(count);
        }
    }
}
