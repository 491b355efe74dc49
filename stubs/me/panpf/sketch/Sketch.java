// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: the one
// instance of an application, which holds its Configuration.
package me.panpf.sketch;

import android.content.Context;

public class Sketch {

    private static volatile Sketch instance;

    private final Configuration configuration;

    private Sketch(Context context) {
        configuration = new Configuration(context.getApplicationContext());
    }

    /** The instance of the application that the context belongs to. */
    public static Sketch a(Context context) {
        if (instance == null) {
            synchronized (Sketch.class) {
                if (instance == null) {
                    instance = new Sketch(context);
                }
            }
        }
        return instance;
    }

    /** The configuration. */
    public Configuration a() {
        return configuration;
    }
}
