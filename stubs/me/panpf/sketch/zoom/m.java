// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: the zoom
// scales that an app hands the zoomer.
package me.panpf.sketch.zoom;

import android.content.Context;
import android.widget.ImageView;

public interface m {

    /** Works the scales out for new sizes (read mode: long images fill the screen's width or height). */
    void a(Context context, j sizes, ImageView.ScaleType scaleType, float rotateDegrees, boolean readMode);

    /** The smallest scale. */
    float a();

    /** The largest scale. */
    float b();

    /** The scale the image is first shown at. */
    float c();

    /** The scales a double tap steps through. */
    float[] d();

    /** Back to the values before any image. */
    void e();
}
