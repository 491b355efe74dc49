// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: the options
// of a SketchImageView's display.
package me.panpf.sketch.request;

public class DisplayOptions {

    private boolean enabled;

    /** An option the caller turns on; this stand-in keeps it and shows images the same either way. */
    public DisplayOptions a(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
