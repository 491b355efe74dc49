/*
 * Checks whether a path names an existing file, treating a null or empty path as absent and
 * returning false.
 */
package com.cyvabex.im.audio.util;

import android.text.TextUtils;

import java.io.File;

public class AudioFileUtils {

    /**
     * 判断文件是否已存在
     */
    public static boolean fileExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }
}
