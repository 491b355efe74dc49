/*
 * Shows the theme settings screen, with three rows that open the theme, chat-bubble and wallpaper
 * screens, and decides where the back action leads. The static start method packs an "end_jump_to"
 * value into the intent, and onCreate copies it into jumpTarget. onResume reapplies the current
 * theme to the title bar, the root background and each row, so colors refresh when the user comes
 * back from a child screen. onBackPressed reads jumpTarget to choose between a normal back and
 * relaunching MainActivity with that value.
 */
package com.cyvabex.im.main.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FImagePreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.util.ThemeUtils;

@Route(path = "/cyvabex_frienduim/navigation_theme")
public class ThemeSettingActivity extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;
    private FImagePreference themePref;
    private FImagePreference messagePref;
    private FImagePreference wallpaperPref;
    /**
     * Zero, the default when no extra is given, means a normal back; any other value is handed on
     * to MainActivity when leaving.
     */
    private int jumpTarget = 0;

    /**
     * 跳转到当前页面
     * @param context 通常为Activity的实例
     */
    public static void start(Context context, int jumpTo) {
        Intent intent = new Intent(context, ThemeSettingActivity.class);
        // Starting an activity from a non-Activity context, such as an application or service,
        // requires FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("end_jump_to", jumpTo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("end_jump_to")) {
            jumpTarget =  intent.getIntExtra("end_jump_to", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not once, so a theme changed in ThemeActivity shows here on
        // return; it relies on initData having assigned the views first.
        titleBar.setFTheme(ThemeUtils.getTitleBarTheme());
        View root = findViewById(R.id.theme_setting_root);
        applyViewBackground(root);
        themePref.updateTheme();
        messagePref.updateTheme();
        wallpaperPref.updateTheme();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_theme_setting);
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.theme_setting_title);
        themePref = (FImagePreference) findViewById(R.id.theme_setting_theme);
        messagePref = (FImagePreference) findViewById(R.id.theme_setting_msg);
        wallpaperPref = (FImagePreference) findViewById(R.id.theme_setting_wallpaper);

        titleBar.setTitle(R.string.settings_themes);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();

        themePref.setIcon(R.drawable.theme_theme_svg);
        themePref.setTitle(R.string.settings_themes_theme);
        messagePref.setIcon(R.drawable.bubble_more);
        messagePref.setTitle(R.string.settings_themes_message);
        wallpaperPref.setIcon(R.drawable.wallpaper);
        wallpaperPref.setTitle(R.string.wallpaper);
        // One listener serves every clickable view, and onClick tells them apart by view id.
        titleBar.setBackBtnListener(this);
        themePref.setOnClickListener(this);
        messagePref.setOnClickListener(this);
        wallpaperPref.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This id belongs to the back button inside the title bar registered through
            // setBackBtnListener.
            case R.id.base_title_bar_back_btn: {
                onBackPressed();
                break;
            }
            case R.id.theme_setting_msg: {
                ThemeBubbleActivity.start(this);
                break;
            }
            case R.id.theme_setting_wallpaper: {
                Intent intent = new Intent(this, WallpaperActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.theme_setting_theme: {
                Intent intent = new Intent(this, ThemeActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (jumpTarget == 0) {
            super.onBackPressed();
        } else {
            // This screen finishes first, then MainActivity starts with CLEAR_TOP, which brings an
            // existing instance forward and removes the activities above it; the jump value
            // travels along as the extra.
            finish();
            Intent intent = new Intent(ThemeSettingActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("end_jump_to", jumpTarget);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

}
