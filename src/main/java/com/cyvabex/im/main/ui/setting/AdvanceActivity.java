/*
 * Advanced settings screen with two rows. One opens MyanmalActivity; the other opens
 * CheckSettingActivity, configured through intent extras to toggle the double-channel push
 * setting. Clicks from both rows and from the title bar's back button go through one onClick
 * switch. The activity registers with EventBus in onCreate, re-applies fonts when a ShowEvent
 * arrives, and unregisters in onDestroy.
 */
package com.cyvabex.im.main.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.event.EventParams;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 高级设置，目前包含两个设置：
 * 1、自动检测缅甸语信息
 * 2、双通道推送
 *
 */
@Route(path = "/cyvabex_frienduim/setting_high")
public class AdvanceActivity extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;
    private FPreference myanmarPref;            // 自动检测缅甸语信息
    private FPreference doublePref;        // 双通道推送
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate. This needs the @Subscribe onEvent method below and is
        // balanced by unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Row text colors and the background are refreshed every time the screen resumes.
        myanmarPref.updateTextColors();
        doublePref.updateTextColors();
        applyViewBackground(rootView);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_advance);
    }

    @Override
    protected void initData() {
        rootView = findViewById(R.id.advance_root);
        titleBar = findViewById(R.id.advance_title);
        myanmarPref = findViewById(R.id.advance_myanmar);
        doublePref = findViewById(R.id.advance_double);

        titleBar.setTitle(R.string.advanced_settings);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();

        myanmarPref.setTitle(R.string.auto_detect_myanmar_messages);
        myanmarPref.setSubTitle(R.string.auto_detect_myanmar_messages_note);

        doublePref.setTitle(R.string.double_message_notifications);
        doublePref.setSubTitle(R.string.double_message_notifications_note);

        titleBar.setBackBtnListener(this);
        myanmarPref.setOnClickListener(this);
        doublePref.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {

    }

    //响应刷新事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ShowEvent showEvent) {

        // Runs on the main thread, so views can be updated here.
        replaceFontInContent();
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                // 返回
                finish();
                break;

            case R.id.advance_myanmar:
                // 自动检测缅甸语信息
                intent = new Intent(this, MyanmalActivity.class);
                startActivity(intent);
                break;

            case R.id.advance_double:
                // 双通道推送
                intent = new Intent(this, CheckSettingActivity.class);
                // The screen title and the row title use the same string.
                intent.putExtra(CheckSettingActivity.EXTRA_TITLE, getResources().getString(R.string.double_message_notifications));
                intent.putExtra(CheckSettingActivity.EXTRA_SETTING_TITLE, getResources().getString(R.string.double_message_notifications));
                intent.putExtra(CheckSettingActivity.EXTRA_BOTTOM_TEXT, getResources().getString(R.string.double_message_notifications_enable_note));
                // Passed on to PreferenceUtils.getMainBoolean as the fallback. For this key,
                // CheckSettingActivity shows the value from MiAccountManager instead.
                intent.putExtra(CheckSettingActivity.EXTRA_DEFAULT_VALUE, false);
                // CheckSettingActivity compares this key literally, and on a match it syncs each
                // toggle to MiAccountManager, device info and a heartbeat. The two strings must
                // stay identical.
                intent.putExtra(CheckSettingActivity.EXTRA_KEY, "key_user_push_double_channel");
                startActivity(intent);
                break;

        }
    }

}
