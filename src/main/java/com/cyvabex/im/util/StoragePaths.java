/*
 * Holds absolute external-storage locations for caches, media, files and icons, plus a heap-based
 * image cache size, all computed once in the static initializer. Each final path is the storage
 * root from Environment.getExternalStorageDirectory() followed by a fixed relative path. The root
 * is read only at class load, so the values never follow a later change of it. The few non-final
 * fields are shared mutable state that this class only declares.
 */
package com.cyvabex.im.util;

import android.os.Environment;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Storage path constants on external storage, plus the image cache size.
 */
public class StoragePaths {
    public static final String imageCacheDir;
    public static final String imagesDir;
    public static final String bubbleCacheDir;
    public static final String videoCacheDir;
    public static final String audioDir;
    public static final String frescoCacheDir;

    public static final String meetAudioDir;
    public static final String mapsDir;

    public static final String groupAvatarDir;
    public static final String userAvatarDir;
    public static final String notificationDir;
    public static final String httpImageDir;
    public static final String emojiIconDir;

    public static final String openAppDir;
    public static final String picturesDir;
    public static final String fileDir;
    public static final String countriesDir;
    public static final String wallpaperFile;
    public static final String wallpaperDir;
    public static final String giftDir;

    public static final int maxMemory;
    public static final int imageCacheSize;
    /**
     * Unlike the final fields these can be reassigned by any code; cacheEnabled starts true, and
     * pendingPaths is left null here, so readers must cope with null until something assigns a
     * list.
     */
    public static boolean cacheEnabled = true;
    public static String currentPath;
    public static CopyOnWriteArrayList<String> pendingPaths;

    static {
        // Directory paths in this block that end with '/' let callers append a file name directly.
        imageCacheDir = Environment.getExternalStorageDirectory() + "/friendium/cache/image/";
        imagesDir = Environment.getExternalStorageDirectory() + "/friendium/images/";
        bubbleCacheDir = Environment.getExternalStorageDirectory() + "/friendium/cache/.bubble/";
        videoCacheDir = Environment.getExternalStorageDirectory() + "/friendium/cache/video/";
        frescoCacheDir = Environment.getExternalStorageDirectory() + "/friendium/frescocache/";
        mapsDir = Environment.getExternalStorageDirectory() + "/friendium/maps/";

        audioDir = Environment.getExternalStorageDirectory() + "/friendium/audio/";
        meetAudioDir = Environment.getExternalStorageDirectory() + "/friendium/meetaudio/";
        // These four sit inside the same cache/image/ tree as imageCacheDir but, like
        // emojiIconDir, countriesDir and wallpaperDir, have no trailing slash, so appending a file
        // name needs its own separator.
        groupAvatarDir = Environment.getExternalStorageDirectory() + "/friendium/cache/image/" + "group_avatar";
        userAvatarDir = Environment.getExternalStorageDirectory() + "/friendium/cache/image/" + "user_avatar";
        notificationDir = Environment.getExternalStorageDirectory() + "/friendium/cache/image/" + "notification";
        httpImageDir = Environment.getExternalStorageDirectory() + "/friendium/cache/image/" + "httpimg";
        emojiIconDir = Environment.getExternalStorageDirectory() + "/friendium/icon/" + "amimemoji";

        openAppDir = Environment.getExternalStorageDirectory() + "/Friendium_open/Friendium/";
        picturesDir = Environment.getExternalStorageDirectory() + "/Pictures/";
        fileDir = Environment.getExternalStorageDirectory() + "/friendium/file/";
        countriesDir = Environment.getExternalStorageDirectory() + "/friendium/phone/countries";
        wallpaperFile = Environment.getExternalStorageDirectory() + "/friendium/icon/wallpaper/wallpaper.jpg";
        wallpaperDir = Environment.getExternalStorageDirectory() + "/friendium/icon/wallpaper/wallpaper";
        giftDir = Environment.getExternalStorageDirectory() + "/friendium/icon/gift/";

        // Runtime.maxMemory() is the heap limit in bytes; the cache gets one eighth of it but at
        // least 10 MiB (10485760 bytes), e.g. a 256 MiB heap gives 32 MiB while a 48 MiB heap
        // gives 10 MiB.
        maxMemory = (int) Runtime.getRuntime().maxMemory();
        imageCacheSize = Math.max(maxMemory / 8, 10 * 1024 * 1024);
    }
}
