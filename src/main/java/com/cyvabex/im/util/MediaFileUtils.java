/*
 * Helpers for chat media files: building cache and download paths for video messages, sniffing
 * image types from a file's first four bytes, creating and deleting directories, asking the media
 * scanner to index files, and reading video durations. getImageExtension reads the header through
 * readFileHeader and bytesToHex and looks it up in magicNumbers. getVideoPath relies on
 * sanitizeFileName and ensureParentDir. Video durations are memoised in a static map shared by all
 * callers.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MediaFileUtils {
    /**
     * Filled once by the static block below and only read afterwards, by getImageExtension.
     */
    private static final HashMap<String, String> magicNumbers = new HashMap<>();
    private static Method setPermissionsMethod;
    // 时长缓存, key: file Path, value: durations
    private static Map<String, Long> durationCache = new HashMap<>();

    static {
        magicNumbers.put("FFD8FF", "jpg");
        magicNumbers.put("89504E47", "png");
        magicNumbers.put("47494638", "gif");
        magicNumbers.put("474946", "gif");
        magicNumbers.put("424D", "bmp");
    }

    static {
        try {
            // Looks up a hidden platform method by reflection. If the lookup fails, the trace is
            // printed and setPermissionsMethod stays null.
            Class<?> fileCls = Class.forName("android.os.FileUtils");
            setPermissionsMethod = fileCls.getMethod("setPermissions", new Class[]{String.class, int.class, int.class, int.class});
            setPermissionsMethod.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getVideoPath(ChatMessage message) {
        String path = null;
        VideoMsg videoMsg = null;
        // Only the sender's own messages may reuse the original local file, and only while it
        // still exists as a regular file. That early return skips ensureParentDir.
        if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
            VideoMsg videoMsgs = (VideoMsg) message.getExtra();
            if (videoMsgs != null) {
                String videoPath = videoMsgs.localPath;
                if (!TextUtils.isEmpty(videoPath)) {
                    File file = new File(videoPath);
                    if (file.exists() && file.isFile()) {
                        return videoPath;
                    }
                }
            }
        }

        // Otherwise the cache name comes from the md5, or from cacheTime plus fileName when md5 is
        // empty. For example, cacheTime 17 and fileName a.mp4 give discover_17a.mp4, and .mp4 is
        // then appended again.
        if (message.enabled) {
            videoMsg = (VideoMsg) message.getExtra();
            // An enabled message without extra leaves path null, which is returned as is.
            if (videoMsg != null) {
                String videoName = videoMsg.md5;
                if (TextUtils.isEmpty(videoName)) {
                    videoName = "discover_" + videoMsg.cacheTime + videoMsg.fileName;
                }
                videoName = sanitizeFileName(videoName);
                path = StoragePaths.videoCacheDir + videoName + ".mp4";
            }
        } else {
            // Disabled messages are named by their chat id alone.
            path = StoragePaths.videoCacheDir + message.getChatId() + ".mp4";
        }

        // 确保视频的父目录（cache 目录）存在
        if (path != null) {
            MediaFileUtils.ensureParentDir(path);
        }

        return path;
    }

    public static String buildDownloadFileName(ChatMessage message) {
        VideoMsg videoMsg = (VideoMsg) message.getExtra();
        String fileName = videoMsg == null ? "" : videoMsg.fileName;
        String format;
        String videoFileName;

        // Without a name, or without a dot in it, the file becomes <chatId>_<millis>.mp4.
        if (TextUtils.isEmpty(fileName) || !fileName.contains(".")) {
            format = "mp4";
            videoFileName = message.getChatId() + "_" + System.currentTimeMillis() + "." + format;
        } else {
            // 文件名分隔得到文件类型和文件名
            int index = fileName.lastIndexOf(".");
            // Splits at the last dot, so clip.v2.mov keeps format mov and name clip.v2, giving
            // clip.v2_<chatId>_<millis>.mov. A trailing dot leaves an empty format.
            format = fileName.substring(index + 1);
            fileName = fileName.substring(0, index);

            if (fileName != null) {
                fileName = sanitizeFileName(fileName);
            } else {
                fileName = "";
            }
            // 如果原始文件名称已取得，则重新组合下载文件完整名称
            videoFileName = fileName + "_" + message.getChatId() + "_" + System.currentTimeMillis() + "." + format;
        }

        // The device check in AppUtils picks picturesDir, otherwise openAppDir. The millisecond
        // timestamp makes repeat downloads of one message differ unless they fall in the same
        // millisecond.
        return (AppUtils.isXiaomi() ? StoragePaths.picturesDir : StoragePaths.openAppDir) + videoFileName;
    }

    public static boolean isGifFile(String filePath) {
        // Judged by the file's content, not by its extension. An unreadable file gives null and so
        // returns false.
        return "gif".equals(getImageExtension(filePath));
    }

    public static String getImageExtension(String filePath) {
        String header = readFileHeader(filePath);
        // The keys are 8, 6 or 4 hex digits long; the longest leading part of the header that is a
        // key wins, e.g. "89504E47" gives png and "424D3610" gives bmp by its first 4 digits.
        for (int length = 8; header != null && length >= 4; length -= 2) {
            String extension = magicNumbers.get(header.substring(0, length));
            if (extension != null) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Returns the first 4 bytes as exactly 8 uppercase hex digits. A short file leaves zero bytes
     * in the buffer. Any exception returns null, which makes the lookup return null.
     */
    private static String readFileHeader(String file) {
        String fileStreamHex;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[4];
            fileInputStream.read(bytes, 0, bytes.length);
            fileStreamHex = bytesToHex(bytes);
        } catch (Exception e) {
            fileStreamHex = null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return fileStreamHex;
    }

    private static String bytesToHex(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();

        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                // Masking turns the signed byte into 0..255, so -1 prints as FF rather than a
                // negative value. One-digit values get a leading 0, e.g. 10 becomes 0A.
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v).toUpperCase();
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
        // A null or empty array returns null.
        return null;
    }

    /**
     * 获取路径中最后一个 '/' 之后的文件名（含后缀）
     *
     * @param filePath 文件路径
     * @return 文件名，路径为空时返回空串
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        // With no '/', lastIndexOf gives -1, so the whole string is returned. A trailing '/' gives
        // an empty name.
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * 确保指定的文件的父目录都存在。若不存在，则创建
     * @param filePath 文件路径
     */
    public static void ensureParentDir(String filePath) {
        // The path must contain a '/'; without one, substring(0, -1) throws
        // StringIndexOutOfBoundsException. The result of mkdirs is not checked.
        String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File parentFile = new File(parentPath);
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
    }

    // 递归删除文件或目录
    public static void deleteFile(String path) {
        FriendiumLog.verbose("[FileUtils][deleteFileSafe] filePath:" + path);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            FriendiumLog.verbose("[FileUtils][deleteFileSafe] file is dir? :" + file.isDirectory() + "  listFiles:" + file.listFiles());
            // Children are deleted first, so the directory is empty when its own delete runs. If
            // listFiles returns null, the delete of a non-empty directory fails and its result is
            // ignored.
            if (file.isDirectory() && file.listFiles() != null) {
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f.getAbsolutePath());
                }
            }
            file.delete();
        }
    }

    /**
     * 获得app 的公共文件目录
     */
    public static File getAppDirectory() {
        // Returns null when the storage check is disabled, so callers have to handle null.
        if (StorageUtils.isStorageCheckDisabled()) {
            return null;
        }
        String noBakDirName = "Friendium";
        // Builds <external storage>/<name>_open/<name>. The mkdirs results are ignored, so the
        // returned directory may still be missing.
        File appDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), noBakDirName + "_open");
        if (!appDirectory.isDirectory()) {
            appDirectory.mkdirs();
        }

        File noBackupDir = new File(appDirectory, noBakDirName);
        if (!noBackupDir.isDirectory()) {
            noBackupDir.mkdirs();
        }
        return noBackupDir;
    }

    public static void scanMediaFile(Context context, final String filePath, boolean needCopyXiaomi) {
        FriendiumLog.debug("scanFileTest   path = " + filePath);
        //需要复制到system/相册目录下
        if (needCopyXiaomi && AppUtils.isXiaomi()) {
            try {
                String targetPath = StoragePaths.picturesDir + filePath.substring(filePath.lastIndexOf("/") + 1);
                IOUtils.copyFile(new File(filePath), new File(targetPath));
            } catch (Exception e) {
                FriendiumLog.error("scanFileTest  Exception = " + e.getMessage());
            }
        }
        //通知mediascanner更新
        try {
            // The original filePath is scanned, not the copy. A null MIME type lets the scanner
            // infer it from the extension, and the callback only logs the resulting row.
            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{null},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            FriendiumLog.debug("scanFileTest Finished scanning " + path + " New row: " + uri);
                        }
                    });
        } catch (Exception e) {
            FriendiumLog.error("scanFileTest  Exception2 = " + e.getMessage());
        }
    }

    public static boolean isImageFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // This is a suffix test only, so Jpg is rejected and a name like xjpg without a dot is
        // accepted.
        return path.endsWith("jpg")
                || path.endsWith("gif")
                || path.endsWith("png")
                || path.endsWith("jpeg")
                || path.endsWith("bmp")
                || path.endsWith("JPG")
                || path.endsWith("GIF")
                || path.endsWith("PNG")
                || path.endsWith("JPEG")
                || path.endsWith("BMP");
    }

    public static boolean isVideoFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Same suffix rule as isImageFile: all-lowercase or all-uppercase only.
        return path.endsWith("3gp")
                || path.endsWith("mp4")
                || path.endsWith("wmv")
                || path.endsWith("rmvb")
                || path.endsWith("avi")
                || path.endsWith("mov")
                || path.endsWith("mkv")
                || path.endsWith("flv")
                || path.endsWith("3GP")
                || path.endsWith("MP4")
                || path.endsWith("WMV")
                || path.endsWith("RMVB")
                || path.endsWith("AVI")
                || path.endsWith("MOV")
                || path.endsWith("MKV")
                || path.endsWith("FLV");
    }

    /**
     * 修改文件名称
     */
    public static File renameFile(File file, String name) {
        if (file != null && file.exists()) {
            // The new name stays in the same parent directory. A missing file or a failed renameTo
            // gives null.
            File newFile = new File(file.getParent(), name);
            if (file.renameTo(newFile)) {
                return newFile;
            }
        }
        return null;
    }

    public static String sanitizeFileName(String name) {
        // 去掉违规的字符
        name = name.replace("\\", "");
        name = name.replace("/", "");
        name = name.replace(":", "");
        name = name.replace("*", "");
        name = name.replace("?", "");
        name = name.replace("\"", "");
        name = name.replace("<", "");
        name = name.replace(">", "");
        name = name.replace("|", "");
        return name;
    }

    /**
     * 文件太大
     */
    public static boolean isFileTooLarge(File file) {
        // 1024*1024*1024 is 1073741824 and still fits in an int. Only sizes strictly above it
        // count, and a missing file returns false.
        long maxSize = 1024 * 1024 * 1024; // 1GB
        return file.exists() && file.length() > maxSize;
    }

    public static long getVideoDuration(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        // Keyed by the exact path string, so two spellings of one file are read separately.
        if (durationCache.containsKey(filePath)) {
            return durationCache.get(filePath);
        }
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(filePath);
            String extractDuration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            FriendiumLog.warn("getVideoDuration  duration = " + extractDuration);
            // The duration metadata is in milliseconds. A null or non-numeric value makes
            // parseLong throw and the method return 0.
            long duration = Long.parseLong(extractDuration);
            durationCache.put(filePath, duration);
            return duration;
        } catch (Exception e) {
            FriendiumLog.error("getVideoDuration  Exception = " + e.getMessage());
            return 0;
        }
    }
}
