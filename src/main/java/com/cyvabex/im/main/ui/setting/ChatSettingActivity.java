/*
 * Chat settings screen with a single checkbox row. Its initial state comes from
 * AccountManager3.isEnterSendOn, and each toggle is written through setFeatureOne. The only click
 * handled is the title bar's back button.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;

/**
 * 聊天设置
 *
 */
public class ChatSettingActivity extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;
    private FPreference enterPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 刷新主题
        applyViewBackground(findViewById(R.id.activity_chat_setting_root));
        // Row text colors follow the theme once the background has been re-applied on each resume.
        enterPref.updateTextColors();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_chat_setting);
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.activity_chat_setting_title);
        enterPref = (FPreference) findViewById(R.id.activity_chat_setting_enter);

        titleBar.setBackBtnListener(this);
        titleBar.setTitle(R.string.left_chat_settings);
        titleBar.onResume();

        enterPref.setTitle(R.string.enter_send_msg);
        // The checked state is set before the listener is attached, so restoring it is not written
        // back as a change.
        enterPref.setChecked(AccountManager3.getInstance().isEnterSendOn());
        enterPref.setCheckBoxVisiable(View.VISIBLE);
        enterPref.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccountManager3.getInstance().setFeatureOne(isChecked);
            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is registered with this listener.
        if (v.getId() == R.id.base_title_bar_back_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }
}
