/*
 * Draws a circular progress ring for a Drawable level of 0 to 10000: a grey full-circle track with
 * a blue arc on top whose sweep is proportional to the level. onLevelChange stores the level that
 * draw later reads, and drawRing takes the center from the current bounds on each pass.
 */
package com.cyvabex.im.library.fresco;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.drawable.DrawableUtils;
import com.cyvabex.im.util.DisplayUtils;

public class RingProgressDrawable extends Drawable {

    private float radius;
    private float strokeWidth;
    private int trackColor;
    private int progressColor;

    private Paint trackPaint;
    private Paint progressPaint;

    /**
     * Matches the Drawable level range, so level / maxLevel is the filled fraction.
     */
    private int maxLevel = 10000;
    private int centerX;
    private int centerY;
    private float ringRadius;
    private int level;

    public int getProgress() {
        return level;
    }

    public RingProgressDrawable() {
        initValues();
    }

    private void initValues() {
        radius = DisplayUtils.dpToPxDefault(16.0f);
        strokeWidth = DisplayUtils.dpToPxDefault(2.0f);
        trackColor = 0xffe2e2e2;
        progressColor = 0xff49a4d9;

        // Radius of the stroke's center line: 16dp + 2dp / 2 = 17dp, so the stroke covers 16dp to
        // 18dp from the center.
        ringRadius = radius + strokeWidth / 2;

        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The track is drawn first so the progress arc paints over it.
        drawRing(canvas, maxLevel, trackPaint);
        drawRing(canvas, level, progressPaint);
    }

    private void drawRing(Canvas canvas, int level, Paint paint) {
        // A level of 0 draws no arc, which leaves only the track visible.
        if (level > 0) {
            Rect bounds = getBounds();
            centerX = bounds.centerX();
            centerY = bounds.centerY();

            RectF rectF = new RectF();
            rectF.left = centerX - ringRadius;
            rectF.top = centerY - ringRadius;
            rectF.right = centerX - ringRadius + ringRadius * 2;
            rectF.bottom = centerY - ringRadius + ringRadius * 2;

            // Starts at -90 degrees, the top, and sweeps clockwise: level 2500 gives 2500 / 10000
            // * 360 = 90 degrees, ending at three o'clock.
            canvas.drawArc(rectF, -90, (float) level / maxLevel * 360, false, paint);
        }
    }

    /**
     * Alpha and color filter reach only progressPaint; the track keeps its own paint.
     */
    @Override
    public void setAlpha(int alpha) {
        progressPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        progressPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return DrawableUtils.getOpacityFromColor(progressPaint.getColor());
    }

    @Override
    protected boolean onLevelChange(int level) {
        // The level is always stored, but a redraw is requested and true returned only strictly
        // between 0 and 10000.
        this.level = level;
        if (level > 0 && level < 10000) {
            invalidateSelf();
            return true;
        }
        return false;
    }
}
