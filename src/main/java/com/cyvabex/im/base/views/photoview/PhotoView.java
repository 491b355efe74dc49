/*
 * Shows a drawable that can be pinch-zoomed, double-tap zoomed and dragged while zoomed. The
 * platform ImageView always runs in MATRIX mode here, and the caller's scale type is kept
 * separately. updateBaseMatrix turns that type into baseMatrix, and the gesture listeners edit
 * suppMatrix. applyMatrix combines the two into drawMatrix and installs it; each change to either
 * matrix ends by calling it. A new drawable, a size change or a new scale type rebuilds the base,
 * and a new drawable or turning zoom off also clears the user's zoom.
 */
package com.cyvabex.im.base.views.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that the user can zoom with two fingers or a double tap and drag while zoomed.
 * The image is first placed by the requested scale type; the zoom is applied on top of that.
 */
public class PhotoView extends AppCompatImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * The scale type callers see and updateBaseMatrix obeys; it never holds MATRIX, which is only
     * used internally.
     */
    private ScaleType requestedScaleType = ScaleType.FIT_CENTER;
    private boolean zoomable = true;
    private float maximumScale = 3.0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // super.getScaleType bypasses the override and returns what the superclass constructor
        // stored from XML through the null-guarded branch of setScaleType; MATRIX from XML is
        // ignored, so the FIT_CENTER default stays.
        ScaleType xmlScaleType = super.getScaleType();
        if (xmlScaleType != ScaleType.MATRIX) {
            requestedScaleType = xmlScaleType;
        }
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scales up to 1.01 count as unzoomed, so a drag on an unzoomed image moves
                // nothing.
                if (getScale() <= 1.01f) {
                    return false;
                }
                // GestureDetector reports the distance as previous minus current position, so it
                // is negated to make the image follow the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: any zoom is dropped; otherwise it zooms by 2 around the tap,
                // or only to maximumScale when that is smaller, so from scale 1 with a maximum of
                // 1.5 the target is 1.5.
                if (getScale() > 1.01f) {
                    suppMatrix.reset();
                    applyMatrix();
                } else {
                    zoomBy(Math.min(2.0f, maximumScale), e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            suppMatrix.reset();
            applyMatrix();
        }
    }

    /**
     * The current zoom is left as it is and the next zoomBy clamps it: at scale 3 after setting 2,
     * a pinch factor of 1.1 gives target min(2, 3.3) = 2 and a post-scale of 2/3.
     */
    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /**
     * Shows the image through the given matrix; later gestures continue from there.
     */
    public void setDisplayMatrix(Matrix matrix) {
        if (matrix == null) {
            return;
        }
        // drawMatrix is suppMatrix times baseMatrix, so the requested matrix is reached with
        // suppMatrix = matrix times the inverse of baseMatrix; if baseMatrix cannot be inverted,
        // suppMatrix keeps its old value.
        Matrix inverse = new Matrix();
        if (baseMatrix.invert(inverse)) {
            suppMatrix.setConcat(matrix, inverse);
        }
        applyMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (baseMatrix == null) {
            // called from ImageView's constructor, before this class is set up
            super.setScaleType(scaleType);
            return;
        }
        // MATRIX is refused after construction because the base needs a real fit type.
        if (scaleType == ScaleType.MATRIX) {
            return;
        }
        requestedScaleType = scaleType;
        updateBaseMatrix();
    }

    @Override
    public ScaleType getScaleType() {
        // requestedScaleType is still null while the superclass constructor runs, before field
        // initialisers, so the superclass value answers then.
        return requestedScaleType == null ? super.getScaleType() : requestedScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Null during the superclass constructor, which may set a drawable from XML before the
        // matrices exist.
        if (baseMatrix == null) {
            return;
        }
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a scrolling parent is told not to take the drag away.
        if (getScale() > 1.01f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // The resulting zoom is clamped to the range 1 to maximumScale, and only the ratio is
        // applied about the focus: at scale 2.8, factor 1.2 and maximum 3, the target is 3 and the
        // post-scale 3/2.8, about 1.07.
        float target = Math.max(1.0f, Math.min(maximumScale, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // Without a drawable, an intrinsic size or a laid-out content area, the base stays
        // identity.
        if (drawable == null || viewW <= 0 || viewH <= 0) {
            applyMatrix();
            return;
        }
        int drawW = drawable.getIntrinsicWidth();
        int drawH = drawable.getIntrinsicHeight();
        if (drawW <= 0 || drawH <= 0) {
            applyMatrix();
            return;
        }
        float scaleW = (float) viewW / drawW;
        float scaleH = (float) viewH / drawH;
        RectF src = new RectF(0, 0, drawW, drawH);
        RectF dst = new RectF(0, 0, viewW, viewH);
        switch (requestedScaleType) {
            case CENTER:
                baseMatrix.postTranslate((viewW - drawW) / 2f, (viewH - drawH) / 2f);
                break;
            case CENTER_CROP: {
                // The larger ratio covers both sides: 50x50 into 100x200 gives 4, so 200x200
                // shifted left by 50.
                float scale = Math.max(scaleW, scaleH);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewW - drawW * scale) / 2f, (viewH - drawH * scale) / 2f);
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1.0f, Math.min(scaleW, scaleH));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewW - drawW * scale) / 2f, (viewH - drawH * scale) / 2f);
                break;
            }
            case FIT_START:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            case FIT_XY:
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            default:
                // Reached only by FIT_CENTER, since requestedScaleType never holds MATRIX.
                baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
        }
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies suppMatrix after the fit, so zoom and pan work in view pixels, the
        // same coordinates as the gesture focus points.
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
}
