// Stand-in for the Sketch image library (me.panpf.sketch), not served by any registry: the sizes a
// zoom computation works from.
package me.panpf.sketch.zoom;

public class j {

    /** The view's size. */
    public final Size a = new Size();
    /** The image's own size (before it was sampled down for display). */
    public final Size b = new Size();
    /** The size of the drawable shown. */
    public final Size c = new Size();

    public static class Size {
        private int width;
        private int height;

        void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** The width. */
        public int a() {
            return width;
        }

        /** The height. */
        public int b() {
            return height;
        }
    }
}
