package com.cyvabex.im.sticker.ui.DragList.gridlist.util;

import android.os.Build;

/**
 * 版本检测类用于支持不同版本机型的适配
 */
public class VersionUtils {

    /**
     * 当前的系统版本号是否大于等于指定版本
     * @param sdkVersion API版本号
     * @return 当前的系统版本是否大于等于指定版本
     */
    public static boolean isSdkAtLeast(int sdkVersion) {
        // The comparison is inclusive, so an equal API level counts as at least.
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

    /**
     * 是否大于等于4.4
     * @return 当前的系统版本是否大于等于4.4
     */
    public static boolean isKitKatOrLater() {
        return isSdkAtLeast(Build.VERSION_CODES.KITKAT);
    }
}
