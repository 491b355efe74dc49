/*
 * Shows expanding, fading rings centered in the layout, each with a small dot that travels around
 * its edge. startRipple builds rippleCount ring views and two animators but starts neither; resume
 * starts them. A stop is either requested directly with stopDelayed, or prepared by findLeadIndex,
 * which marks the least expanded ring so that its next loop restart calls stopDelayed(1000). The
 * shared active flag links these paths: while it is false, rings hide as they restart, and a
 * pending delayed stop cancels the scale-and-fade set and resets every ring. The listener is told
 * when that set starts and ends.
 */
package com.cyvabex.im.meet.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Random;

public class RippleView extends RelativeLayout {

    private Paint ringPaint;
    private Paint dotPaint;
    /**
     * Field initializers run after the RelativeLayout constructor, so getResources is usable here.
     * The ring and dot paints share this colour.
     */
    private int ringColor = getResources().getColor(R.color.white);
    private float borderWidth = 5f;
    /**
     * Side length of each square ring view; the ring and dot sizes in RippleRing.onDraw are
     * derived from it.
     */
    private float rippleSize = DisplayUtils.dpToPxDefault(122f);
    /**
     * True between resume and a stop request. Read by the repeat listener and by the delayed stop
     * runnable.
     */
    private boolean active = false;
    private AnimatorSet animatorSet;
    private ArrayList<RippleRing> ripples = new ArrayList<RippleRing>();
    private int duration = 4500;
    /**
     * Start offset between rings, set in initPaints: 4500 / 3 = 1500 ms, so the rings start at 0,
     * 1500 and 3000 ms and stay evenly spaced.
     */
    private int delayPerRing;
    private int rippleCount = 3;
    /**
     * Zero means not set, and getMaxScale then reports 2.8.
     */
    private float maxScale;
    /**
     * Tag of the ring whose restart triggers the stop; -1 matches no ring until findLeadIndex
     * runs.
     */
    private int leadIndex = -1;
    /**
     * Static, so all instances share one generator for ring angles.
     */
    private static Random random = new Random();
    private AnimationProgressListener listener;
    private ValueAnimator rotateAnimator;

    public interface AnimationProgressListener {
        public void onStart();
        public void onEnd();
    }
    public RippleView(final Context context) {
        super(context);
        initPaints();
    }

    public RippleView(final Context context,
                      final AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RippleView(final Context context,
                      final AttributeSet attrs,
                      final int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public float getMaxScale() {
        // Examples: a stored 0 returns 2.8, and a stored 2.0 returns 2.0.
        return maxScale == 0 ? 2.8f : maxScale;
    }

    public void setMaxScale(float maxScale) {
        // Caps the value at 2.8, so 3.5 becomes 2.8. Values at or below 2.8, including 0 and
        // negatives, are stored as given.
        this.maxScale = maxScale > 2.8f ? 2.8f : maxScale;
    }

    private void initPaints() {
        // delayPerRing is computed once here, so changing duration or rippleCount later does not
        // update it.
        delayPerRing = duration / rippleCount;
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(2);
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(ringColor);
    }

    public void startRipple(float maxScale) {
        setMaxScale(maxScale);
        LayoutParams rippleParams = new LayoutParams((int) rippleSize, (int) rippleSize);
        // -1 is RelativeLayout.TRUE, which enables the centering rule.
        rippleParams.addRule(CENTER_IN_PARENT, -1);

        // Each call builds a new set and a new rotation animator, and adds rippleCount more rings
        // to both the layout and ripples. Nothing starts until resume.
        animatorSet = new AnimatorSet();
        // AnimatorSet.setDuration and setInterpolator apply to every child, so each ring's loop
        // lasts 4500 ms at constant speed.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new LinearInterpolator());
        ArrayList<Animator> animatorList = new ArrayList<>();
        for (int i = 0; i < rippleCount; i++) {
            RippleRing ripple = new RippleRing(getContext(), i);
            addView(ripple, rippleParams);
            ripples.add(ripple);
            final RippleRing ring = ripple;
            // The tag carries the ring's index so the repeat listener can compare it with
            // leadIndex.
            ripple.setTag(i);
            ring.setVisibility(View.INVISIBLE);

            ObjectAnimator scaleXAnimator =
                    ObjectAnimator.ofFloat(ripple, "ScaleX", 1.0f, getMaxScale());
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(delayPerRing * i);
            animatorList.add(scaleXAnimator);

            ObjectAnimator scaleYAnimator =
                    ObjectAnimator.ofFloat(ripple, "ScaleY", 1.0f, getMaxScale());
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(delayPerRing * i);
            animatorList.add(scaleYAnimator);

            ObjectAnimator alphaAnimator =
                    ObjectAnimator.ofFloat(ripple, "Alpha", 1.4f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(delayPerRing * i);
            animatorList.add(alphaAnimator);
            alphaAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // A ring becomes visible when its alpha animator reports start.
                    ring.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    // Each restart picks a new random angle, so the dot reappears at a different
                    // spot on the ring.
                    ring.angle = random.nextInt(360);
                    ring.baseAngle = ring.angle;
                    // Once inactive, a ring hides at its restart instead of showing another wave.
                    // Only the lead ring's restart schedules the actual stop, one second later.
                    if(!active) {
                        ring.setVisibility(View.INVISIBLE);
                        Object index = ring.getTag();
                        if(index != null && index instanceof Integer && (int)index == leadIndex) {
                            stopDelayed(1000);
                        }
                    }
                }
            });

        }
        animatorSet.playTogether(animatorList);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if(listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The children repeat forever, so the set ends only through cancel in stopDelayed.
                // Animator.cancel also reports onAnimationEnd, so onEnd signals that stop.
                if(listener != null) {
                    listener.onEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The animated value is not used; the animator only serves as a per-frame tick.
        rotateAnimator = ValueAnimator.ofInt(0, 360);
        rotateAnimator.setDuration(duration);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int v = (int) valueAnimator.getAnimatedValue();
                for (RippleRing ripple : ripples) {
                    if (ripple.spinning) {
                        // Each frame advances every spinning ring by 1 degree and wraps 360 to 0.
                        // The turning speed therefore follows the frame rate: about 60 degrees per
                        // second at 60 fps.
                        int angle = ripple.angle + 1;
                        if(angle>=360) {
                            angle = 0;
                        }
                        ripple.angle = angle;
                        ripple.setRotation(ripple.angle);
                    }
                }
            }
        });

    }

    public void resume() {
        // Requires startRipple first, since animatorSet is null until then.
        if(!animatorSet.isRunning()) {
            animatorSet.start();
        }
        for(RippleRing r : ripples) {
            // Alpha is exactly 1 on rings that have not begun animating and on rings reset by a
            // stop. Rings caught mid-fade are made visible here; the rest wait for their alpha
            // animator's start.
            if(r.getAlpha()!=1f) {
                r.setVisibility(View.VISIBLE);
            }
        }
        active = true;
        if(rotateAnimator != null && !rotateAnimator.isRunning()) {
            rotateAnimator.start();
        }
    }

    public void stopDelayed(int millis) {
        // Only a zero delay clears active immediately. With a positive delay, the runnable checks
        // active when it runs, so a resume in between keeps the rings going, while the rotation is
        // still cancelled.
        if(millis == 0) {
            active = false;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Rings are hidden and returned to scale 1 and alpha 1 before cancelling, so a
                // later resume starts them from their initial look.
                if (!active && animatorSet != null && animatorSet.isRunning() && ripples != null) {
                        for (RippleRing ripple : ripples) {
                            ripple.setVisibility(View.INVISIBLE);
                            ripple.setAlpha(1.0f);
                            ripple.setScaleX(1.0f);
                            ripple.setScaleY(1.0f);
                        }
                    animatorSet.cancel();
                    active = false;
                }
                if(rotateAnimator != null && rotateAnimator.isRunning()) {
                    rotateAnimator.cancel();
                }

            }
        }, millis);
    }

    public void findLeadIndex() {
        // Starting at 2.8, the cap on maxScale, any ring smaller than that qualifies; if none
        // does, index 0 is used. For example, scales 2.1, 1.3 and 2.6 give leadIndex 1. Clearing
        // active makes the rings hide as they restart.
        float minValue = 2.8f;
        int minIndex = 0;
        for (int i = 0; i < ripples.size(); i++) {
            RippleRing ripple = ripples.get(i);
            if(ripple.getScaleX() < minValue) {
                minValue = ripple.getScaleX();
                minIndex = i;
            }
        }
        leadIndex = minIndex;
        active = false;
    }

    /**
     * Square view that draws one ring outline and, while spinning, a dot on that outline. Rotating
     * the view moves the dot around the ring.
     */
    private class RippleRing extends View{

        public boolean spinning;
        public int angle;
        public int baseAngle;

        RippleRing(Context context, int index) {
            super(context);
            setVisibility(View.INVISIBLE);
            angle = random.nextInt(360);
            spinning = true;
            baseAngle = angle;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Example: a 366 px view gives radius 183 and a ring radius of 183 - 5 - 20 = 158. The
            // dot center at y = 366 - 20 - 5 = 341 = 183 + 158 sits on the bottom of the ring.
            int radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - borderWidth - 20f, ringPaint);
            if(spinning) {
                canvas.drawCircle(radius, radius * 2 - 20 - borderWidth, 6f, dotPaint);
            }
        }
    }

    /**
     * Used only for postDelayed in stopDelayed, so the stop runnables run on the thread that
     * created the view.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Receives onStart and onEnd from the scale-and-fade set. A null listener is skipped.
     */
    public void setAnimationProgressListener(AnimationProgressListener listener) {
        this.listener = listener;
    }
}
