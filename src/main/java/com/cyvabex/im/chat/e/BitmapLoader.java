/*
 * Decodes an image file into a Bitmap by going from a path string to a File, then to a
 * FileInputStream, then to BitmapFactory. Each overload hands off to the next, so all decoding
 * ends in decodeStream. A null or empty path, a null File or a file that cannot be opened gives
 * null instead of an exception. The stream is closed after decoding.
 */
package com.cyvabex.im.chat.e;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {


    /**
     * 加载图片
     */
    public static Bitmap loadBitmap(String realPath) {
        return loadBitmap(realPath, null);
    }


    /**
     * 加载图片
     */
    public static Bitmap loadBitmap(String realPath, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        // A null or empty path skips decoding completely, so the caller gets null.
        if (!TextUtils.isEmpty(realPath)) {
            File mFile = new File(realPath);
            bitmap = loadBitmap(mFile, options);
        }
        return bitmap;
    }



    /**
     * 加载图片
     */
    public static Bitmap loadBitmap(File path, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        if (path != null) {
            try {
                fis = new FileInputStream(path);
                bitmap = decodeStream(fis, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // fis stays null when the file cannot be opened, so closing is only attempted on a
                // stream that was actually created.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(is, null, options);
    }
}
