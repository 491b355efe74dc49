/*
 * Maps a file path to a UI category code by its extension, returning -1 for anything not
 * recognized.
 */
package com.cyvabex.im.util;

import android.text.TextUtils;

public class FileTypeUtil {
    // 文件类型跟现在UI的关系 0apk 1视频 2图片 3文档 4音乐 5压缩包 -1 其他

    public static int getFileType(String filePath) {
        // Null or empty paths, and paths with no listed extension, return -1; for example
        // "backup.tar.gz" gives -1.
        if (!TextUtils.isEmpty(filePath)) {
            // Lowercasing first makes the matching ignore case. Example: "Clip.RMVB" becomes
            // "clip.rmvb", which fails ".rm" but matches ".rmvb", giving 1.
            filePath = filePath.toLowerCase();

            //apk
            if (filePath.endsWith(".apk")) {
                // Groups are tested in the order apk, video, document, music, image, archive, and
                // the first hit wins.
                return 0;
            }

            //视频
            if (filePath.endsWith(".avi")
                    || filePath.endsWith(".flv")
                    || filePath.endsWith(".mp4")
                    || filePath.endsWith(".mkv")
                    || filePath.endsWith(".rm")
                    || filePath.endsWith(".rmvb")
                    || filePath.endsWith(".wmv")
                    || filePath.endsWith(".swf")
                    || filePath.endsWith(".3gp")
                    || filePath.endsWith(".mov")
                    || filePath.endsWith(".vob")
                    || filePath.endsWith(".mpg")
                    ) {
                return 1;
            }

            //文档
            if (filePath.endsWith(".chm")
                    || filePath.endsWith(".txt")
                    || filePath.endsWith(".doc")
                    || filePath.endsWith(".docx")
                    || filePath.endsWith(".log")
                    || filePath.endsWith(".xls")
                    || filePath.endsWith(".xlsx")
                    || filePath.endsWith(".ppt")
                    || filePath.endsWith(".pptx")
                    || filePath.endsWith(".html")
                    || filePath.endsWith(".ini")
                    || filePath.endsWith(".inf")
                    || filePath.endsWith(".pdf")
                    || filePath.endsWith(".wps")
                    || filePath.endsWith("rtf")
                    || filePath.endsWith(".hlp")
                    || filePath.endsWith(".dot")) {
                return 3;
            }

            //音乐
            if (filePath.endsWith(".mp3")
                    || filePath.endsWith(".flac")
                    || filePath.endsWith(".m4a")
                    || filePath.endsWith(".mid")
                    || filePath.endsWith(".wav")
                    || filePath.endsWith(".wma")
                    || filePath.endsWith(".ogg")
                    || filePath.endsWith(".ape")
                    || filePath.endsWith(".acc")
                    || filePath.endsWith(".aac")
                    || filePath.endsWith(".opus")) {
                return 4;
            }

            //图片
            if (filePath.endsWith(".bmp")
                    || filePath.endsWith(".jpg")
                    || filePath.endsWith(".gif")
                    || filePath.endsWith(".png")
                    || filePath.endsWith(".jpeg")
            ) {
                // Images are tested after music and documents; no extension appears in two groups,
                // so the order changes no result.
                return 2;
            }

            //压缩包
            if (filePath.endsWith(".zip")
                    || filePath.endsWith(".rar")
                    || filePath.endsWith(".7z")
                    || filePath.endsWith(".iso")
                    || filePath.endsWith(".cab")) {
                return 5;
            }
        }

        return -1;
    }
}
