/*
 * A semi-transparent white wave is drawn across the vertical middle of the view and filled down to
 * its bottom edge. startWave runs an endless linear animator whose value, 0 to 1 every two
 * seconds, becomes offset and redraws the view. onDraw shifts the wave by offset times the view
 * width, so one cycle moves it exactly one wavelength and the loop looks seamless. stopWave
 * cancels the animator and leaves offset where it was.
 */
package com.cyvabex.im.meet.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A filled wave along the bottom of the view, drawn from quadratic Bezier halves one view-width
 * long, that flows sideways while running (startWave) and stands still after stopWave.
 */
public class WaveViewByBezier extends View {

    private static final long WAVE_DURATION = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    private float offset;

    public WaveViewByBezier(Context context) {
        this(context, null);
    }

    public WaveViewByBezier(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveViewByBezier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        // Alpha 77 of 255 makes the fill white at about 30% opacity.
        paint.setColor(Color.argb(77, 255, 255, 255));
    }

    public void startWave() {
        // Repeated calls while running do nothing, so animators never stack.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(WAVE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopWave() {
        if (animator != null) {
            animator.cancel();
            // Nulling the animator lets a later startWave build a new one.
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops invalidating a view that is no longer on screen.
        stopWave();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // For example, with height 100 the wave centres on y 50 with control points at 25 and 75;
        // a quadratic Bezier reaches only halfway toward its control point, so the crests actually
        // sit at y 37.5 and the troughs at 62.5.
        float amplitude = height / 4f;
        float baseY = height / 2f;
        float half = width / 2f;
        path.reset();
        // one wavelength = the view's width; start one wavelength to the left and shift by offset
        float x = -width + offset * width;
        path.moveTo(x, baseY);
        // For example, with width 400 and offset 0.5, x starts at -200; whole wavelengths are
        // drawn from -200 to 200 and from 200 to 600, then the loop stops, so the path always
        // reaches at least the right edge.
        while (x < width) {
            path.quadTo(x + half / 2, baseY - amplitude, x + half, baseY);
            path.quadTo(x + half * 1.5f, baseY + amplitude, x + width, baseY);
            x += width;
        }
        // The path goes down to the bottom corners and closes, so everything under the wave is
        // filled.
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
