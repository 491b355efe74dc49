/*
 * Adds Unicode directional embedding marks around text so that mixed right-to-left and
 * left-to-right strings render in the intended order. Layout checks delegate to LocaleUtils. The
 * formatting helpers take the app context from AppEnv, pick RTL or LTR from it, wrap each
 * argument, format the string resource, then wrap the whole result again.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.cyvabex.im.main.app.AppEnv;

/**
 * 双向文本工具类
 */
public class BidiUtils {

    private static final String RLE = "\u202B";
    private static final String LRE = "\u202A";
    private static final String PDF = "\u202C";

    public static boolean isRtlLayout(Context context) {
        return LocaleUtils.isRtl(context);
    }

    public static boolean isRtlLocale(Context context) {
        return LocaleUtils.isPersian(context);
    }

    public static String getLocalizedString(Context context, int resId) {
        return LocaleUtils.getLocalizedString(context, resId);
    }

    public static String wrapBidi(String text, int layoutDirection) {
        // Null or empty text returns "" with no marks, so an empty argument adds no stray
        // characters.
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        // For example "abc" under RTL becomes RLE + "abc" + PDF; any direction value other than
        // RTL gets LRE.
        String startMarker = layoutDirection == View.LAYOUT_DIRECTION_RTL ? RLE : LRE;
        StringBuffer sb = new StringBuffer(startMarker);
        sb.append(text).append(PDF);
        return sb.toString();
    }

    public static String formatBidiArg(int resId, String arg) {
        boolean isRtl = BidiUtils.isRtlLayout(AppEnv.getAppContext());
        int layoutDirection = isRtl ? View.LAYOUT_DIRECTION_RTL: View.LAYOUT_DIRECTION_LTR;
        String template = AppEnv.getAppContext().getString(resId);
        arg = BidiUtils.wrapBidi(arg, layoutDirection);
        return BidiUtils.wrapBidi(String.format(template, arg), layoutDirection);
    }

    public static String formatBidiArgs(int resId, String arg1, String arg2) {
        boolean isRtl = BidiUtils.isRtlLayout(AppEnv.getAppContext());
        int layoutDirection = isRtl ? View.LAYOUT_DIRECTION_RTL: View.LAYOUT_DIRECTION_LTR;
        String template = AppEnv.getAppContext().getString(resId);
        arg1 = BidiUtils.wrapBidi(arg1, layoutDirection);
        arg2 = BidiUtils.wrapBidi(arg2, layoutDirection);
        return BidiUtils.wrapBidi(String.format(template, arg1, arg2), layoutDirection);
    }
}
