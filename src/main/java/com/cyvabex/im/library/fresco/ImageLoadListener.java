/*
 * Callbacks reporting a loaded image by path, as a Bitmap or a base64 string.
 */
package com.cyvabex.im.library.fresco;

import android.graphics.Bitmap;

public interface ImageLoadListener {

    void onImageLoaded(String absPath, Bitmap bitmap);

    void onImageFileLoaded(String absPath, String base64);

}
