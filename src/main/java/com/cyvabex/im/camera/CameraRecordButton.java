/*
 * Implements a hold-to-record camera button. A press starts a 400 ms expand animation that grows
 * the ring from minRadius to maxRadius and blends its colour toward dimColor. If the finger is
 * still down when that ends, recording starts: a gradient arc sweeps the ring over 15 seconds and
 * the listener gets onRecordStart. Releasing early cancels. Releasing while recording, or the arc
 * completing, runs stopRecord, whose short shrink animation ends by reporting onRecordEnd or
 * onRecordTooShort. Upward drags while pressed are reported as onSlideProgress, and every
 * animation writes radius, colour or angle fields that onDraw reads.
 */
package com.cyvabex.im.camera;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

public class CameraRecordButton extends View {

    /**
     * The first and last colours match, so the gradient has no visible seam where the sweep wraps
     * around.
     */
    private static final int[] sweepColors = new int[]{
            Color.parseColor("#5DD2FA"),
            Color.parseColor("#FFF38A"),
            Color.parseColor("#FF64B4"),
            Color.parseColor("#5DD2FA")
    };

    // 最大滑动距离
    private static final int MAX_SLIDE_DISTANCE = DisplayUtils.dpToPxDefault(200f);
    // view 尺寸
    private int viewWidth;
    private int viewHeight;
    /**
     * Null is allowed. Without a listener, touches still animate but no slide progress or
     * recording events are reported.
     */
    private RecordListener listener;
    // 当前半径
    private int radius;
    // 最小半径
    private int minRadius;
    // 按钮最大半径
    private int maxRadius;
    // ring 宽度
    private int strokeWidth;
    // ring 颜色
    private int ringColor;
    // 半透明黑色，转变后的 ring 颜色
    private int dimColor;
    // 阴影微妙的颜色
    private int shadowColor;
    // 按钮内部填充颜色
    private int innerColor;
    // 当前颜色
    private int currentColor;
    // painter
    private Paint paint;
    // 计算颜色动画
    private ArgbEvaluator argbEvaluator;
    // 扩大动画
    private ValueAnimator expandAnimator;
    // 录制进度动画
    private ValueAnimator rotateAnimator;
    // 缩小动画
    private ValueAnimator shrinkAnimator;
    // 当前进度转过的角度
    private float progressAngle;
    // 状态机
    private int state = STATE_IDLE;
    // 按住时间
    private long pressTime = 0;
    // 状态
    private static final int STATE_IDLE = 10;    // 空闲状态
    /**
     * Flow of the state machine: each press sets STATE_IDLE. A release before the expand animation
     * ends sets STATE_CANCEL, and the expand animation ending while still in STATE_IDLE switches
     * to STATE_RECORD.
     */
    private static final int STATE_CANCEL = 11;  // 准备取消录制
    private static final int STATE_RECORD = 12;  // 正在录制中
    // 是否正在录制
    private boolean recording = false;
    // 按钮类型，为 0 时按下不录制
    private int type = 3;
    // 按下时的Y坐标
    private float touchStartY;
    // 按住状态提示文本
    private TextView tipText;

    public CameraRecordButton(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CameraRecordButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CameraRecordButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public void setTipTxt(TextView tipText) {
        this.tipText = tipText;
    }

    /**
     * The two dimensions are read by index within the CameraRecordButton styleable. The first is a
     * diameter, 50 dp by default, halved to give the resting radius; the second is the ring stroke
     * width, 5 dp by default.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraRecordButton);
        minRadius = a.getDimensionPixelOffset(0, DisplayUtils.dpToPxDefault(50f)) / 2;
        radius = minRadius;
        strokeWidth = a.getDimensionPixelOffset(1, DisplayUtils.dpToPxDefault(5f));

        // initial value
        ringColor = Color.parseColor("#ffffff");
        dimColor = Color.parseColor("#20000000");
        shadowColor = Color.parseColor("#33000000");
        innerColor = getResources().getColor(R.color.white_50_transparent);

        currentColor = ringColor;
        paint = new Paint();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When type is 0 a press never records; the listener only gets onRecordCancel.
                state = STATE_IDLE;
                if (type == 0) {
                    if (listener != null) {
                        listener.onRecordCancel();
                    }
                    return true;
                }
                touchStartY = event.getY();
                startExpandAnimation();
                if (tipText != null && tipText.getVisibility() == VISIBLE) {
                    tipText.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(type == 0){
                    return true;
                }
                // diff is the vertical movement from the press point shifted by 50 px, so only a
                // drag more than 50 px upward reports progress. For example, moving 150 px up
                // gives diff -100 and progress 100 / MAX_SLIDE_DISTANCE; beyond MAX_SLIDE_DISTANCE
                // the value is capped at 1.
                float diff = (event.getY() - touchStartY) + 50f;
                if (diff > 0 || listener == null) {
                    return super.onTouchEvent(event);
                }
                if (Math.abs(diff) > MAX_SLIDE_DISTANCE) {
                    listener.onSlideProgress(1f);
                    return super.onTouchEvent(event);
                }
                float progress = Math.abs(diff) / MAX_SLIDE_DISTANCE;
                listener.onSlideProgress(progress);
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(type == 0){
                    return true;
                }
                // Still idle means the expand animation has not finished. Cancelling it fires its
                // end callback, which sees STATE_CANCEL, restores the resting look and reports
                // onRecordCancel.
                if (state == STATE_IDLE) {
                    state = STATE_CANCEL;
                    expandAnimator.cancel();
                    return true;
                } else {
                    if (recording) {
                        stopRecord();
                    }
                    if (tipText != null && tipText.getVisibility() == VISIBLE) {
                        tipText.setVisibility(GONE);
                    }
                    return super.onTouchEvent(event);
                }
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The rotate listeners are removed before cancelling, so its cancel and end callbacks do not
     * call stopRecord a second time. When the rotation ends on its own, it is no longer running
     * here and the shrink simply starts.
     */
    private void stopRecord() {
        recording = false;
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
        }
        startShrinkAnimation();
    }

    private void startExpandAnimation() {
        // The animator and the colour evaluator are created lazily on the first press and reused
        // until cancelAnimators clears them.
        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofInt(100);
            expandAnimator.setDuration(400);
            argbEvaluator = new ArgbEvaluator();
        }
        // Listeners are cleared before re-adding because the animator is reused; otherwise each
        // press would stack another set of callbacks.
        expandAnimator.removeAllUpdateListeners();
        expandAnimator.removeAllListeners();
        expandAnimator.addUpdateListener(animation -> onExpandUpdate(animation));
        expandAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FriendiumLog.verbose("CameraRecordButton[startBeforeVideoAnim] [onAnimationEnd]");
                if (state == STATE_CANCEL) {
                    radius = minRadius;
                    currentColor = ringColor;
                    recording = false;
                    if (listener != null) {
                        listener.onRecordCancel();
                    }
                    invalidate();
                } else if (state == STATE_IDLE) {
                    // 动画结束时仍按住则开始录制
                    state = STATE_RECORD;
                    radius = maxRadius;
                    currentColor = ringColor;
                    recording = true;
                    startRotateAnimation();
                    if (listener != null) {
                        listener.onRecordStart();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        expandAnimator.start();
    }

    /**
     * The animator was built with ofInt, so its value is an Integer from 0 to 100. With minRadius
     * 75 and maxRadius 120, a value of 40 gives radius 75 + 45 * 0.4 = 93, and the colour is 40%
     * of the way from ringColor to dimColor.
     */
    private void onExpandUpdate(ValueAnimator animator) {
        float value = (int) animator.getAnimatedValue();
        float percent = (float) value / 100;
        radius = (int) (minRadius + (maxRadius - minRadius) * percent);
        currentColor = (int) argbEvaluator.evaluate(percent, ringColor, dimColor);
        invalidate();
    }

    private void startRotateAnimation() {
        // ofFloat with a single value animates from 0 to 360 degrees, so one full turn of the arc
        // marks the 15-second maximum.
        rotateAnimator = ValueAnimator.ofFloat(360);
        rotateAnimator.addUpdateListener(animation -> onRotateUpdate(animation));
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Recording time is measured from the moment the sweep starts.
                pressTime = System.currentTimeMillis();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                FriendiumLog.verbose("CameraRecordButton[onAnimationEnd]");
                stopRecord();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                FriendiumLog.verbose("CameraRecordButton[onAnimationCancel]");
                stopRecord();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        rotateAnimator.setDuration(15000);
        rotateAnimator.start();
    }

    private void onRotateUpdate(ValueAnimator animator) {
        progressAngle = (float) animator.getAnimatedValue();
        invalidate();
    }

    private void startShrinkAnimation() {
        // If shrinking begins while the expand is still running, pressTime is reset to now, so the
        // reported duration is only the shrink and comes out too short. Removing the expand
        // listeners first stops its end callback from starting or cancelling a recording.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            pressTime = System.currentTimeMillis();
            expandAnimator.removeAllListeners();
            expandAnimator.cancel();
        }
        int startRadius = radius;
        // value is how far radius sits between minRadius and maxRadius, on a 0..100 scale: from
        // maxRadius it is 100, from halfway it is 50.
        int value = (int) ((float) (startRadius - minRadius) / (float) (maxRadius - minRadius) * 100);
        shrinkAnimator = ValueAnimator.ofInt(value);
        shrinkAnimator.addUpdateListener(animation -> onShrinkUpdate(value, startRadius, animation));
        shrinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (listener != null) {
                    // Durations under 500 ms, measured from pressTime to the end of the shrink,
                    // report onRecordTooShort instead of onRecordEnd.
                    long videoDuration = System.currentTimeMillis() - pressTime;
                    FriendiumLog.verbose("CameraRecordButton [videoDuration] " + videoDuration);
                    // Releasing 300 ms after onRecordStart gives about 400 ms once the 100 ms
                    // shrink finishes, so it is reported as too short.
                    if (videoDuration < 500) {
                        listener.onRecordTooShort();
                    } else {
                        listener.onRecordEnd();
                    }
                }
                progressAngle = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        shrinkAnimator.setDuration(100);
        shrinkAnimator.start();
    }

    /**
     * percent runs from 1 down to 0 as the animated value goes from 0 to value, moving the radius
     * from startRadius back to minRadius and the colour from dimColor back to ringColor.
     */
    private void onShrinkUpdate(int value, int startRadius, ValueAnimator animator) {
        float animatedValue = (float) (int) animator.getAnimatedValue();
        float percent = 1 - animatedValue / value;
        radius = (int) (minRadius + (startRadius - minRadius) * percent);
        currentColor = (int) argbEvaluator.evaluate(percent, ringColor, dimColor);
        invalidate();
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The look is reset at once, while the animator cancellation is posted through AppEnv's
     * handler to run later.
     */
    public void resetState() {
        recording = false;
        progressAngle = 0;
        AppEnv.getHandler().post(() -> cancelAnimators());
        radius = minRadius;
        currentColor = ringColor;
        invalidate();
    }

    /**
     * The fields are nulled so the next press builds a fresh expand animator and evaluator.
     */
    private void cancelAnimators(){
        if (expandAnimator != null) {
            expandAnimator.cancel();
            expandAnimator = null;
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        if (shrinkAnimator != null) {
            shrinkAnimator.cancel();
            shrinkAnimator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // maxRadius is half the shorter side, so the expanded button fills the view without
        // clipping. It stays 0 until the first measure.
        maxRadius = viewWidth > viewHeight ? viewHeight / 2 : viewWidth / 2;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While recording, everything is drawn at maxRadius with the dim ring, the progress arc
        // and a centre dot. Otherwise the ring follows the animated radius and colour.
        if (recording) {
            drawInnerCircle(canvas, maxRadius);
            drawRingBackground(canvas, maxRadius, dimColor);
            drawProgressArc(canvas, maxRadius, progressAngle);
            drawCenterDot(canvas);
        }else {
            if(radius == 0){
                radius = minRadius;
            }
            // The faint shadow outline appears only at the resting size, not during the expand or
            // shrink.
            if(radius == minRadius){
                drawStrokeCircle(canvas, radius - strokeWidth / 2 + 1, shadowColor, 1);
            }
            drawInnerCircle(canvas, radius);
            drawRingBackground(canvas, radius, currentColor);
        }
    }

    // 绘制按钮内部
    private void drawInnerCircle(Canvas canvas, int radius) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.reset();
        paint.setColor(innerColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF();
        // The fill is inset by half a stroke, which puts its edge exactly at the outer edge of the
        // ring drawn by drawRingBackground.
        rect.left = viewWidth / 2 - radius + strokeWidth / 2;
        rect.top = viewHeight / 2 - radius + strokeWidth / 2;
        rect.right = viewWidth / 2 + radius - strokeWidth / 2;
        rect.bottom = viewHeight / 2 + radius - strokeWidth / 2;
        canvas.drawArc(rect, -90, 360, false, paint);
    }

    // 绘制按钮 ring
    private void drawRingBackground(Canvas canvas, int radius, int ringColor) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.reset();
        paint.setColor(ringColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF();
        // The oval is inset by a full strokeWidth, and the stroke is centred on it, so the ring
        // spans from radius - 1.5 * strokeWidth to radius - 0.5 * strokeWidth.
        rect.left = viewWidth / 2 - radius + strokeWidth;
        rect.top = viewHeight / 2 - radius + strokeWidth;
        rect.right = viewWidth / 2 + radius - strokeWidth;
        rect.bottom = viewHeight / 2 + radius - strokeWidth;
        canvas.drawArc(rect, -90, 360, false, paint);
    }

    // 绘制轮廓圈
    private void drawStrokeCircle(Canvas canvas, int radius, int color, int strokeWidth) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.reset();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF();
        rect.left = viewWidth / 2 - radius;
        rect.top = viewHeight / 2 - radius;
        rect.right = viewWidth / 2 + radius;
        rect.bottom = viewHeight / 2 + radius;
        canvas.drawArc(rect, -90, 360, false, paint);
    }

    // 绘制进度
    private void drawProgressArc(Canvas canvas, int radius, float progressAngle) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.reset();
        paint.setColor(ringColor);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF();
        rect.left = viewWidth / 2 - (radius - strokeWidth);
        rect.top = viewHeight / 2 - (radius - strokeWidth);
        rect.right = viewWidth / 2 + (radius - strokeWidth);
        rect.bottom = viewHeight / 2 + (radius - strokeWidth);
        SweepGradient sweepGradient = new SweepGradient(viewWidth / 2, viewHeight / 2, sweepColors, null);
        Matrix matrix = new Matrix();
        // A sweep gradient starts at the 3 o'clock position; rotating it by -90 degrees makes its
        // colours begin at 12 o'clock, where the arc also starts.
        matrix.setRotate(-90, viewWidth / 2, viewHeight / 2);
        sweepGradient.setLocalMatrix(matrix);
        paint.setShader(sweepGradient);
        canvas.drawArc(rect, -90, progressAngle, false, paint);
    }

    // 绘制录制时中心点圆
    private void drawCenterDot(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
        }
        paint.reset();
        paint.setColor(innerColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF();
        // The centre dot is one third of the expanded radius.
        int radius = maxRadius / 3;
        rect.left = viewWidth / 2 - radius;
        rect.top = viewHeight / 2 - radius;
        rect.right = viewWidth / 2 + radius;
        rect.bottom = viewHeight / 2 + radius;
        canvas.drawArc(rect, -90, 360, false, paint);
    }

    /**
     * The listener also gets onRecordCancel on every press when type is 0, not only after an early
     * release.
     */
    public interface RecordListener {
        // 开始录制
        void onRecordStart();

        // 录制取消
        void onRecordCancel();

        // 按下滑动进度更新
        void onSlideProgress(float slideProgress);

        // 录制结束
        void onRecordEnd();

        //录制时长过短
        void onRecordTooShort();
    }
}
