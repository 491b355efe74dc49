/*
 * Loads drawables through the app-wide context held by AppEnv: one path builds a
 * VectorDrawableCompat with the app theme and tints it with a color resource, the other delegates
 * to AppCompatResources.
 */
package com.cyvabex.im.util;

import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.cyvabex.im.main.app.AppEnv;

public class DrawableUtils {

    /**
     * 加载矢量图并着色
     */
    public static Drawable tintVectorDrawable(@DrawableRes int resId, @ColorRes int tintColor) {
        VectorDrawableCompat compat = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(),
                resId, AppEnv.getAppContext().getTheme());
        // The color is resolved without a theme and applied as one tint over the whole drawable.
        compat.setTint(AppEnv.getAppContext().getResources().getColor(tintColor));
        return compat;
    }

    public static Drawable getDrawable(@DrawableRes int resId) {
        return AppCompatResources.getDrawable(AppEnv.getAppContext(), resId);
    }
}
