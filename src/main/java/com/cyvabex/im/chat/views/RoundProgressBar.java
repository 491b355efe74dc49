/*
 * Draws a background ring, then a progress arc over it (or a filled pie slice), with an optional
 * percentage in the centre. Colours, sizes, max, style and text display come from styled
 * attributes at construction and can be changed later through setters. `setProgress` clamps the
 * value into 0..max and posts an invalidate, so `onDraw` repaints from the stored fields. As an
 * `AudioPlayer.MeetPlayer` it takes playback position through `updateProgress`; its other
 * callbacks do nothing. The colour, size and text setters don't invalidate, so their changes
 * appear on the next redraw.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.meet.bottle2.AudioPlayer;
import com.cyvabex.im.util.DisplayUtils;

public class RoundProgressBar extends View implements AudioPlayer.MeetPlayer {

    /**
     * 画笔对象
     */
    private Paint circlePaint;
    /**
     * 文字画笔
     */
    private Paint textPaint;
    /**
     * 圆环颜色
     */
    private int circleColor;
    /**
     * 圆环进度颜色
     */
    private int circleProgressColor;
    /**
     * 中间字体颜色
     */
    private int textColor;
    /**
     * 中间字体大小
     */
    private float textSize;
    /** * 每个圆圈的四周内嵌边框差值 */
    private int roundInset;
    /**
     * 圆环的宽度
     */
    private float roundWidth;
    /**
     * 总进度
     */
    private int max;
    /**
     * 当前进度
     */
    private int progress;
    /**
     * 是否显示中间的文字
     */
    private boolean textDisplay;
    /**
     * 进度的风格，实心或者空心
     */
    private int progressStyle;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Initialize variables
        this.max = 100;
        this.textDisplay = false;
        this.textPaint  = new Paint();
        this.circlePaint = new Paint();

        // 获取自定义属性和默认值
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        // Attributes are read by raw index: 0 max, 1 inset, 2 text color, 3 text size, 4 ring
        // color, 5 progress color, 6 ring width, 7 style, 8 text display. These indices must stay
        // in step with R.styleable.RoundProgressBar.
        this.circleColor = mTypedArray.getColor(4, Color.RED);

        this.circleProgressColor = mTypedArray.getColor(5, Color.GREEN);

        this.textColor = mTypedArray.getColor(2, Color.WHITE);
        this.textSize = mTypedArray.getDimension(3, DisplayUtils.dpToPxFloat(context, 12f));
        this.roundInset = (int) mTypedArray.getDimension(1, 0);
        // This default is 5 raw pixels, not dp, unlike the text size default above.
        this.roundWidth = mTypedArray.getDimension(6, 5);
        this.max = mTypedArray.getInteger(0, 100);
        this.textDisplay = mTypedArray.getBoolean(8, false);
        this.progressStyle = mTypedArray.getInt(7, 0);
        // The `TypedArray` must be recycled after the last read; no attribute can be read from it
        // after this.
        mTypedArray.recycle();
    }

    public void setTextDisplay(boolean textDisplay) {
        // Changing this doesn't redraw the view by itself.
        this.textDisplay = textDisplay;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; // 获取圆心的x坐标
        float centreF = centre;
        // The centre comes from the width alone and is used for both x and y, so the drawing
        // assumes a square view. Taking off half the stroke keeps the ring inside the bounds: a
        // width of 100 with a 10px stroke gives centre 50, radius 45, and a stroke that spans 40
        // to 50.
        int radius = (int) (centreF - roundWidth / 2); // 圆环的半径
        circlePaint.setColor(circleColor); // 设置圆环的颜色
        circlePaint.setStyle(Paint.Style.STROKE); // 设置空心
        circlePaint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        circlePaint.setAntiAlias(true); // 消除锯齿
        // The inset shrinks the ring's radius; the progress oval below shrinks by the same amount
        // so the arc lies over the ring.
        canvas.drawCircle(centreF, centreF, radius-roundInset, circlePaint); // 画出圆环

        /**
         * 画文字
         */
        textPaint.setStrokeWidth(0);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setAntiAlias(true);// 设置画笔为抗锯齿
        // The percent is computed in float and then truncated; for example, progress 30 of max 200
        // gives 15.
        int percent = (int)(((float)progress / (float)max) * 100);
        float textWidth = textPaint.measureText(percent + "%");

        // The text shows only when display is on, in stroke style, and below 100 percent, so it
        // vanishes when progress is complete.
        if (textDisplay && percent >= 0 && percent < 100 && progressStyle == 0) {
            // Adding half the text size to the baseline puts the glyphs roughly at the vertical
            // centre.
            canvas.drawText(percent + "%", centreF - textWidth / 2, centreF + textSize/2, textPaint); // 画出进度百分比
        }

        /**
         * 画进度百分比
         */
        circlePaint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        circlePaint.setColor(circleProgressColor);
        // 设置进度是实心还是空心
        RectF oval = new RectF(centre - radius + roundInset , centre - radius + roundInset, centre + radius - roundInset, centre + radius - roundInset); // 用于定义的圆弧的形状和大小的界限
        switch (progressStyle) {
            case 0:
                circlePaint.setStyle(Paint.Style.STROKE);
                // The sweep uses integer division, so it moves in whole degrees; for example,
                // progress 1 of max 7 gives 51 degrees, starting from twelve o'clock.
                canvas.drawArc(oval, -90, 360 * progress / max, false, circlePaint); // 根据进度画圆弧
                break;
            case 1:
                circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                if(progress!=0){
                    // With `useCenter` true the arc is drawn as a filled pie wedge. Zero progress
                    // is skipped so no sliver is drawn.
                    canvas.drawArc(oval, -90, 360 * progress / max, true, circlePaint); // 根据进度画圆弧
                }
                break;
            // Any other style value draws only the background ring.
            default:
                break;
        }
    }
    public synchronized int getMax() {
        return max;
    }
    /**
     * 设置进度的最大值
     */
    public synchronized void setMax(int max) {
        // A negative max is rejected, and 0 is replaced by 100 so the division in `onDraw` never
        // sees zero. The current progress is not re-clamped against the new max.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max == 0 ? 100 : max;
    }
    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress) {
        // Values are clamped into 0..max, so the check below always passes.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;

            // `postInvalidate` may be called from any thread. The redraw is skipped while the view
            // isn't visible, so a hidden view keeps its stale drawing until something else
            // invalidates it.
            if (getVisibility() == VISIBLE) {
                postInvalidate();
            }
        }

    }

    public int getCricleColor() {
        return circleColor;
    }

    public void setCricleColor(int cricleColor) {
        this.circleColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return circleProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.circleProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    @Override
    public void updateProgress(long total, long progress) {
        // The max is set before the progress so the clamp uses the new total. A total of 0 becomes
        // 100, and a negative one throws.
        setMax((int) total);
        setProgress((int) progress);
    }

    /**
     * The playback callbacks other than `updateProgress` don't affect this view.
     */
    @Override
    public void onStart() {
    }
    @Override
    public void onStop() {
    }
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setErrorCode(int errCode) {

    }

    @Override
    public void setStatus(int status) {

    }
}
