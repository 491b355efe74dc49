/*
 * Contract for creating a BitmapRegionDecoder on each call; opening the image source may throw
 * IOException.
 */
package com.cyvabex.im.library.largeimage.decoder;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public interface RegionDecoderFactory {
    BitmapRegionDecoder newRegionDecoder() throws IOException;
}
