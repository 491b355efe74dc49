/*
 * Draws a fingerprint icon from three bitmaps and animates it in a repeating cycle. onSizeChanged
 * scales the bitmaps to the view width. onDraw always paints the grey image first. In the first
 * cycle it reveals a blue image from the top down as fraction grows; in later cycles it
 * cross-fades between the two blue bitmaps, switching their order by cycle parity. startAnimation
 * builds a ValueAnimator whose updates set fraction and redraw, and whose end increments
 * cycleCount and starts again while repeating is true. Detaching stops the loop and records
 * whether to restart it on reattach.
 */
package com.cyvabex.im.chat.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.cyvabex.im.R;

public class FingerPrinterView extends View {

    /**
     * Length of one cycle in ms. The field is static, so changing it affects the next
     * startAnimation of every instance.
     */
    public static int animationDuration = 1500;

    public static interface OnStateChangedListener{
    }

    private Paint paint;
    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    private Bitmap blueBitmap;
    private Bitmap blueFilledBitmap;
    private Bitmap greyBitmap;
    private Rect dstRect;
    private Rect srcRect;
    private OnStateChangedListener stateChangedListener;
    /**
     * Only the value 3, set through setState, has an effect; other values are just stored.
     */
    public int state = 0;
    private Animation animation = null;

    /**
     * fraction runs 0 to 1 within a cycle. cycleCount counts finished cycles and is never reset,
     * so its parity keeps alternating the cross-fade.
     */
    private float fraction = 0.0f;
    /**
     * This private field is only set here, so scale is always 1.0 when onDraw uses it.
     */
    private float scale = 1.0f;
    private int cycleCount = 0;
    float scaleFactor = 1.0f;
    public ValueAnimator animator;
    private boolean repeating = true;
    private boolean resumeOnAttach = false;
    /**
     * Set during field initialization, after the super constructor, so loadBitmaps can use it.
     */
    private Resources resources = getResources();

    public FingerPrinterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadBitmaps();
        initPaint();
    }

    public FingerPrinterView(Context context) {
        this(context, null);
    }

    public FingerPrinterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

    /**
     * The recorded size comes from the blue image before any scaling; scaleBitmap divides the view
     * width by this width.
     */
    private void loadBitmaps() {
        BitmapDrawable blueDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.finger_blue);
        blueBitmap = blueDrawable.getBitmap();
        BitmapDrawable blueFilledDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.finger_blue);
        blueFilledBitmap = blueFilledDrawable.getBitmap();
        BitmapDrawable greyDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.finger_grey);
        greyBitmap = greyDrawable.getBitmap();
        bitmapWidth = blueBitmap.getWidth();
        bitmapHeight = blueBitmap.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        blueBitmap = scaleBitmap(blueBitmap);
        blueFilledBitmap = scaleBitmap(blueFilledBitmap);
        greyBitmap = scaleBitmap(greyBitmap);
        bitmapWidth = blueBitmap.getWidth();
        bitmapHeight = blueBitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setAlpha(255);
        // With scale 1.0 this becomes the square (0,0)-(h,h), using bitmapHeight on both axes.
        dstRect = new Rect((int)(bitmapHeight * (1 - scale)), (int)(bitmapHeight * (1 - scale)), (int)(bitmapHeight * scale), (int)(bitmapHeight * scale));
        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        canvas.drawBitmap(greyBitmap, srcRect, dstRect, paint);

        // In cycle 0, source and destination share the height h·fraction, so the blue image is
        // drawn unscaled and grows downward: at fraction 0.5 with h = 300, the top 150 px are
        // shown.
        if (cycleCount == 0) {
            dstRect = new Rect(0, 0, bitmapWidth, (int)(bitmapHeight * fraction));
            srcRect = new Rect(0, 0, bitmapWidth, (int)(bitmapHeight * fraction));
            canvas.drawBitmap(blueFilledBitmap, srcRect, dstRect, paint);
        } else {
            if (cycleCount % 2 == 0) {
                if (fraction <= 0.5) {
                    paint.setAlpha((int)(255 * (1 - fraction)));
                    canvas.drawBitmap(blueBitmap, srcRect, dstRect, paint);
                } else {
                    paint.setAlpha((int)(255 * fraction));
                    canvas.drawBitmap(blueFilledBitmap, srcRect, dstRect, paint);
                }
            } else {
                if (fraction <= 0.5) {
                    paint.setAlpha((int)(255 * (1 - fraction)));
                    canvas.drawBitmap(blueFilledBitmap, srcRect, dstRect, paint);
                } else {
                    paint.setAlpha((int)(255 * fraction));
                    canvas.drawBitmap(blueBitmap, srcRect, dstRect, paint);
                }
            }
        }
    }

    /**
     * repeating is cleared first because ValueAnimator.cancel() also calls onAnimationEnd, which
     * would otherwise start a new cycle. The end callback still runs, so fraction resets and
     * cycleCount goes up.
     */
    public void cancelAnimation() {
        repeating = false;
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // This must be read before cancelAnimation clears repeating.
        resumeOnAttach = repeating && animator != null;
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeOnAttach) {
            resumeOnAttach = false;
            startAnimation();
        }
    }

    /**
     * Any earlier animator is cancelled before a new one is built. Each cycle uses a new animator
     * started from the end callback, and only the animated fraction is read, so the 0–100 range
     * itself does not matter.
     */
    public void startAnimation() {
        cancelAnimation();
        repeating = true;
        animator = ValueAnimator.ofFloat(0.0f, 100.0f);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @SuppressLint("NewApi")
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = animation.getAnimatedFraction();
                invalidate();

            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // fraction is reset so the next cycle starts from an empty reveal or a fresh fade.
                fraction = 0.0f;
                cycleCount++;

                if (state == 1) {
                    if (cycleCount % 2 == 0) {
                    }
                }
                if (state == 2) {
                    if (cycleCount % 2 == 0) {

                    }
                }
                // While repeating is true, startAnimation chains the next cycle; it cancels the
                // finished animator before replacing it.
                if (repeating) {
                    startAnimation();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        if (animator.isRunning() == false) {
            animator.start();
        }
    }

    /**
     * Only case 3 does more than store the value: it restarts the animation loop.
     */
    public void setState(int state) {
        this.state = state;

        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                startAnimation();
                break;
            }
            default:
                break;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * All three bitmaps use the blue bitmap's current width for the factor, and are scaled with
     * filtering.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        scaleFactor = ((float) viewWidth) / ((float) bitmapWidth);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener){
        this.stateChangedListener = listener;
    }
}
