/*
 * Dims the whole view except a centred circle, which it outlines in white, to mark a crop frame.
 * onSizeChanged sets the frame width to the shorter side minus 38 dp and the height to width /
 * frameScale, then rebuilds both paths around the origin; onDraw moves the origin to the view
 * centre before drawing them. The getters report the frame size and its top-left corner relative
 * to this view.
 */
package com.cyvabex.im.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cyvabex.im.util.DisplayUtils;

public class CropFrameView extends View implements CropFrameInfo {

    private float strokeWidth;
    private float frameScale;
    private float frameWidth;
    private float frameHeight;
    private float viewWidth;
    private float viewHeight;
    private Paint paint;
    private Path outerPath;
    private Path innerPath;
    private PorterDuffXfermode clearXfermode;

    public CropFrameView(Context context) {
        super(context);
        initView();
    }

    public CropFrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CropFrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPath = new Path();
        innerPath = new Path();
        strokeWidth = DisplayUtils.dpToPxDefault(1f);
        // With a scale of 1 the frame is square, so the circle fits the frame exactly.
        frameScale = 1;
        // Draws in a software layer so the CLEAR pass in onDraw erases the dimmed pixels inside
        // the circle in this view's own layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        frameWidth = (w > h ? h : w) - DisplayUtils.dpToPxDefault(38f);
        frameHeight = frameWidth / frameScale;
        outerPath.reset();
        // The paths are centred on (0, 0), which is why onDraw translates to the view centre
        // first.
        outerPath.addRect(-w / 2, -h / 2, w / 2, h / 2, Path.Direction.CW);
        innerPath.reset();
        // The circle's diameter equals frameHeight.
        innerPath.addCircle(0, 0, frameHeight / 2, Path.Direction.CW);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(viewWidth / 2f, viewHeight / 2f);
        paint.setColor(Color.parseColor("#333333"));
        paint.setAlpha(170);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(outerPath, paint);
        // CLEAR removes the dark fill inside the circle, leaving a transparent hole; the xfermode
        // is reset before the white outline is stroked.
        paint.setXfermode(clearXfermode);
        canvas.drawPath(innerPath, paint);
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(innerPath, paint);
    }

    public float getFrameScale(){
        return frameScale;
    }

    @Override
    public float getFrameWidth() {
        return frameWidth;
    }

    @Override
    public float getFrameHeight() {
        return frameHeight;
    }

    @Override
    public PointF getFramePosition() {
        // Centres the frame in the view: with viewWidth 1000 and frameWidth 900, x = 50.
        float y = (viewHeight - frameHeight)/2;
        float x = (viewWidth - frameWidth)/2;

        return new PointF(x, y);
    }

}
