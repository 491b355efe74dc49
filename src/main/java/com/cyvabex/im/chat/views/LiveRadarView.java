/*
 * Fades the view's alpha between 1 and 0.3 in an endless back-and-forth loop to make a pulse; the
 * animator is created on the first start and reused after that.
 */
package com.cyvabex.im.chat.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The pulsing badge of a conversation row whose group is live.
 */
public class LiveRadarView extends AppCompatImageView {

    private ObjectAnimator animator;

    public LiveRadarView(Context context) {
        super(context);
    }

    public LiveRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        if (animator == null) {
            // Each half-cycle takes 800 ms, so one full pulse, fading out and back, lasts 1.6 s.
            animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.3f);
            animator.setDuration(800);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
        // Cancelling leaves alpha wherever the fade stopped, so it is reset to fully opaque.
        setAlpha(1f);
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animation once the view leaves the window.
        stop();
        super.onDetachedFromWindow();
    }
}
