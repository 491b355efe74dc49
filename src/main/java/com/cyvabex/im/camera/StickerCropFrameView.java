/*
 * Measures a centred crop frame inside the view's own bounds and reports its size and top-left
 * point through CropFrameInfo. The frame width is the view's shorter side, and its height is that
 * width divided by frameScale. Both are recomputed on every size change, so the getters return
 * zeros until the view has been laid out.
 */
package com.cyvabex.im.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.cyvabex.im.util.DisplayUtils;

public class StickerCropFrameView extends View implements CropFrameInfo {
    private Paint paint;
    private Path rectPath;
    private Path circlePath;
    private PorterDuffXfermode clearMode;

    private float density;

    private float viewWidth;
    private float viewHeight;
    private float frameWidth;
    private float frameHeight;
    /**
     * The frame's width-to-height ratio; it is fixed at 1 here, which makes the frame square.
     */
    private float frameScale;

    public StickerCropFrameView(Context context) {
        super(context);
        initView();
    }

    public StickerCropFrameView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StickerCropFrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectPath = new Path();
        circlePath = new Path();
        density = DisplayUtils.dpToPxDefault(1.0f);

        frameScale = 1;
        // Forces software rendering for this view's layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
        // For example, a 1080x1920 view gives a 1080x1080 frame.
        this.frameWidth = w > h ? h : w;
        this.frameHeight = this.frameWidth / this.frameScale;

        // Both paths are centred on (0,0), not on the view's top-left corner; w / 2 is integer
        // division, so odd sizes lose half a pixel.
        rectPath.addRect(-w / 2, -h / 2, w / 2, h / 2, Path.Direction.CW);
        circlePath.addCircle(.0f, .0f, this.frameHeight / 2.0f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public float getFrameScale() {
        return this.frameScale;
    }

    @Override
    public float getFrameWidth() {
        return this.frameWidth;
    }

    @Override
    public float getFrameHeight() {
        return this.frameHeight;
    }

    @Override
    public PointF getFramePosition() {
        // Centres the frame in the view; a 1080x1920 view gives (0, 420).
        float y = (this.viewHeight - this.frameHeight) / 2.0f;
        float x = (this.viewWidth - this.frameWidth) / 2.0f;
        return new PointF(x, y);
    }
}
