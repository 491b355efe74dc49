/*
 * Dialog base that runs initViews, initData and initListeners in that order once, either in the
 * constructor or, when initOnCreate returns true, in onCreate.
 */
package com.cyvabex.im.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public abstract class InitDialog extends Dialog {

    protected Activity activity;

    protected InitDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.activity = context;

        // Runs before any subclass constructor body or field initializer, so the hooks cannot use
        // subclass fields on this path.
        if (!initOnCreate()) {
            initViews();
            initData();
            initListeners();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initOnCreate()) {
            initViews();
            initData();
            initListeners();
        }
    }

    protected boolean initOnCreate() {
        return false;
    }

    public abstract void initViews();
    public abstract void initData();
    public abstract void initListeners();
}
