// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: tells long
// images, the ones that read mode shows filling one side of the screen and scrolling along the
// other.
package me.panpf.sketch.decode;

import android.content.Context;
import android.util.DisplayMetrics;

public class k {

    /** How many times longer than the screen's own proportion an image must be to count as long. */
    private static final float LONG_FACTOR = 2f;

    private final Context context;

    public k(Context context) {
        this.context = context;
    }

    /** Whether an image of this size is long from top to bottom: shown filling the width. */
    public boolean a(int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screen = Math.max(metrics.heightPixels, 1) / (float) Math.max(metrics.widthPixels, 1);
        return imageHeight / (float) imageWidth >= screen * LONG_FACTOR;
    }

    /** Whether an image of this size is long from side to side: shown filling the height. */
    public boolean b(int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screen = Math.max(metrics.widthPixels, 1) / (float) Math.max(metrics.heightPixels, 1);
        return imageWidth / (float) imageHeight >= screen * LONG_FACTOR;
    }
}
