/*
 * Draws a tap-to-focus marker made of four white corner brackets around a point, shrinking from a
 * 100 dp square to an 80 dp one. setFocusPoint stores the centre and restarts a one-second
 * animator whose value, rising from 0 to 100, is written into progress with a redraw on every
 * frame. drawFocusCorners, called from onDraw, turns progress into the bracket size and draws
 * nothing before the first animation or once the value reaches 100, so the marker disappears when
 * the animation ends.
 */
package com.cyvabex.im.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cyvabex.im.util.DisplayUtils;

public class CameraFocusView extends View {

    private static final int INITIAL_SIZE = DisplayUtils.dpToPxDefault(100f);
    private static final int FINAL_SIZE = DisplayUtils.dpToPxDefault(80f);
    private ValueAnimator animator;
    /**
     * Only recomputed while progress is below 30, so between 30 and 100 the marker keeps the last
     * size set there, close to FINAL_SIZE.
     */
    private float currentSize = INITIAL_SIZE;
    private float centerX = 0;
    private float centerY = 0;
    /**
     * A value of -1 means no animation has run yet, so nothing is drawn until setFocusPoint is
     * called.
     */
    private float progress = -1;

    public CameraFocusView(Context context) {
        super(context);
    }

    public CameraFocusView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraFocusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFocusCorners(canvas);
    }

    public void setFocusPoint(float x, float y){
        centerX = x;
        centerY = y;
        startAnimation();
    }

    private void startAnimation(){
        // A running animator is cancelled before being replaced so two animators never write
        // progress at the same time.
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(100);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void drawFocusCorners(final Canvas canvas) {
        // Out-of-range progress draws nothing. Below 30 the size shrinks linearly: at progress 15
        // it is 100 dp - (20 dp / 30) * 15 = 90 dp, and at 30 it reaches 80 dp.
        if(progress < 0 || progress > 100){
            return;
        }else if(progress < 30){
            currentSize = INITIAL_SIZE - (INITIAL_SIZE - FINAL_SIZE)/30f * progress;
        }else if(progress >= 100 || progress < 0){
            return;
        }

        // rect is a currentSize square centred on the focus point; the brackets are drawn just
        // outside its edges.
        RectF rect = new RectF();
        rect.left = centerX - currentSize / 2f;
        rect.right = centerX + currentSize / 2f;
        rect.top = centerY - currentSize / 2f;
        rect.bottom = centerY + currentSize / 2f;
        Paint paint = new Paint();
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // 四个角的长度
        int lineLength = DisplayUtils.dpToPxDefault(18f);
        // 四个角的宽度
        int lineWidth = DisplayUtils.dpToPxDefault(2f);

        // 左下
        RectF topLine1 = new RectF(
                rect.left - lineWidth,
                rect.bottom,
                rect.left + lineLength,
                rect.bottom + lineWidth);

        // Each corner is a horizontal bar and a vertical bar, both lineWidth thick. They meet in
        // the lineWidth square outside the corner, forming an L that wraps the rectangle.
        RectF rightLine1 = new RectF(
                rect.left - lineWidth,
                rect.bottom - lineLength,
                rect.left,
                rect.bottom);

        // 左上
        RectF topLine2 = new RectF(
                rect.left - lineWidth,
                rect.top - lineWidth,
                rect.left + lineLength,
                rect.top);

        RectF rightLine2 = new RectF(
                rect.left - lineWidth,
                rect.top,
                rect.left,
                rect.top + lineLength);

        // 右上
        RectF topLine3 = new RectF(
                rect.right - lineLength,
                rect.top - lineWidth,
                rect.right + lineWidth,
                rect.top);

        RectF rightLine3 = new RectF(
                rect.right,
                rect.top,
                rect.right + lineWidth,
                rect.top + lineLength);

        // 右下
        RectF topLine4 = new RectF(
                rect.right - lineLength,
                rect.bottom,
                rect.right + lineWidth,
                rect.bottom + lineWidth);

        RectF rightLine4 = new RectF(
                rect.right,
                rect.bottom - lineLength,
                rect.right + lineWidth,
                rect.bottom);

        // All eight bars share one paint, which is created anew on every frame.
        canvas.drawRect(topLine1, paint);
        canvas.drawRect(rightLine1, paint);
        canvas.drawRect(topLine2, paint);
        canvas.drawRect(rightLine2, paint);
        canvas.drawRect(topLine3, paint);
        canvas.drawRect(rightLine3, paint);
        canvas.drawRect(topLine4, paint);
        canvas.drawRect(rightLine4, paint);
    }
}
