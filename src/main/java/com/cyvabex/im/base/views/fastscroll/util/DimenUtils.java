/*
 * Static helpers that turn dp and sp values into whole pixels using the given Resources' display
 * metrics, and report whether the current configuration lays out right to left.
 */
package com.cyvabex.im.base.views.fastscroll.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * 通用尺寸工具类
 */
public class DimenUtils {

    /**
     * DP 转 PX
     */
    public static int dpToPx(Resources resources, float dp) {
        // Casting truncates toward zero, so 10dp at density 2.75 gives 27.5 and returns 27.
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * SP 转 PX
     */
    public static int spToPx(Resources resources, float sp) {
        // Unlike dpToPx, the SP unit also applies the user's font scale, and the float result is
        // truncated by the cast.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, resources.getDisplayMetrics());
    }

    /**
     * Layout是否为RTL视图
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isLayoutRtl(Resources resources) {
        // Layout direction exists only from API 17, so on older devices the result is always
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
