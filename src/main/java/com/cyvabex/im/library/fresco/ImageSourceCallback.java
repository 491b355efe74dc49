/*
 * Callbacks reporting image fetch progress, then the ready file or path.
 */
package com.cyvabex.im.library.fresco;

import java.io.File;

public interface ImageSourceCallback {

    void onProgress(int progress);

    void onFileReady(File imageFile);

    void onPathReady(String path);

}
