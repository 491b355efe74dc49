// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: zooms the
// image of a SketchImageView through the view's image matrix. The scales come from the app's zoom
// scales (m); a pinch zooms, a double tap steps to the next scale and back, a drag moves a zoomed
// image, a tap is the view's click and a long press its long click.
package me.panpf.sketch.zoom;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageZoomer {

    /** Scroll edge: at the start (top or left). */
    private static final int EDGE_START = 0;
    /** Scroll edge: at the end (bottom or right). */
    private static final int EDGE_END = 1;
    /** Scroll edge: the image fits, so at both. */
    private static final int EDGE_BOTH = 2;
    /** Scroll edge: at neither. */
    private static final int EDGE_NONE = -1;

    private static final float EPSILON = 0.01f;

    private final ImageView view;
    private final ImageView.ScaleType scaleType;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private final Matrix matrix = new Matrix();
    private final j sizes = new j();

    private m scales;
    private boolean readMode;
    private int originalWidth;
    private int originalHeight;

    private float scale = 1f;
    private float initialScale = 1f;
    private float translateX;
    private float translateY;

    public ImageZoomer(ImageView imageView) {
        view = imageView;
        scaleType = imageView.getScaleType();
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        gestures = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return view.performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                view.performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(nextScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                translateX -= distanceX;
                translateY -= distanceY;
                apply();
                return true;
            }
        });
        scaleGestures = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** Sets the zoom scales to use. */
    public void a(m zoomScales) {
        scales = zoomScales;
        reset();
    }

    /** Read mode: a long image is first shown filling the screen's width (or height), from its start. */
    public void a(boolean readMode) {
        this.readMode = readMode;
        reset();
    }

    /** Whether the image is at the scale it was first shown at (not zoomed by the user). */
    public boolean q() {
        return Math.abs(scale - initialScale) < EPSILON;
    }

    /** The vertical scroll edge: EDGE_START, EDGE_END, EDGE_BOTH or EDGE_NONE. */
    public int g() {
        return edge(translateY, imageHeight() * scale, view.getHeight());
    }

    /** The horizontal scroll edge: EDGE_START, EDGE_END, EDGE_BOTH or EDGE_NONE. */
    public int f() {
        return edge(translateX, imageWidth() * scale, view.getWidth());
    }

    /** Whether the image is taller than the view, so it can scroll up and down. */
    public boolean d() {
        return imageHeight() * scale > view.getHeight() + EPSILON;
    }

    /** Whether the image is wider than the view, so it can scroll sideways. */
    public boolean e() {
        return imageWidth() * scale > view.getWidth() + EPSILON;
    }

    /** Called by the view when its image or its size changes. */
    public void update(int originalWidth, int originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        reset();
    }

    /** Gives the view its own scale type back. */
    public void recycle() {
        view.setScaleType(scaleType);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress()) {
            handled = gestures.onTouchEvent(event) || handled;
        }
        return handled;
    }

    /** Works out the scales for the image and the view and shows the image at the initial scale. */
    private void reset() {
        Drawable drawable = view.getDrawable();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        if (drawable == null || imageWidth() <= 0 || imageHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            if (scales != null) {
                scales.e();
            }
            return;
        }
        sizes.a.set(viewWidth, viewHeight);
        sizes.b.set(originalWidth > 0 ? originalWidth : imageWidth(), originalHeight > 0 ? originalHeight : imageHeight());
        sizes.c.set(imageWidth(), imageHeight());
        if (scales != null) {
            scales.a(view.getContext(), sizes, scaleType, 0f, readMode);
            initialScale = scales.c();
        } else {
            initialScale = Math.min(viewWidth / (float) imageWidth(), viewHeight / (float) imageHeight());
        }
        scale = initialScale;
        // In read mode an image taller than the view starts at its top; any other is centred.
        translateX = (viewWidth - imageWidth() * scale) / 2;
        translateY = readMode ? 0 : (viewHeight - imageHeight() * scale) / 2;
        apply();
    }

    /** After the initial scale the next larger scale level, else the largest; from any other scale back to the initial one. */
    private float nextScale() {
        if (!q()) {
            return initialScale;
        }
        float target = initialScale;
        if (scales != null) {
            for (float level : scales.d()) {
                if (level > scale + EPSILON) {
                    return level;
                }
            }
            target = Math.max(target, scales.b());
        }
        return target;
    }

    /** Zooms to the scale, held between the smallest and the largest, keeping the point under the focus. */
    private void zoomTo(float newScale, float focusX, float focusY) {
        if (imageWidth() <= 0 || imageHeight() <= 0) {
            return;
        }
        if (scales != null) {
            newScale = Math.max(Math.min(scales.a(), initialScale), Math.min(newScale, Math.max(scales.b(), initialScale)));
        }
        float factor = newScale / scale;
        translateX = focusX - (focusX - translateX) * factor;
        translateY = focusY - (focusY - translateY) * factor;
        scale = newScale;
        apply();
    }

    /** Keeps a larger image covering the view and a smaller one centred, then sets the matrix. */
    private void apply() {
        translateX = bound(translateX, imageWidth() * scale, view.getWidth());
        translateY = bound(translateY, imageHeight() * scale, view.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        view.setImageMatrix(matrix);
    }

    private static float bound(float translate, float content, int viewSize) {
        if (content <= viewSize) {
            return (viewSize - content) / 2;
        }
        return Math.max(viewSize - content, Math.min(0, translate));
    }

    private static int edge(float translate, float content, int viewSize) {
        if (content <= viewSize + EPSILON) {
            return EDGE_BOTH;
        }
        if (translate >= -EPSILON) {
            return EDGE_START;
        }
        if (translate + content <= viewSize + EPSILON) {
            return EDGE_END;
        }
        return EDGE_NONE;
    }

    /** The drawable's size, which the matrix scales. */
    private int imageWidth() {
        Drawable drawable = view.getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    private int imageHeight() {
        Drawable drawable = view.getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }
}
