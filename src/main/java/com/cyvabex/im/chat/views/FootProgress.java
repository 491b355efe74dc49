/*
 * A FrameLayout holding an inflated progress bar that appears and disappears with a 250 ms scale
 * animation. show makes the container visible and grows the bar from scale 0 to 1. hide shrinks it
 * from 1 to 0 and then sets it GONE. Both share one animator field and cancel any running
 * animation before starting another, so the latest call wins. isShowing reads the bar's
 * visibility, not the container's.
 */
package com.cyvabex.im.chat.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.R;

public class FootProgress extends FrameLayout {

    private ValueAnimator animator;
    private ProgressBar progressBar;

    public FootProgress(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public FootProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FootProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with attachToRoot false so it can be added with explicit params: -1
        // (MATCH_PARENT) on both axes, centered.
        View progressView = LayoutInflater.from(context).inflate(R.layout.foot_progress_layout, this, false);

        progressBar = progressView.findViewById(R.id.progress);

        LayoutParams lp = new LayoutParams(-1, -1);
        lp.gravity = Gravity.CENTER;
        addView(progressView, lp);
    }

    public void show() {
        // Only show changes the container's visibility; hide affects only the bar.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        progressBar.setVisibility(VISIBLE);
        // animateShow(true) sets the scale back to 0 right away, so the visible start is 0, not
        // these values.
        progressBar.setScaleX(1.0f);
        progressBar.setScaleY(1.0f);

        animateShow(true);
    }

    public void hide() {
        // The bar is made visible at full size first so the shrink always starts from a fully
        // shown bar, even if it was GONE. isShowing stays true until the value reaches 0.
        progressBar.setVisibility(VISIBLE);
        progressBar.setTranslationY(0.0f);
        progressBar.setScaleX(1.0f);
        progressBar.setScaleY(1.0f);

        animateHide();

    }

    public boolean isShowing() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    private void cancelAnimator() {
        // Only a running animator is cancelled. A cancelled animation leaves the bar at its
        // partial scale, and the next animation sets its own starting scale.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    private void animateShow(final boolean scaleFromZero) {
        cancelAnimator();

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);

        // show, the only caller, passes true. The false branch would also hide the bar on the last
        // frame.
        if (scaleFromZero) {
            progressBar.setScaleX(0);
            progressBar.setScaleY(0);
            progressBar.setTranslationY(0);
        } else {
            progressBar.setTranslationY(0);
        }

        animator.setDuration(250);
        // The show animation starts slowly and speeds up; the hide animation uses the default
        // interpolator.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressBar == null) {
                    cancelAnimator();
                } else {
                    float value = (float) animation.getAnimatedValue();
                    // The last frame reports exactly the end value 1.0, so this exact comparison
                    // can match.
                    if (!scaleFromZero && value == 1.0f) {
                        if (progressBar != null) {
                            progressBar.setVisibility(GONE);
                        }
                    }
                    if (progressBar != null) {
                        progressBar.setScaleX((float) animation.getAnimatedValue());
                        progressBar.setScaleY((float) animation.getAnimatedValue());
                    }
                }
            }
        });
        animator.start();
    }

    private void animateHide() {
        cancelAnimator();

        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (progressBar == null) {
                    cancelAnimator();
                } else {

                    float value = (float) animation.getAnimatedValue();
                    progressBar.setScaleX(value);
                    progressBar.setScaleY(value);
                    // The final frame gives exactly 0.0, so the bar becomes GONE when the shrink
                    // finishes. If the animation is cancelled first, the bar stays VISIBLE at its
                    // partial scale.
                    if (value == 0.0f) {
                        if (progressBar != null) {
                            progressBar.setVisibility(GONE);
                        }
                    }
                }
            }
        });

        animator.start();
    }
}
