/*
 * Generic single-toggle screen configured through intent extras: title, row title, footer text,
 * preference key and default. initListeners reads the stored boolean for the key, or for the
 * double-channel key the value held by MiAccountManager, shows it, and only then attaches itself
 * as the check listener. Every toggle saves the value under the key and recolors the row. For the
 * double-channel key it also pushes the value to MiAccountManager, refreshes device info and sends
 * a heartbeat.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.base.os.info.DeviceDash;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.R;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;

public class CheckSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /* 业务常量 */
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SETTING_TITLE = "extra_setting_title";
    public static final String EXTRA_KEY = "extra_key";
    public static final String EXTRA_BOTTOM_TEXT = "extra_bottom_text";
    /**
     * Fallback passed to PreferenceUtils.getMainBoolean. It is false when the extra is absent.
     */
    public static final String EXTRA_DEFAULT_VALUE = "extra_default_value";

    private FTitleBar titleBar;
    private FPreference settingPref;
    private TextView bottomText;
    private View rootView;
    /**
     * Replaced by the EXTRA_KEY value in initListeners. Every save in onCheckedChanged uses it.
     */
    private String settingKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        settingPref.updateTextColors();
        applyViewBackground(rootView);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_double_notification);
    }

    @Override
    protected void initData() {
        rootView = findViewById(R.id.double_root);
        titleBar = findViewById(R.id.double_title);
        settingPref = findViewById(R.id.double_setting);
        bottomText = findViewById(R.id.double_text);

        titleBar.onResume();
        titleBar.setBackBtnListener(this);

        // 强制用CheckBox模式
        settingPref.setCheckBoxVisiable(View.VISIBLE);
        settingPref.setTitleColor(R.color.white);
    }

    @Override
    protected void initListeners() {
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String settingTitle = getIntent().getStringExtra(EXTRA_SETTING_TITLE);
        settingKey = getIntent().getStringExtra(EXTRA_KEY);
        String bottomTextStr = getIntent().getStringExtra(EXTRA_BOTTOM_TEXT);
        boolean defaultValue = getIntent().getBooleanExtra(EXTRA_DEFAULT_VALUE, false);

        boolean isChecked = PreferenceUtils.getMainBoolean(settingKey, defaultValue);
        //双通道的value值单独处理
        if ("key_user_push_double_channel".equals(settingKey)) {
            // For the double-channel key the stored preference is ignored and the account
            // manager's value is shown instead.
            isChecked = MiAccountManager.getInstance().getDoubleChannel();
        }

        titleBar.setTitle(title);
        settingPref.setTitle(settingTitle);
        bottomText.setText(bottomTextStr);
        settingPref.setChecked(isChecked);
        // Attached after setChecked, so the initial state is not saved as a user change.
        settingPref.setCheckListener(this);
        updateBackground(isChecked);
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, so any click reaching here
        // finishes the screen.
        finish();
    }

    /**
     * For the double-channel key, each toggle writes the value to both PreferenceUtils and
     * MiAccountManager, so the two stores agree after every change.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 保存设置
        PreferenceUtils.setMainBoolean(settingKey, isChecked);

        // 更新背景色
        updateBackground(isChecked);

        if ("key_user_push_double_channel".equals(settingKey)) {
            syncDoubleChannel(isChecked);
        }
    }

    /**
     * 跟随checkbox开启联动
     *
     * @param isChecked 当前checkBox状态
     */
    private void updateBackground(boolean isChecked) {
        // Checked shows the blue setting color; unchecked shows the half-transparent black.
        if (isChecked) {
            settingPref.setBackgroundColor(getResources().getColor(R.color.theme_color_blue_setting));
        } else {
            settingPref.setBackgroundColor(getResources().getColor(R.color.black_50_transparent));
        }
    }

    /**
     * 同步开关到服务器
     *
     * @param isChecked 是否开启
     */
    private void syncDoubleChannel(boolean isChecked) {
        // The account manager value is set first, then device info is refreshed and a heartbeat is
        // sent.
        MiAccountManager.getInstance().setDoubleChannel(isChecked);
        DeviceDash.getInstance().updateDeviceInfo();
        SessionManager.getInstance().sendHeartBeat();
    }

}
