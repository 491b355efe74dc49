/*
 * showHeart adds a fresh ImageView on each call and places it at the anchor, or at the bottom
 * centre when there is none. It animates the heart together over two seconds: it rises by 60% of
 * this view's height, drifts sideways by a random amount and fades out. An end listener removes
 * the heart, so only hearts in flight stay as children. hideAfterDelay waits the same two seconds,
 * then clears what is left and hides.
 */
package com.torlenex.floatheart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * Floats a drawable up from an anchor view, drifting sideways and fading out; each heart is
 * removed when its animation ends.
 */
public class FloatHeartView extends RelativeLayout {
    private static final long DURATION = 2000L;
    private final Random random = new Random();

    public FloatHeartView(Context context) {
        super(context);
    }

    public FloatHeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showHeart(ImageView anchor, int resId) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(resId);
        int size = FloatHeartView1.dp2px(getContext(), 30);
        addView(heart, new LayoutParams(size, size));
        float startX = anchor != null ? anchor.getX() : getWidth() / 2f;
        // Without an anchor, the heart starts at the bottom edge, raised by its own size so it is
        // fully visible.
        float startY = anchor != null ? anchor.getY() : getHeight() - size;
        heart.setX(startX);
        heart.setY(startY);
        // The random factor lies in [-0.5, 0.5), so with 120 dp the drift reaches up to 60 dp
        // either side.
        float drift = (random.nextFloat() - 0.5f) * FloatHeartView1.dp2px(getContext(), 120);
        AnimatorSet set = new AnimatorSet();
        // The child's layout position is 0,0, so translation values equal the x and y set above
        // and the animators start where the heart was placed.
        set.playTogether(
                ObjectAnimator.ofFloat(heart, View.TRANSLATION_Y, startY, startY - getHeight() * 0.6f),
                ObjectAnimator.ofFloat(heart, View.TRANSLATION_X, startX, startX + drift),
                ObjectAnimator.ofFloat(heart, View.ALPHA, 1f, 0f));
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        set.start();
    }

    /**
     * Lets the hearts in flight finish, then hides this view and targetView.
     */
    public void hideAfterDelay(final View targetView) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hearts started less than two seconds earlier are still flying and are cut off
                // here.
                removeAllViews();
                setVisibility(GONE);
                if (targetView != null) {
                    targetView.setVisibility(GONE);
                }
            }
        }, DURATION);
    }
}
