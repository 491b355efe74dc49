/*
 * Prepares outgoing still-image attachments by copying or renaming them into the app's images
 * folder and re-encoding them at a capped size. processAttachment picks the source file by action.
 * updateAttachment runs compressFile on that file and, on success, copies the new path, name and
 * length back into the attachment. compressFile decodes the image, writes a sibling '.temp' file
 * as PNG or JPEG according to the source's detected MIME type, then swaps it in for the source.
 * getMediaDir resolves and creates the per-type folders that hold the copies.
 */
package com.cyvabex.im.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.e.BitmapLoader;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 负责压缩图片文件.
 *
 */
public class ImageCompressor {

    /**
     * 对原始大图进行压缩.
     */
    public static void processAttachment(ImageMsg attachment, int mediaType, int action) throws IOException {
        // Only media type 2 with a non-GIF MIME type goes on; anything else is returned untouched.
        if (!isStaticImage(attachment, mediaType)) {
            return;
        }
        // Actions 0 and 1 compress a copy in the images folder, so the file at the original
        // localPath is not rewritten; action 2 compresses in place; any other action does nothing.
        if (1 == action || action == 0) {
            // The suffix test is case-sensitive on whole strings, so only all-lower or all-upper
            // jpg, png and jpeg pass; 'a.Jpg' or 'a.webp' take this branch.
            if (!attachment.fileName.endsWith("jpg")
            && !attachment.fileName.endsWith("JPG")
            && !attachment.fileName.endsWith("png")
            && !attachment.fileName.endsWith("PNG")
            && !attachment.fileName.endsWith("jpeg")
            && !attachment.fileName.endsWith("JPEG")) {
                // 如果传过来的不是jpg，转为jpg.
                File inputFile = new File(attachment.localPath);
                // Example: 'pic.webp' becomes 'pic.jpg' and 'pic' becomes 'pic.jpg'; the bytes are
                // copied unchanged and only become JPEG (or PNG, if the decoder reports image/png)
                // when compressFile re-encodes them.
                int dotPosition = attachment.fileName.lastIndexOf('.');
                if (dotPosition == -1) { // 没有点？
                    attachment.fileName = attachment.fileName + ".jpg";
                } else {
                    // 替换扩展名
                    attachment.fileName = attachment.fileName.substring(0, dotPosition) + ".jpg";
                }
                String filePathTemp = AppUtils.getUniqueFilePath(getMediaDir(2), attachment.fileName);
                File fileOutput = new File(filePathTemp);
                IOUtils.copyFile(inputFile, fileOutput);
                updateAttachment(attachment, filePathTemp, mediaType);
            } else if (attachment.size > 153600L) {
                // 文件过大需要压缩
                File inputFile = new File(attachment.localPath);
                String filePathTemp = AppUtils.getUniqueFilePath(getMediaDir(2), attachment.fileName);
                File fileOutput = new File(filePathTemp);
                IOUtils.copyFile(inputFile, fileOutput);
                updateAttachment(attachment, filePathTemp, mediaType);
            }
        } else if (2 == action && attachment.size > 153600L) {
            // 直接压缩原文件
            updateAttachment(attachment, attachment.localPath, mediaType);
        }
    }

    /**
     * 取存储各种媒体类型的目录.
     */
    public static File getMediaDir(int mediaType) {
        // When StorageUtils reports the storage check disabled, no folder is returned at all.
        if (StorageUtils.isStorageCheckDisabled()) {
            return null;
        }
        // Media lives under a 'friendium' folder at the external storage root; a .nomedia marker
        // goes into it and into each subfolder only when that folder exists or could be created.
        File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "friendium");
        boolean success = rootDir.isDirectory() || rootDir.mkdirs();
        if (success) {
            IOUtils.createNoMediaFile(rootDir);
        }

        // Type 2 maps to images, 3 and 23 to audio, 5 to video, 10 to file and 7 to maps; the
        // subfolder is returned even if mkdirs failed, and other types throw.
        if (mediaType == 2) {  // 图片
            rootDir = new File(rootDir, "images");
            success = rootDir.isDirectory() || rootDir.mkdirs();
            if (success) {
                IOUtils.createNoMediaFile(rootDir);
            }
        } else if (mediaType == 3 || mediaType == 23) { // 音频
            rootDir = new File(rootDir, "audio");
            success = rootDir.isDirectory() || rootDir.mkdirs();
            if (success) {
                IOUtils.createNoMediaFile(rootDir);
            }
        } else if (mediaType == 5) { // 视频
            rootDir = new File(rootDir, "video");
            success = rootDir.isDirectory() || rootDir.mkdirs();
            if (success) {
                IOUtils.createNoMediaFile(rootDir);
            }
        } else if (mediaType == 10) {  //其他文件
            rootDir = new File(rootDir, "file");
            success = rootDir.isDirectory() || rootDir.mkdirs();
            if (success) {
                IOUtils.createNoMediaFile(rootDir);
            }
        } else if (mediaType == 7) {
            // 地图截图
            rootDir = new File(rootDir, "maps");
            success = rootDir.isDirectory() || rootDir.mkdirs();
            if (success) {
                IOUtils.createNoMediaFile(rootDir);
            }
        } else {
            throw new IllegalArgumentException("hey, what are you passing in ? " + mediaType);
        }

        return rootDir;
    }

    public static boolean isStaticImage(ImageMsg attachment, int mediaType) {
        // attachment.mimeType must be non-null, since startsWith is called on it directly.
        return mediaType == 2 && !attachment.mimeType.startsWith("image/gif");
    }

    /**
     * 更新附件的属性值.
     */
    private static void updateAttachment(ImageMsg attachment, String filePathTemp, int mediaType) throws IOException {
        // Errors from compressFile are caught and logged here, so no IOException escapes, and on
        // failure the attachment keeps its previous localPath and size.
        try {
            boolean flag = compressFile(filePathTemp, mediaType);
            if (flag) {
                File f = new File(filePathTemp);
                attachment.localPath = f.getAbsolutePath();
                attachment.fileName = f.getName();
                attachment.size = f.length();
            }
        } catch (Exception e) {
            FriendiumLog.error("compressImage Exception:" + e.getMessage());
        }
    }

    /**
     * 压缩图片文件，成功后替换原文件.
     *
     */
    public static boolean compressFile(String filenameTemp, int mediaType) throws IOException {
        // Output goes to a sibling such as 'a.jpg.temp', so the source stays readable while it is
        // decoded and probed.
        File targetFile = new File(filenameTemp + ".temp");
        FileOutputStream fos = null;
        try {
            int quality = 100;
            Bitmap b;
            // Media type 1 is loaded at full size and saved at quality 50 above 1 MB (1024 × 1024
            // bytes), otherwise 70; other types go through decodeScaledBitmap and keep quality
            // 100.
            if (1 == mediaType) {
                b = BitmapLoader.loadBitmap(filenameTemp);
                if (new File(filenameTemp).length() > 1024*1024) {
                    quality = 50;
                } else {
                    quality = 70;
                }
            } else {
                // A decode failure or OutOfMemoryError becomes a null bitmap, which returns false
                // and leaves the source file as it was.
                try {
                    b = decodeScaledBitmap(filenameTemp, 150f, 1080, 1920);
                } catch (IOException e) {
                    FriendiumLog.logThrowable(e);
                    b = null;
                } catch (OutOfMemoryError e) {
                    FriendiumLog.logThrowable(e);
                    b = null;
                }
            }

            if (b == null) return false;
            // 只读取图片信息以判断类型
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the header, filling outMimeType without allocating
            // pixels; image/png stays PNG (lossless, so quality has no effect) and every other or
            // unknown type becomes JPEG.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filenameTemp, options);// 此时返回bm为空
            String mimeType = options.outMimeType;
            fos = new FileOutputStream(targetFile);
            boolean written;
            if (!TextUtils.isEmpty(mimeType) && TextUtils.equals(mimeType, "image/png")) {
                written = b.compress(Bitmap.CompressFormat.PNG, quality, fos);
            } else {
                written = b.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            }
            // The stream is closed before the swap so the temp file is complete; recycle runs even
            // if close throws.
            try {
                fos.close();
            } finally {
                b.recycle();
            }
            if (!written) {
                return false;
            }
            // 删除原文件
            File originalFile = new File(filenameTemp);
            if (originalFile.exists()) {
                originalFile.delete();
            }
            // 重命名
            targetFile.renameTo(originalFile);
            return true;
        } finally {
            // On every exit this closes the stream if an exception came before the explicit close
            // and deletes a leftover temp file; errors during this cleanup are swallowed.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            } catch (IOException ioe) {

            }
        }
    }


    /**
     * 解码图片文件，宽高都大于720时缩小到短边为720.
     */
    public static Bitmap decodeScaledBitmap(String photoUri, float maxImageSize, int maxWidth, int maxHeight) throws OutOfMemoryError, IOException {
        Bitmap bitmap;

        try {
            bitmap = AppUtils.decodeSampledBitmap(photoUri, maxWidth, maxHeight);

            if (bitmap != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoUri, options);
                String mimeType = options.outMimeType;

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if (!TextUtils.isEmpty(mimeType) && TextUtils.equals(mimeType, "image/png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }

                // Only when both sides exceed 720 is the short side brought to 720, ratio kept by
                // integer division: 1440 × 1080 gives 960 × 720, 1080 × 1920 gives 720 × 1280, a
                // square 1000 × 1000 takes the else branch to 720 × 720, and 1000 × 700 is
                // returned unchanged.
                if (bitmap.getWidth() > 720 && bitmap.getHeight() > 720) {
                    // 宽高都大于720px，即缩小
                    int newWidth;
                    int newHeight;
                    Bitmap newBitmap;
                    if (bitmap.getWidth() > bitmap.getHeight()) {   // 横向图片
                        // 高缩放到720
                        newWidth = bitmap.getWidth() * 720 / bitmap.getHeight();
                        newHeight = 720;
                    } else { // 纵向图片
                        newWidth = 720;
                        newHeight = bitmap.getHeight() * 720 / bitmap.getWidth();
                    }
                    // extractThumbnail returns a new bitmap of exactly the computed size,
                    // center-cropping where ratios differ; with the ratio kept above, only
                    // rounding is cropped.
                    newBitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
                    bitmap = newBitmap;
                }
            }
        } catch (OutOfMemoryError e) {
            throw e;
        }

        return bitmap;
    }
}
