/*
 * Draws the inherited text through a LinearGradient shader set on the view's own paint and can
 * sweep that gradient sideways with a repeating animator. onSizeChanged builds the gradient for
 * the current width. startAnimation drives gradientMatrix from a ValueAnimator, and onDraw copies
 * that matrix into the gradient as its local matrix. In live mode the gradient is all white and is
 * installed only when the paint has no shader; otherwise it runs #91c9e8, white, #91c9e8. The
 * sweep is cancelled on detach and restarted on the next attach if it was running.
 */
package com.cyvabex.im.base.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.cyvabex.im.util.DisplayUtils;

public class GradientTextView extends FontTextView {

    private boolean forward=true;
    private String tag = "GradientTextView";
    private int viewWidth;
    private Paint paint;
    private LinearGradient gradient;
    private Matrix gradientMatrix;
    private ValueAnimator animator;
    private int animationDuration=2500;
    private int centerColor;
    private int shiftDistance;
    private int startColor;
    private boolean live;
    private boolean restartOnAttach;
    private Context context;
    public GradientTextView(Context context) {
        super(context);
        initGradient(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGradient(context);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGradient(context);
    }

    private void initGradient(Context context) {
        // getPaint returns the paint TextView draws its glyphs with, so a shader placed on it
        // colours the text itself.
        paint = getPaint();
        gradientMatrix = new Matrix();
        this.context=context;
        // Extra travel added to each sweep so the trailing end of the gradient goes beyond the
        // right edge; 35 dp is 70 px at density 2.
        shiftDistance= DisplayUtils.dpToPxDefault(35.0F);
        startColor= Color.parseColor("#91c9e8");
        centerColor= Color.parseColor("#ffffff");
    }

    /**
     * Read only in onSizeChanged, so it takes effect only if set before the view is sized.
     */
    public void setLive(boolean live){
        this.live=live;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width is refreshed here as well as in onMeasure so the gradient built below spans
        // the new size.
        viewWidth = getMeasuredWidth();
        super.onSizeChanged(w, h, oldw, oldh);

        if (live){

            // Live mode keeps any shader already on the paint and installs an all-white gradient
            // only when there is none.
            if(paint.getShader()==null){
                int centerAndStartColor= Color.parseColor("#ffffff");
                gradient = new LinearGradient(-viewWidth/2, 0, 0, 30,
                        new int[] { centerAndStartColor, centerAndStartColor, centerAndStartColor},
                        null, Shader.TileMode.CLAMP);

                paint.setShader(gradient);
            }

        }else {

            // #91c9e8 -> #ffffff -> #91c9e8
            gradient = new LinearGradient(-viewWidth/2, 0, 0, 30,
                    new int[] { startColor, centerColor, startColor},
                    null, Shader.TileMode.CLAMP);

            // The new gradient replaces any shader on the paint. The gradient runs from
            // -viewWidth/2 to 0, so a 200 px view gets stops from x=-100 to 0. CLAMP fills the
            // rest with the edge colour.
            paint.setShader(gradient);
        }

    }

    /**
     * Used by the next startAnimation; an animator that is already running keeps its old duration.
     */
    public void setAnimationTime(int time){
        this.animationDuration=time;
    }

    public void startAnimation(){
        // Any running animator is cancelled first, so repeated calls leave only one animator
        // running.
        stopAnimation();
        if(forward){
            animator=ValueAnimator.ofFloat(0, 1);
        }else {
            animator=ValueAnimator.ofFloat(1, 0);
        }
        animator.setDuration(animationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();

        // Captured once per start. With viewWidth 200 px and shiftDistance 70 px the shift is 270
        // px, so an animated value of 0.5 moves the gradient 135 px right. Size changes take
        // effect only after a restart.
        final int shift=viewWidth+shiftDistance;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float mov=(float) animation.getAnimatedValue();
                gradientMatrix.setTranslate(shift*mov, 0);
                // postInvalidate schedules onDraw, which copies the updated matrix into the
                // gradient.
                postInvalidate();

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(restartOnAttach){
            restartOnAttach=false;
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Records whether the sweep was running before cancelling it, so onAttachedToWindow
        // restarts it once.
        restartOnAttach = animator != null && animator.isRunning();
        stopAnimation();
        super.onDetachedFromWindow();
    }

    public void startAnimationDelayed(int delay){
        // The running check happens when the call is scheduled, not when the delay expires.
        // Because startAnimation cancels whatever animator is then running, overlapping calls
        // still end with one animator.
        if(animator==null || !animator.isRunning()){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                }
            },delay);
        }
    }

    public void stopAnimation(){
        if(animator != null && animator.isRunning()){
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The matrix is applied after the text is drawn, so each new translation shows on the
        // following draw.
        gradient.setLocalMatrix(gradientMatrix);
    }

}
