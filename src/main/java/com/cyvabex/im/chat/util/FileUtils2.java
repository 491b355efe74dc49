/*
 * Sorts a file name into a small integer category by its lowercase suffix, and turns a byte count
 * into a short size string using 1024-based units. The two static methods share only the unit
 * constants, and neither touches the file system.
 */
package com.cyvabex.im.chat.util;

import android.text.TextUtils;

import java.util.Locale;

public class FileUtils2 {

    /**
     * The units are powers of 1024, not 1000. GIGABYTE is 2^30, which still fits in an int, and
     * formatFileSize widens each constant to long before comparing.
     */
    public static int KILOBYTE = 1024;
    public static int MEGABYTE = KILOBYTE * KILOBYTE;
    public static int GIGABYTE = MEGABYTE * KILOBYTE;

    /**
     * The result codes are 0 app package, 1 video, 2 picture, 3 document, 4 audio and 5 archive; a
     * null, empty or unmatched name gives -1. The groups are tested in order and the first suffix
     * match wins, so "movie.MP4" becomes "movie.mp4" and gives 1, while "notes.txt.bak" gives -1.
     */
    public static int getFileType(String fileName) {

        if (!TextUtils.isEmpty(fileName)) {
            // Lowercasing makes every suffix test case-insensitive. It uses the default locale
            // because no locale argument is passed.
            fileName = fileName.toLowerCase();

            // App
            if (fileName.endsWith(".apk")) {
                return 0;
            }
            // video file
            else if (fileName.endsWith(".avi") ||
                    fileName.endsWith(".flv") ||
                    fileName.endsWith(".mp4") ||
                    fileName.endsWith(".mkv") ||
                    fileName.endsWith(".rm") ||
                    fileName.endsWith(".rmvb") ||
                    fileName.endsWith(".wmv") ||
                    fileName.endsWith(".swf") ||
                    fileName.endsWith(".3gp") ||
                    fileName.endsWith(".mov") ||
                    fileName.endsWith(".vob") ||
                    fileName.endsWith(".mpg")) {
                return 1;
            }
            // document
            else if (fileName.endsWith(".chm") ||
                    fileName.endsWith(".txt") ||
                    fileName.endsWith(".doc") ||
                    fileName.endsWith(".docx") ||
                    fileName.endsWith(".log") ||
                    fileName.endsWith(".xls") ||
                    fileName.endsWith(".xlsx") ||
                    fileName.endsWith(".ppt") ||
                    fileName.endsWith(".pptx") ||
                    fileName.endsWith(".html") ||
                    fileName.endsWith(".ini") ||
                    fileName.endsWith(".inf") ||
                    fileName.endsWith(".pdf") ||
                    fileName.endsWith(".wps") ||
                    fileName.endsWith("rtf") ||
                    fileName.endsWith(".hlp") ||
                    fileName.endsWith(".dot")) {
                return 3;
            }
            // audio
            else if (fileName.endsWith(".mp3") ||
                    fileName.endsWith(".flac") ||
                    fileName.endsWith(".m4a") ||
                    fileName.endsWith(".mid") ||
                    fileName.endsWith(".wav") ||
                    fileName.endsWith(".wma") ||
                    fileName.endsWith(".ogg") ||
                    fileName.endsWith(".ape") ||
                    fileName.endsWith(".acc") ||
                    fileName.endsWith(".aac")) {
                return 4;
            }
            // picture
            else if (fileName.endsWith(".bmp") ||
                    fileName.endsWith(".jpg") ||
                    fileName.endsWith(".gif") ||
                    fileName.endsWith(".png") ||
                    fileName.endsWith(".jpeg")) {
                return 2;
            }
            // zip
            else if (fileName.endsWith(".zip") ||
                    fileName.endsWith(".rar") ||
                    fileName.endsWith(".7z") ||
                    fileName.endsWith(".iso") ||
                    fileName.endsWith(".cab")) {
                return 5;
            }
        }
        // Reached for a null or empty name and for any suffix not listed above.
        return -1;
    }

    /**
     * Sizes below 1024 print as whole bytes; larger sizes are divided by the largest unit they
     * reach and printed with two decimals. For example, 1536 becomes 1.5 and then "1.50KB", and
     * 5000000 / 1048576 ≈ 4.768 gives "4.77MB". Zero and negative values both give "0B".
     */
    public static String formatFileSize(long sizeByte) {

        if (sizeByte <= 0) {
            return "0B";
        }
        else if (sizeByte < KILOBYTE) {
            return sizeByte + "B";
        }
        else if (sizeByte < MEGABYTE) {
            // The cast comes before the division so the fraction is not truncated. Locale.US keeps
            // '.' as the decimal separator whatever the device locale.
            float sizeKB = (float) sizeByte / KILOBYTE;
            return String.format(Locale.US, "%.2f", sizeKB) + "KB";
        }
        else if (sizeByte < GIGABYTE) {
            float sizeMB = (float) sizeByte / MEGABYTE;
            return String.format(Locale.US, "%.2f", sizeMB) + "MB";
        }
        else {
            // No unit above GB exists, so 5 TB (5·2^40 bytes) shows as "5120.00GB".
            float sizeGB = (float) sizeByte / GIGABYTE;
            return String.format(Locale.US, "%.2f", sizeGB) + "GB";
        }
    }

}
