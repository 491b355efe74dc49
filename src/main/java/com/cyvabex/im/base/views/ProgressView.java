/*
 * Draws a circular progress badge: a translucent dark disc, a white arc that sweeps clockwise from
 * twelve o'clock, and the whole percentage as centred text. initAttributes fixes the diameter from
 * layout_height, and derives the arc rectangle and text baseline from it once, at construction.
 * setProgress turns a value into a sweep angle against max and throttles redraws using the drawing
 * flag and the time of the last finished onDraw. Hiding the view with GONE clears the stored
 * progress and the throttle clock so the next run starts fresh.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

public class ProgressView extends View {
    private float density = AppEnv.getDensity();

    /**
     * Sweep in degrees passed to drawArc; setProgress derives it as progress / max * 360, e.g. 25
     * of 100 gives 90.
     */
    private float arcAngle;//0.0f - 360.0f
    /**
     * Must be set through setfMax before the first setProgress call, because it is the divisor for
     * arcAngle.
     */
    private float max;//进度最大值

    private int inset = DisplayUtils.dpToPxDefault(3.33f);//环形区域向内缩进距离
    private int baseOffset = DisplayUtils.dpToPxDefault(1.6f);//文字基线偏移量
    static int strokeWidth=DisplayUtils.dpToPxDefault(3);//圆形画笔宽度
    /**
     * Default diameter, replaced in initAttributes when layout_height is a dimension or a
     * non-negative integer.
     */
    private float diameter = DisplayUtils.dpToPxDefault(48f);//控件直径

    private boolean updateAllowed = true;

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    //进度值
    public float getProgress() {
        return progress;
    }

    private float progress = 0f;

    //上次绘制完成时间
    private long lastDrawTime = 0L;

    /**
     * Minimum gap between a finished draw and the next accepted mid-range setProgress call.
     */
    private long minUpdateInterval = 50;//间隔毫秒数
    //绘制环形进度条画笔
    private Paint arcPaint = null;
    //进度文字画笔
    private Paint textPaint = null;
    //绘制背景画笔
    private Paint backgroundPaint = null;
    //绘制的环形区域
    private RectF arcRect = null;
    /**
     * True only while onDraw runs; setProgress rejects mid-range updates during that window.
     */
    private boolean drawing = false;
    private int arcColor = Color.parseColor("#ffffff");

    float textY;

    private boolean enabled = true;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // set View as specified square
        int size = Math.max(
                MeasureSpec.getSize(widthMeasureSpec),
                (int) diameter
        );
        // The view is square: the side is the larger of the offered width and the diameter, and
        // the height spec is ignored.
        setMeasuredDimension(size, size);
    }

    //从xml属性中将layout_height初始化为直径
    private void initAttributes(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.layout_width,
                    android.R.attr.layout_height
            });

            // Index 1 is layout_height, matching its position in the attribute array requested
            // above.
            TypedValue value = a.peekValue(1);

            // Negative integers such as match_parent (-1) and wrap_content (-2) fail both tests
            // and leave the default diameter.
            if (value.type == TypedValue.TYPE_DIMENSION) {
                diameter = TypedValue.complexToDimensionPixelSize(value.data, getContext().getResources().getDisplayMetrics());
            } else if (value.type == TypedValue.TYPE_INT_DEC && value.data >= 0) {
                diameter = value.data;
            }
            a.recycle();
        }

        // Plain Views can skip onDraw; clearing this flag makes sure the ring and text are
        // painted.
        this.setWillNotDraw(false);
        this.setWillNotCacheDrawing(false);

        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setColor(arcColor);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(strokeWidth);
        }

        //设置文字的画笔属性
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);

            int textSize = DisplayUtils.dpToPxDefault(16f);
            textPaint.setTextSize(textSize);
            // Baseline sits half a text height below the centre, less baseOffset; e.g. diameter
            // 96, baseOffset 3, textSize 32 gives 48 - 3 + 16 = 61. It is computed once, so a
            // later diameter change does not move it.
            textY = (diameter / 2 - baseOffset + textSize / 2);//减去基线偏移量，加上文字高度/2
        }

        //绘制背景圆形的画笔属性
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#4c000000"));
        backgroundPaint.setAntiAlias(true);

        if (arcRect == null)
            arcRect = new RectF(inset, inset, diameter - inset, diameter - inset);//四周各缩进inset

    }

    @Override
    protected void onDraw(Canvas canvas) {

        this.drawing = true;

        //绘制背景圆形和环形进度条
        canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, backgroundPaint);
        // A start angle of -90 is the top of the circle; a positive sweep runs clockwise.
        canvas.drawArc(arcRect, -90, arcAngle, false, arcPaint);

        //绘制文字
        String text = (int) this.progress + "%";
        int offset = (int) textPaint.measureText(text);//文字宽度
        // The text is centred horizontally by subtracting half its measured width, then nudged 2
        // px right; e.g. "42%" is drawn from a progress of 42.7 because of the int cast.
        canvas.drawText(text, (diameter / 2 - offset / 2) + 2, textY, textPaint);

        // Recording the time after drawing lets setProgress measure the gap from the last
        // completed frame.
        this.lastDrawTime = System.currentTimeMillis();
        this.drawing = false;
    }

    /***********
     * setProgress
     * 用于进度条动画:
     * 设置了限制，两次渲染之间的时间不小于minUpdateInterval毫秒数，返回true表示渲染了
     */
    public boolean setProgress(final float fProgress) {

        // Zero and completion bypass both the drawing check and the throttle, so the start and end
        // states are always rendered.
        if (fProgress == 0 || fProgress >= this.max) {//进度归0或完成时，重新开始
            this.updateAllowed = true;
        } else {
            if (this.drawing) {
                return false;
            }

            if (this.lastDrawTime != 0L && (System.currentTimeMillis() - this.lastDrawTime) < this.minUpdateInterval) {
                //System.currentTimeMillis()至lastDrawTime 这个时间范围内更新过一次，那么就不要进行该次更新
                this.updateAllowed = false;
            } else {
                this.updateAllowed = true;
            }
        }

        // The angle is updated even when the redraw is refused, so the arc reaches the next frame
        // without waiting for a later call; the text still shows the last accepted progress.
        this.arcAngle = (fProgress / this.max) * 360f;

        if (this.updateAllowed) {
            this.progress = fProgress;
            this.invalidate();
        }

        return this.updateAllowed;
    }

    public float getfArcNum() {
        return arcAngle;
    }

    public void setfArcNum(float fArcNum) {
        this.arcAngle = fArcNum;
    }

    public float getfMax() {
        return max;
    }

    public void setfMax(float fMax) {
        this.max = fMax;
    }

    /***********
     * 在隐藏(GONE)时，重置进度值和上次绘制时间
     *
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            // Only progress and the throttle clock are cleared; arcAngle keeps its value until the
            // next setProgress.
            this.progress=0f;
            this.lastDrawTime=0;
        }
    }

    public void setPadding(int fInset) {
        this.inset = fInset;
    }
}
