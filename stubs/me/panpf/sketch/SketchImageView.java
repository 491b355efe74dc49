// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: an ImageView
// that shows the image of a uri (a file path, file:// or android.resource://), decoded by Android's
// BitmapFactory at a size the screen can show, and that zooms with an ImageZoomer once zoom is on.
package me.panpf.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import me.panpf.sketch.request.DisplayOptions;
import me.panpf.sketch.uri.AndroidResUriModel;
import me.panpf.sketch.zoom.ImageZoomer;

public class SketchImageView extends ImageView {

    private static final String FILE_SCHEME = "file://";

    private final DisplayOptions options = new DisplayOptions();
    private ImageZoomer zoomer;
    /** The size of the image shown, before it was sampled down. */
    private int imageWidth;
    private int imageHeight;

    public SketchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayOptions getOptions() {
        return options;
    }

    public void setZoomEnabled(boolean enabled) {
        if (enabled && zoomer == null) {
            zoomer = new ImageZoomer(this);
            updateZoomer();
        } else if (!enabled && zoomer != null) {
            zoomer.recycle();
            zoomer = null;
        }
    }

    /** The zoomer, or null while zoom is off. */
    public ImageZoomer getZoomer() {
        return zoomer;
    }

    /**
     * Hook for a subclass, run when the image is to be put back where it came from; this view never
     * runs it by itself.
     */
    public void a() {
    }

    /** Displays the image of the uri; a uri that can't be decoded leaves the view as it was. */
    public void b(String uri) {
        if (uri == null) {
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        Bitmap bitmap;
        if (uri.startsWith(AndroidResUriModel.SCHEME)) {
            int resId;
            try {
                resId = Integer.parseInt(Uri.parse(uri).getLastPathSegment());
            } catch (NumberFormatException e) {
                return;
            }
            BitmapFactory.decodeResource(getResources(), resId, bounds);
            BitmapFactory.Options decode = sampled(bounds);
            bitmap = BitmapFactory.decodeResource(getResources(), resId, decode);
        } else {
            String path = uri.startsWith(FILE_SCHEME) ? uri.substring(FILE_SCHEME.length()) : uri;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options decode = sampled(bounds);
            bitmap = BitmapFactory.decodeFile(path, decode);
        }
        if (bitmap == null) {
            return;
        }
        imageWidth = bounds.outWidth;
        imageHeight = bounds.outHeight;
        super.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
        updateZoomer();
    }

    /** Any other drawable counts at its own size. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        imageWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
        imageHeight = drawable == null ? 0 : drawable.getIntrinsicHeight();
        super.setImageDrawable(drawable);
        updateZoomer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateZoomer();
    }

    private void updateZoomer() {
        if (zoomer != null) {
            zoomer.update(imageWidth, imageHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomer != null) {
            return zoomer.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /** Sampled down by powers of two until the image has at most twice the screen's pixels. */
    private BitmapFactory.Options sampled(BitmapFactory.Options bounds) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        long maxPixels = 2L * Math.max(metrics.widthPixels, 1) * Math.max(metrics.heightPixels, 1);
        int sampleSize = 1;
        while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > maxPixels) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }
}
