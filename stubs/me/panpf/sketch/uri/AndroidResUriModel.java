// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: the uri of
// an app resource, as SketchImageView displays it.
package me.panpf.sketch.uri;

public class AndroidResUriModel {

    public static final String SCHEME = "android.resource://";

    public static String makeUri(String packageName, int resId) {
        return SCHEME + packageName + "/" + resId;
    }
}
