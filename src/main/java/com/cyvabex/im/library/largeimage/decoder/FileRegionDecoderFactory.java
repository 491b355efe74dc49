/*
 * Creates a BitmapRegionDecoder for a file path given at construction; the no-argument constructor
 * leaves the path null, and only the other constructor sets it.
 */
package com.cyvabex.im.library.largeimage.decoder;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public class FileRegionDecoderFactory implements RegionDecoderFactory {

    private String path;

    public FileRegionDecoderFactory() {
    }

    public FileRegionDecoderFactory(String filePath) {
        this.path = filePath;
    }

    public String getPath() {
        return path;
    }

    @Override
    public BitmapRegionDecoder newRegionDecoder() throws IOException {
        return BitmapRegionDecoder.newInstance(path, false);
    }
}
