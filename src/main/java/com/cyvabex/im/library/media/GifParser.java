package com.cyvabex.im.library.media;

import android.graphics.BitmapFactory;

/**
 * Reads a GIF's size without decoding its frames.
 */
public class GifParser {

    public static class GifParams {
        public String path;
        public int width;
        public int height;

        @Override
        public String toString() {
            return "GifParams{path=" + path + ", width=" + width + ", height=" + height + "}";
        }
    }

    /**
     * The GIF's path and size, or null when the file isn't a readable image.
     */
    public static GifParams parse(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        GifParams params = new GifParams();
        params.path = path;
        params.width = options.outWidth;
        params.height = options.outHeight;
        return params;
    }
}
