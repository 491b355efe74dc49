// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: what Sketch
// is set up with; here only the test for long images.
package me.panpf.sketch;

import android.content.Context;

import me.panpf.sketch.decode.k;

public class Configuration {

    private final k longImageCheck;

    Configuration(Context context) {
        longImageCheck = new k(context);
    }

    /** The test for long images (read mode). */
    public k o() {
        return longImageCheck;
    }
}
