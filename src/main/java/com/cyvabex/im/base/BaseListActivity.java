/*
 * Base for ListActivity screens, with the same status bar window setup and the same init hook
 * order as BaseActivity, but without ButterKnife, theme styles or font handling. onCreate colors
 * the status bar from the initial theme and onResume from the current theme. Both use
 * statusBarColorRes first when it is above 0.
 */
package com.cyvabex.im.base;

import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.cyvabex.im.util.ThemeUtils;

public abstract class BaseListActivity extends ListActivity {

    private int statusBarColorRes = -1;
    private boolean darkStatusBar = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the initial theme here, while onResume uses the current one.
        applyStatusBarColor(ThemeUtils.getInitialTheme());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (darkStatusBar) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // The hooks run after the window is set up, in this fixed order.
        initViews();

        initData();

        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyStatusBarColor(ThemeUtils.getCurrentTheme());
    }

    protected void applyStatusBarColor(int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (statusBarColorRes > 0) {
                getWindow().setStatusBarColor(getResources().getColor(statusBarColorRes));
            } else {
                // Unlike BaseActivity, the theme color is applied here even when darkStatusBar is
                // set.
                getWindow().setStatusBarColor(getResources().getColor(ThemeUtils.getStatusBarColorRes(theme)));
            }
        }
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();
}
