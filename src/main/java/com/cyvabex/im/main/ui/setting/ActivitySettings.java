/*
 * Main settings screen listing notification, chat, privacy, advanced, cache and logout rows, all
 * routed through one onClick that switches on view id. The notification, chat, privacy and
 * advanced rows open their own activities. Logout and cache clearing each confirm through an
 * AlertDialog, then show a LoadingDialog that is handed to AccountManager2 along with the
 * activity. onResume re-applies theme colors and the notification warning icon every time the
 * screen comes back to the front. The activity registers with EventBus in initViews and
 * unregisters in onDestroy, and re-applies fonts when a ShowEvent arrives.
 */
package com.cyvabex.im.main.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.voip.VoipUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置
 */
@Route(path = "/cyvabex_frienduim/navigation_setting")
public class ActivitySettings extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;

    private FPreference notificationPref;       // 通知和声音
    private FPreference chatPref;               // 聊天设置
    private FPreference privacyPref;            // 隐私设置
    private FPreference morePref;               // 更多设置
    private FPreference logoutPref;             // 退出登录

    /**
     * Root layout. It is re-themed in onResume, and its clicks go to
     * VoipUtils.onSettingLayoutClick.
     */
    private View rootView;

    private FPreference cachePref;                  // 清理缓存
    private View dividerLine;                       // 横线

    /**
     * The most recent loading dialog shown by logout or clearCache. Only the last one is kept, and
     * onDestroy dismisses it if it is still showing.
     */
    private LoadingDialog loadingDialog;
    /**
     * The most recent confirm dialog, kept so onDestroy can dismiss it and the activity does not
     * close with the dialog window still attached.
     */
    private AlertDialog alertDialog;


    @Override
    protected void onResume() {
        super.onResume();

        // The title bar theme is refreshed on every resume, not only at creation.
        titleBar.setFTheme(ThemeUtils.getTheme());

        // 显示提示
        if (PermissionHelper.isNotificationEnabled()) {
            // Checked on every resume, so the warning icon updates when the user returns after
            // changing the notification permission.
            notificationPref.setRightImgVisiable(View.GONE);
        } else {
            notificationPref.setRightImg(R.drawable.action_warning_svg);
            notificationPref.setRightImgVisiable(View.VISIBLE);
        }

        //先设置背景色，再设置列表项文字颜色
        applyViewBackground(rootView);

        // Each row recomputes its text colors after the new background has been applied.
        notificationPref.updateTextColors();
        chatPref.updateTextColors();
        privacyPref.updateTextColors();
        morePref.updateTextColors();
        logoutPref.updateTextColors();
        cachePref.updateTextColors();

        //黑夜模式修改分割线颜色
        if(ThemeUtils.isNightMode()){
            dividerLine.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
        }else {
            dividerLine.setBackgroundColor(getResources().getColor(R.color.setting_divider_line));
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_settings);
        // Registering here needs the @Subscribe onEvent method below, since EventBus rejects a
        // subscriber class that has none. Balanced by unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.activity_settings_title);
        notificationPref = findViewById(R.id.activity_settings_notification);
        chatPref = findViewById(R.id.activity_settings_chat);
        privacyPref = findViewById(R.id.activity_settings_privacy);
        morePref = findViewById(R.id.activity_settings_more);
        rootView = findViewById(R.id.activity_settings_root);
        logoutPref = findViewById(R.id.activity_settings_logout);

        //去掉退出登录的分割线
        logoutPref.setLineVisiable(View.GONE);

        dividerLine = findViewById(R.id.activity_settings_line);
        cachePref = findViewById(R.id.activity_settings_cache);

        titleBar.setTitle(R.string.ppl_pop_setting);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();

        notificationPref.setTitle(R.string.left_notifications);
        notificationPref.setSubTitle(R.string.notifications_and_sounds_settings_text);

        chatPref.setTitle(R.string.left_chat_settings);
        chatPref.setSubTitle(R.string.enter_send_msg);

        privacyPref.setTitle(R.string.left_privacy);
        privacyPref.setSubTitle(R.string.blocked_users_text);

        morePref.setTitle(R.string.advanced_settings);
        morePref.setSubTitle(R.string.advanced_settings_note);

        logoutPref.setTitle(R.string.logoff);

        cachePref.setTitle(R.string.data_storage_storage);
        cachePref.setSubTitle(R.string.clear_cache_note);

        titleBar.setBackBtnListener(this);
        notificationPref.setOnClickListener(this);
        chatPref.setOnClickListener(this);
        privacyPref.setOnClickListener(this);
        morePref.setOnClickListener(this);
        logoutPref.setOnClickListener(this);
        // The root layout's clicks reach the activity_settings_root case in onClick.
        rootView.setOnClickListener(this);

        cachePref.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View v) {
        // The back button arrives with the title bar's base_title_bar_back_btn id. Any id with no
        // case does nothing.
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                // 返回
                finish();
                break;
            case R.id.activity_settings_notification:
                // 通知和声音
                Intent notificationIntent = new Intent(this, NotificationActivity.class);
                startActivity(notificationIntent);
                break;
            case R.id.activity_settings_chat:
                // 聊天设置
                startActivity(new Intent(this, ChatSettingActivity.class));
                break;
            case R.id.activity_settings_privacy:
                // 隐私设置
                Intent privacyIntent = new Intent(this, PrivacyActivity.class);
                startActivity(privacyIntent);
                break;
            case R.id.activity_settings_more:
                // 更多设置
                Intent moreIntent = new Intent(this, AdvanceActivity.class);
                startActivity(moreIntent);
                break;
            case R.id.activity_settings_logout:
                // 退出登录
                logout();
                break;
            case R.id.activity_settings_root:
                VoipUtils.onSettingLayoutClick();
                break;
            case R.id.activity_settings_cache:
                clearCache();
                break;
        }
    }

    /**
     * Two network checks guard this flow: isNetworkReachable before the dialog opens, and isOnline
     * when the user confirms, because connectivity can change while the dialog is open. If either
     * check fails, a toast is shown and nothing else happens.
     */
    private void logout() {
        if (!HostResolver.isNetworkReachable()) {
            ToastUtils.showShortToast(R.string.no_connection_alert);
            return;
        }

        // The negative button has no listener, so it only closes the dialog.
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.logoff)
                .setMessage(R.string.logoff_tips)
                .setPositiveButton(R.string.logoff_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 检查网络情况
                        if (!HostResolver.isOnline()) {
                            ToastUtils.showShortToast(R.string.no_connection_alert);
                            return;
                        }

                        // 预置dialog
                        loadingDialog = new LoadingDialog(ActivitySettings.this);
                        // A new loading dialog is created on every confirm and passed to
                        // AccountManager2.logout together with the activity.
                        loadingDialog.setTipText(getString(R.string.logoff));
                        loadingDialog.show();

                        // 执行登出操作
                        AccountManager2.getInstance().logout(ActivitySettings.this, loadingDialog, false);
                    }
                })
                .setNegativeButton(R.string.logoff_cancel, null)
                .show();
    }

    /**
     * Unlike logout, there is no network check here. After confirmation a loading dialog is shown
     * and passed to AccountManager2.clearCache with the activity.
     */
    private void clearCache() {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.pref_clean_up_sdcard_content)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // 预置dialog
                        loadingDialog = new LoadingDialog(ActivitySettings.this);
                        loadingDialog.setTipText(getString(R.string.clearing));
                        loadingDialog.show();

                        // 执行清理操作
                        AccountManager2.getInstance().clearCache(ActivitySettings.this, loadingDialog);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null).show();
    }

    //响应刷新事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ShowEvent showEvent) {
        // Delivered on the main thread because of ThreadMode.MAIN, so replaceFontInContent can
        // update views.
        replaceFontInContent();
    }

    @Override
    protected void onDestroy() {

        // Both dialogs are dismissed before the window goes away. Either field may be null if that
        // dialog was never opened.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        titleBar.onPause();

        // Unregistered before super.onDestroy, so no ShowEvent reaches the activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

}
