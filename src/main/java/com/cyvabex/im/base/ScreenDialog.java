/*
 * Centered dialog with the BaseDialog theme and empty init hooks, plus helpers that size the
 * window from AppEnv screen measurements.
 */
package com.cyvabex.im.base;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

public class ScreenDialog extends InitDialog {
    /**
     * Set only through setContentView(View); the layout-id overload from Dialog leaves it
     * unchanged.
     */
    protected View contentView;

    public ScreenDialog(Activity context, boolean cancelable) {
        // InitDialog's constructor has already run the empty init hooks here, since initOnCreate
        // is not overridden.
        super(context, R.style.BaseDialog);
        this.activity = context;
        this.setCanceledOnTouchOutside(cancelable);

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        contentView = v;
    }

    public void setFullWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Height is left as the theme or layout set it.
        params.width = AppEnv.getScreenShortSide();
        window.setAttributes(params);
    }

    public void setFullWidthAndHeight() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = AppEnv.getScreenShortSide();
        params.height = AppEnv.getScreenLongSide();
        window.setAttributes(params);
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

    }
}
