/*
 * Continuously releases small icon images that float up a random curved path while fading and
 * growing, then removes them. Attaching to a window starts a message loop on handler: each message
 * 1 calls spawnBubble with the size recorded by onSizeChanged and reposts itself after duration
 * milliseconds. Detaching removes pending messages, which ends the loop. spawnBubble adds an
 * ImageView and starts a set of animators, and createFloatAnimator moves the view along a cubic
 * Bézier computed by BezierEvaluator, removing it when the curve finishes. If a message is handled
 * before onSizeChanged, width and height are still 0.
 */
package com.cyvabex.im.meet.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvabex.im.R;

import java.util.ArrayList;
import java.util.List;

public class MeetBubbleLayout extends FrameLayout {

    //材料
    private List<Drawable> drawables = new ArrayList<>();
    //实际宽高
    private int width, height;
    //显示规则
    private int itemWidth = dpToPx(16);
    /**
     * The item sizes call dpToPx during field initialization, which runs after the FrameLayout
     * constructor, so getResources is available here.
     */
    private int itemHeight = dpToPx(16);
    private int maxHeartNum = 8;
    private int minHeartNum = 2;
    /**
     * Used both as the animation length and as the spawn interval, so with 5000 ms each new bubble
     * appears about when the previous one finishes.
     */
    private int duration = 5000;
    /**
     * bottomMargin and sideOffset are raw pixels, not dp.
     */
    private int bottomMargin = 200;
    private int sideOffset = 60;
    private float maxScale = 1.5f;
    private float minScale = 1.0f;
    private int itemSize = 200;

    public MeetBubbleLayout(Context context) {
        super(context);
        // Every constructor installs the single music icon as the default drawable list.
        useMusicIcon();
    }

    public MeetBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        useMusicIcon();
    }

    public MeetBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        useMusicIcon();
    }

    /**
     * Returns this for chaining. spawnBubble only ever reads element 0, so an empty list makes the
     * next spawn throw IndexOutOfBoundsException.
     */
    public MeetBubbleLayout setDrawables(List<Drawable> drawables) {
        this.drawables = drawables;
        return this;
    }

    public MeetBubbleLayout useMusicIcon() {
        List<Drawable> d = new ArrayList<>();
        d.add(getResources().getDrawable(R.drawable.music_icon));
        setDrawables(d);
        return this;
    }

    public void setMaxHeartNum(int maxHeartNum) {
        this.maxHeartNum = maxHeartNum;
    }

    public void setMinHeartNum(int minHeartNum) {
        this.minHeartNum = minHeartNum;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before sending keeps at most one spawn message pending when the view is
        // attached again.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the spawn loop. Bubbles already animating keep running until their own animators
        // end.
        handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                spawnBubble(width, height);
                // The remove-then-send pair keeps exactly one message 1 queued, so the loop spawns
                // one bubble per duration.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, duration);
            }
        }
    };


    private void spawnBubble(int w, int h) {
         // Example: with h = 1000, h becomes 800. The random choice then shifts w by -60 or +60,
         // or lowers h to 740, which moves both the start point and the area the curve covers.
         h -= bottomMargin;
        // Math.random()*3 truncated to int gives 0, 1 or 2 with equal chance.
        int i = (int) (Math.random() * 3);
        switch (i) {
            case 0:
                w -= sideOffset;
                break;
            case 1:
                w += sideOffset;
                break;
            case 2:
                h -= sideOffset;
                break;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        ImageView bubble = new ImageView(getContext());
        bubble.setImageDrawable(drawables.get(0));
        addView(bubble, lp);
        // setX and setY take half the adjusted w and h. The float animator then writes translation
        // on every frame from the curve, which starts at (w/2, h).
        bubble.setX(w/2);
        bubble.setY(h/2);
        ObjectAnimator mAlphaAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1.0F, 0);
        mAlphaAnimator.setDuration(duration);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(bubble, "scaleX", minScale, maxScale);
        scaleX.setDuration(duration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(bubble, "scaleY", minScale, maxScale);
        scaleY.setDuration(duration);
        ValueAnimator floatAnimator = createFloatAnimator(bubble, w, h);
        // All four animators share duration and run together. Over the same 5 s the bubble
        // travels, it fades from 1 to 0 and grows from 1.0x to 1.5x.
        AnimatorSet lastAnimatorSet = new AnimatorSet();
        lastAnimatorSet.play(floatAnimator).with(mAlphaAnimator)
                .with(scaleX)
                .with(scaleY);
        lastAnimatorSet.start();
    }

    private ValueAnimator createFloatAnimator(final ImageView imageView, int w, int h) {
        // The curve runs from the bottom center (w/2, h) to a random x on the top edge (y = 0).
        // The first control point has x in [0.1w, 0.6w) and y in (0.5h, h]. The second has x in
        // [0, w) and y between 0 and h minus the first control y, which keeps it below 0.5h.
        float[] pointStart = {(float)(w/2), (float)h};
        float[] controlPointStart = {(float) (w*0.1) + (float) (w*0.5*Math.random()), (float) (h-h*0.5*Math.random())};
        float[] controlPointEnd = {(float)(w*Math.random()), (float) ((pointStart[1] - controlPointStart[1])*Math.random())};
        float[] pointEnd = {(float)(w*Math.random()), 0f};

        ValueAnimator floatAnimator = ValueAnimator.ofObject(
                new BezierEvaluator(controlPointStart, controlPointEnd), pointStart, pointEnd);

        floatAnimator.setDuration(duration);
        floatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float[] currentPoint = (float[]) valueAnimator.getAnimatedValue();
                // The evaluated point is written as translation, not as absolute position.
                imageView.setTranslationX(currentPoint[0]);
                imageView.setTranslationY(currentPoint[1]);
            }
        });
        floatAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the float animator's end removes the view. It has the same duration as the
                // fade and scale animators, so those have finished by then; the drawable is
                // cleared after removal.
                removeView(imageView);
                imageView.setImageDrawable(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return floatAnimator;
    }

    /**
     * Cubic Bézier evaluator: the start and end points come from the animator, and the two control
     * points are fixed at construction.
     */
    public class BezierEvaluator implements TypeEvaluator<float[]> {
        private float[] controlPoint1 = new float[2];
        private float[] controlPoint2 = new float[2];

        public BezierEvaluator(float[] controlPoint1, float[] controlPoint2) {
            this.controlPoint1 = controlPoint1;
            this.controlPoint2 = controlPoint2;
        }

        /**
         * Cubic Bernstein form. At t = 0.5 the weights are 0.125, 0.375, 0.375 and 0.125, so x
         * coordinates 0, 40, 80 and 100 give 0 + 15 + 30 + 12.5 = 57.5. A new array is returned
         * for each call.
         */
        public float[] interpolate(float t, float[] p0, float[] p3) {
            float[] point = new float[2];

            point[0] = p0[0] * (1 - t) * (1 - t) * (1 - t)
                    + 3 * controlPoint1[0] * t * (1 - t) * (1 - t)
                    + 3 * controlPoint2[0] * (1 - t) * t * t
                    + p3[0] * t * t * t;

            point[1] = p0[1] * (1 - t) * (1 - t) * (1 - t)
                    + 3 * controlPoint1[1] * t * (1 - t) * (1 - t)
                    + 3 * controlPoint2[1] * (1 - t) * t * t
                    + p3[1] * t * t * t;

            return point;
        }

        @Override
        public float[] evaluate(float t, float[] startValue, float[] endValue) {
            return interpolate(t, startValue, endValue);
        }
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest integer; for
        // example, 16 dp at density 1.33 is 21.28 + 0.5, which becomes 21.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
