/*
 * Floating action button that paints its background with the app's theme color when created,
 * unless its first styleable attribute says otherwise. Every constructor routes into
 * initAttributes. Buttons created in code have no attributes, so they always get the theme color.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.ThemeUtils;

public class FFloatingActionButton extends FloatingActionButton {

    public FFloatingActionButton(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public FFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public FFloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        boolean useDefault = true;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FFloatingActionButton);
            // Index 0 of the FFloatingActionButton styleable; defaults to true when the attribute
            // is absent.
            useDefault = typedArray.getBoolean(0, true);
        }

        if (useDefault) {
            applyDefaultBackground();
        }
    }

    private void applyDefaultBackground() {
        // Calls the super implementation directly. The color comes from the application context's
        // resources, chosen by ThemeUtils.getThemeColorRes.
        super.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getThemeColorRes()));
    }
}
