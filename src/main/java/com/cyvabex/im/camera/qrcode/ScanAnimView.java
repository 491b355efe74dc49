/*
 * Draws a repeating burst of white dots that grow and fade at random points inside a scan
 * rectangle. A Handler message (what 1001) re-posts itself every 2300 ms. Each time, spawnRipples
 * replaces the five Ripple objects and starts an animator whose value is written to elapsed and
 * triggers a redraw, and each Ripple compares elapsed with its own start offset in draw. startScan
 * has to supply the rectangle before the loop runs, since spawnRipples reads it.
 */
package com.cyvabex.im.camera.qrcode;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cyvabex.im.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanAnimView extends View {

    private static final int maxRadius = DisplayUtils.dpToPxDefault(4.0F);
    private static final int minRadius = DisplayUtils.dpToPxDefault(2.0F);

    private List<Ripple> ripples = new ArrayList<>();
    private int elapsed;
    private RectF scanArea;

    /**
     * Removing pending messages before re-posting keeps a single one queued, so repeated startScan
     * or attach calls do not stack loops.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                spawnRipples();
                handler.removeMessages(1001);
                handler.sendEmptyMessageDelayed(1001, 2300);
            }
        }
    };

    public ScanAnimView(Context context) {
        super(context);
        initView(context);
    }

    public ScanAnimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    public ScanAnimView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {

    }

    public void startScan (RectF area) {
        this.scanArea = area;
        handler.removeMessages(1001);
        handler.sendEmptyMessage(1001);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop restarts on reattach only if startScan already set an area;
        // onDetachedFromWindow removes the pending message.
        if (scanArea != null) {
            handler.removeMessages(1001);
            handler.sendEmptyMessage(1001);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeMessages(1001);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (Ripple ripple : ripples) {
            ripple.draw(canvas);
        }
    }

    private void spawnRipples () {
        ripples.clear();
        int rippleCount = 5;
        for (int i = 0; i < rippleCount; i++) {
            // The centre is uniform inside scanArea, the radius lies between the 2dp and 4dp
            // bounds, and the start offset is 0 to 1000 animator units, so the dots appear at
            // staggered times.
            Ripple ripple = new Ripple((int)(scanArea.left + (scanArea.right - scanArea.left) * Math.random())
                    , (int)(scanArea.top + (scanArea.bottom - scanArea.top) * Math.random())
                    , (int)(minRadius + (maxRadius - minRadius)  * Math.random())
                    , (long)(1000 * Math.random()));
            ripples.add(ripple);
        }

        // With a single value the animator runs from 0 up to 2300, and elapsed follows it.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(2300);
        valueAnimator.setDuration(2300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                elapsed = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }



    public class Ripple {

        public float centerX;
        public float centerY;
        public float radius;
        public long startTime;
        public Paint paint;

        public Ripple(float centerX, float centerY, float radius, long startTime) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
            this.startTime = startTime;
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
        }

        public void draw(Canvas canvas) {

            // A ripple is invisible before its start and from 1300 units after it, because radius
            // and alpha then stay 0.
            long deltaTime = elapsed - startTime;

            float radiusTemp = 0;
            int alpha = 0;
            if (deltaTime >= 0) {
                if (deltaTime < 433) {
                    // During the first 433 units it grows from 0 to its full radius at full
                    // opacity.
                    radiusTemp = this.radius * deltaTime / 433;
                    alpha = 255;

                } else if (deltaTime < 1300) {
                    // It then grows by up to 1.5 times its radius while fading out; e.g. radius 6
                    // at deltaTime 722 gives growth 2, a drawn radius of 9 and alpha 255 * 578 /
                    // 867 = 170.
                    double growth = this.radius * (deltaTime - 433) / 867;

                    double baseRadius = this.radius;
                    radiusTemp = (float) (growth * 1.5 + baseRadius);
                    alpha = (int) (255 * (1300 - deltaTime) / (float) (867));
                }
            }

            paint.setAlpha(alpha);

            canvas.drawCircle(centerX, centerY, radiusTemp, paint);
        }
    }
}
