/*
 * Reads the state and free space of the primary external storage through Environment and StatFs.
 * The state checks turn any exception into false. Free space is reported in bytes after leaving
 * out four reserved blocks.
 */
package com.cyvabex.im.sticker;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class StorageUtils {

    /**
     * Read once, when the class loads.
     */
    public static final String storageRootPath = Environment.getExternalStorageDirectory().getPath();

    /**
     * True only for MEDIA_REMOVED; a thrown exception gives false.
     */
    public static boolean isExternalStorageRemoved() {
        try {
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_REMOVED.equals(state);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isStorageUnmounted() {
        return isStorageState(Environment.MEDIA_UNMOUNTED);
    }

    public static boolean isStorageShared() {
        return isStorageState(Environment.MEDIA_SHARED);
    }

    public static boolean isStorageReadOnly() {
        return isStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * Compares wanted with the current state; wanted must be non-null, and an exception gives
     * false.
     */
    private static boolean isStorageState(String wanted) {
        try {
            return wanted.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isStorageLow() {
        // The threshold is 102,400 bytes; a result of 0 from an unavailable root also counts as
        // low.
        return getAvailableStorageBytes() <= 100 * 1024;  // 100KB
    }

    public static long getAvailableStorageBytes() {
        if (isStorageCheckDisabled()) return 0;
        File externalRootDirectory = Environment.getExternalStorageDirectory();
        if (externalRootDirectory == null || TextUtils.isEmpty(externalRootDirectory.getPath())) {
            return 0;
        }
        StatFs statFs = new StatFs(externalRootDirectory.getPath());
        long blockSize = statFs.getBlockSize();
        // the last 4 blocks are not counted as available
        long reservedBlocks = 4L;
        long availableBlocks = statFs.getAvailableBlocks();
        // E.g. 4096-byte blocks with 1000 available gives 4096 × 996 = 4,079,616; fewer than 4
        // available blocks gives a negative value.
        return blockSize * (availableBlocks - reservedBlocks);
    }

    /**
     * When true, getAvailableStorageBytes returns 0 without reading StatFs, and isStorageLow then
     * treats the storage as low.
     */
    public static boolean isStorageCheckDisabled() {
        return false;
    }

}
