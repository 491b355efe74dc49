/*
 * A notification settings screen. The main switch and the detail switch save locally through
 * AccountManager3 and then sync to the server on a background AsyncTask. A failed sync reverts
 * both the stored value and the switch. The double-channel switch, the call ringtone switch and
 * the call vibrate switch only change local or session state. refreshUi enables the message
 * switches only while system notifications are allowed. It shows the detail and double switches
 * only while the main switch is on. Fields marked @BindView are filled by
 * NotificationActivity_ViewBinding; the others are found in initData.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.base.os.info.DeviceDash;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.activity.PushAliveSettingActivity;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.proto.MixchatUser;

@Route(path = "/cyvabex_frienduim/setting_notification")
public class NotificationActivity extends BaseActivity implements View.OnClickListener {

    private TextView sysStatusText;
    private TextView sysButton;
    private View sysLayoutContainer;
    private RelativeLayout sysLayout;
    private TextView sysHintText;
    private FTitleBar titleBar;

    private FPreference notifPref;
    private FPreference notifDetailPref;
    private FPreference notifDoublePref;
    private FPreference sysPref;


    private View lineSys;
    private CompoundButton.OnCheckedChangeListener notifListener;
    private CompoundButton.OnCheckedChangeListener detailListener;
    private CompoundButton.OnCheckedChangeListener doubleListener;
    /**
     * Holds only the most recent sync task. Starting a new sync cancels the one before it.
     */
    private AsyncTask pendingSyncTask;
    /**
     * Works with clickCount to count taps on the title. When true, taps are ignored.
     */
    private boolean clickLocked = false;
    /**
     * Rises from 0 to 5 over the first five title taps. The sixth tap resets it to 0 and runs
     * refreshUi.
     */
    private int clickCount = 0;



    /**
     * Assigned by NotificationActivity_ViewBinding rather than by findViewById.
     */
    @BindView(R.id.txt_title_message)
    TextView mTxtTitleMessage;

    @BindView(R.id.txt_title_calls)
    TextView mTxtTitleCalls;

    @BindView(R.id.line_calls)
    View mLineBigView;

    @BindView(R.id.notification_setting_call_vibrate)
    FPreference mPreCallsVibrate;

    @BindView(R.id.notification_setting_call_ringtone)
    FPreference mPreCallsRingtone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_notification);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.notification_setting_title);

        sysLayout = findViewById(R.id.notification_setting_sys_layout);
        sysButton = findViewById(R.id.notification_setting_sys_btn);

        notifPref = findViewById(R.id.notification_setting_nofi);
        notifDetailPref = findViewById(R.id.notification_setting_nofi_detail);
        sysHintText = findViewById(R.id.notification_setting_text);

        notifDoublePref = findViewById(R.id.notification_setting_nofi_double);
        sysStatusText = findViewById(R.id.notification_setting_sys_text);
        sysLayoutContainer = findViewById(R.id.notification_sys_layout);

        sysPref = findViewById(R.id.notification_setting_sys);
        lineSys = findViewById(R.id.line_sys);


        titleBar.setTitle(R.string.left_notifications);
        titleBar.onResume();

        titleBar.setBackBtnListener(this);
        sysLayout.setOnClickListener(this);

        sysButton.setOnClickListener(this);
        titleBar.setOnClickListener(this);

        notifPref.setLineVisiable(View.GONE);
        notifPref.setTitle(R.string.settings_notification_switch);
        notifPref.setCheckBoxVisiable(View.VISIBLE);
        notifPref.setTextColor(R.color.white);
        // The initial state is set before the listener is attached, so this does not start a
        // server sync.
        notifPref.setChecked(AccountManager3.getInstance().isNotificationOn());

        // Kept in a field so the failure path in syncNotifConfig can detach and reattach this same
        // listener around its revert.
        notifListener = this::onNotifChecked;
        notifPref.setCheckListener(notifListener);

        notifDetailPref.setTitle(R.string.settings_notification_fold_switch);
        notifDetailPref.setSubTitle(R.string.show_notification_on_tip);
        notifDetailPref.setCheckBoxVisiable(View.VISIBLE);
        notifDetailPref.setChecked(AccountManager3.getInstance().isNotiDetailOn());

        detailListener = this::onDetailChecked;
        notifDetailPref.setCheckListener(detailListener);

        notifDoublePref.setTitle(R.string.double_message_notifications);
        notifDoublePref.setSubTitle(R.string.double_message_notifications_note);
        notifDoublePref.setCheckBoxVisiable(View.VISIBLE);

        boolean doubleChannel = MiAccountManager.getInstance().getDoubleChannel();
        notifDoublePref.setChecked(doubleChannel);

        // A static method reference: this switch has no server sync and no revert path.
        doubleListener = NotificationActivity::onDoubleChannelChecked;
        notifDoublePref.setCheckListener(doubleListener);

        //call ringtone setting

        mPreCallsRingtone.setTitle(R.string.ringtone_setting);
        mPreCallsRingtone.setCheckBoxVisiable(View.VISIBLE);
        mPreCallsRingtone.setChecked(PreferenceUtils.isCallRingtoneEnabled());
        // Ringtone and vibrate are stored only through PreferenceUtils, with no server call.
        mPreCallsRingtone.setCheckListener((buttonView, isChecked) -> onRingtoneChecked(buttonView,isChecked));

        //call vibrate setting

        mPreCallsVibrate.setLineVisiable(View.GONE);
        mPreCallsVibrate.setTitle(R.string.vibrate_setting);
        mPreCallsVibrate.setCheckBoxVisiable(View.VISIBLE);
        mPreCallsVibrate.setChecked(PreferenceUtils.isCallVibrateEnabled());
        mPreCallsVibrate.setCheckListener((buttonView, isChecked) ->  onVibrateChecked(buttonView,isChecked));

        sysPref.setTitle(R.string.mobile_notification_setting_title);
        sysPref.setSubTitle(R.string.remind_to_enable_app_run_background);
        // The debounced listener is meant to collapse rapid taps into one launch of
        // PushAliveSettingActivity.
        sysPref.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                PushAliveSettingActivity.start(NotificationActivity.this,0);
            }
        });
    }

    /**
     * Saves locally first and refreshes so the dependent rows show or hide at once, then syncs
     * with type 0.
     */
    private void onNotifChecked(CompoundButton buttonView, boolean isChecked) {
        AccountManager3.getInstance().setNotificationOn(isChecked);
        refreshUi();

        syncNotifConfig(0, isChecked);
    }

    private void onDetailChecked(CompoundButton buttonView, boolean isChecked) {
        AccountManager3.getInstance().setNotiDetailOn(isChecked);
        // Type 1 makes syncNotifConfig send only the detail flag.
        syncNotifConfig(1, isChecked);

    }

    /**
     * After storing the flag, refreshes device info and sends a session heartbeat.
     */
    private static void onDoubleChannelChecked(CompoundButton buttonView, boolean isChecked) {
        MiAccountManager.getInstance().setDoubleChannel(isChecked);
        DeviceDash.getInstance().updateDeviceInfo();
        SessionManager.getInstance().sendHeartBeat();

    }

    private static void onRingtoneChecked(CompoundButton buttonView, boolean isChecked) {
        PreferenceUtils.setCallRingtoneEnabled(isChecked);
    }

    private static void onVibrateChecked(CompoundButton buttonView, boolean isChecked) {
        PreferenceUtils.setCallVibrateEnabled(isChecked);
    }

    @Override
    public void onClick(View view) {
        // The system-settings row and its button both open the app's system settings page.
        switch (view.getId()) {
            case R.id.notification_setting_sys_layout:
            case R.id.notification_setting_sys_btn: {
                PermissionHelper.openAppSettings(this);
                break;
            }
            // Title taps feed the counter described at clickCount. Only every sixth tap does any
            // work.
            case R.id.notification_setting_title: {
                if (clickLocked) {
                    break;
                } else if (clickCount < 5) {
                    clickCount++;
                } else {
                    clickCount = 0;
                    clickLocked = false;
                    refreshUi();
                }
                break;
            }
            case R.id.base_title_bar_back_btn: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks system notification permission on each resume, such as after the user comes
        // back from the app settings page.
        refreshUi();

        applyViewBackground(findViewById(R.id.notification_setting_root));

        notifDetailPref.updateTextColors();
        notifPref.updateTextColors();
        notifDoublePref.updateTextColors();
        mPreCallsVibrate.updateTextColors();
        mPreCallsRingtone.updateTextColors();
        sysPref.updateTextColors();
        // Colours the plain text views and divider lines, which have no updateTextColors of their
        // own.
        updateTextColors();
    }

    @Override
    protected void initListeners() {

    }

    /**
     * Both branches show the container and hide sysLayout. They differ in the warning icon, the
     * subtitle and whether the three message switches accept input. Row visibility then follows
     * AccountManager3's stored switch state, whatever the permission.
     */
    private void refreshUi() {
        if (PermissionHelper.isNotificationEnabled()) {
            sysLayoutContainer.setVisibility(View.VISIBLE);
            sysPref.setRightLayoutVisiable(View.GONE);
            sysPref.setSubTitle(R.string.remind_to_enable_app_run_background);
            sysLayout.setVisibility(View.GONE);

            notifPref.setEnabled(true);
            notifDetailPref.setEnabled(true);
            notifDoublePref.setEnabled(true);

        } else {
            sysLayoutContainer.setVisibility(View.VISIBLE);
            sysPref.setRightLayoutVisiable(View.VISIBLE);
            sysPref.setRightImg(R.drawable.action_warning_svg);
            sysPref.setSubTitle(R.string.turn_on_notifications_tip);
            sysLayout.setVisibility(View.GONE);

            notifPref.setEnabled(false);
            notifDetailPref.setEnabled(false);
            notifDoublePref.setEnabled(false);
        }
        if (AccountManager3.getInstance().isNotificationOn()) {
            notifDetailPref.setVisibility(View.VISIBLE);
            notifDoublePref.setVisibility(View.VISIBLE);
        } else {
            notifDetailPref.setVisibility(View.GONE);
            notifDoublePref.setVisibility(View.GONE);
        }

        // Re-colours the detail row after its visibility may have changed.
        notifDetailPref.updateTextColors();
    }

    /**
     * Type 1 sends only the details flag. Any other type sets both the pushable and the
     * show-notification flags to isOn.
     */
    private void syncNotifConfig(int type, boolean isOn) {
        if (pendingSyncTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so an older request that fails
            // cannot revert a newer choice.
            pendingSyncTask.cancel(true);
        }
        pendingSyncTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] objects) {
                MixchatUser.UserConfig.Builder builder = MixchatUser.UserConfig.newBuilder();
                builder.setUid(AccountManager3.getInstance().getUuid());
                if (type == 1) {
                    builder.setIsShowNotificationDetails(isOn);
                } else {
                    builder.setIsPushable(isOn);
                    builder.setIsShowNotification(isOn);
                }

                try {
                    MixchatUser.SetUserConfigRsp setUserConfigRsp = UserInfoHelper.setUserConfig(builder.build());
                    // Success needs a non-null response with retCode 0. Anything else leads to a
                    // revert.
                    return setUserConfigRsp != null && setUserConfigRsp.getRetCode() == 0;
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }

                // A parse failure falls through to here and is handled like a server failure.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Example: the user turns details on (isOn = true) and the server rejects it. The
                // stored flag is set back to false at once. After 200 ms the switch is unchecked
                // with its listener detached, so the revert does not call onDetailChecked and
                // start another sync.
                if (!success) {
                    if (type == 1) {
                        AppEnv.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The revert runs after a delay, so it is skipped once the
                                // activity is finishing.
                                if (!isFinishing()) {
                                    notifDetailPref.clearCheckListener(detailListener);
                                    notifDetailPref.setChecked(!isOn);
                                    notifDetailPref.setCheckListener(detailListener);
                                }
                            }
                        }, 200);
                        AccountManager3.getInstance().setNotiDetailOn(!isOn);
                    } else {
                        AppEnv.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    notifPref.clearCheckListener(notifListener);
                                    notifPref.setChecked(!isOn);
                                    notifPref.setCheckListener(notifListener);
                                }
                            }
                        }, 200);

                        AccountManager3.getInstance().setNotificationOn(!isOn);

                        // Runs now, not after the 200 ms delay, so the detail and double rows
                        // follow the reverted main flag before the switch itself flips back.
                        refreshUi();
                    }

                    // The failure toast says whether there is no network or the request itself
                    // failed.
                    if (HostResolver.isOnline()) {
                        ToastUtils.showShortToast(R.string.handle_failure);
                    } else {
                        ToastUtils.showShortToast(R.string.network_unavailable);
                    }

                }
            }
        };
        AsyncExecutor.executeOnDefaultPool(pendingSyncTask);
    }

    /**
     * Picks the night or day colours for the section titles, the status text and both divider
     * lines, based on ThemeUtils.isNightMode.
     */
    private void updateTextColors() {

        // 5: night theme
        if (ThemeUtils.isNightMode()) {
            sysStatusText.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            mTxtTitleCalls.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            mTxtTitleMessage.setTextColor(getResources().getColor(R.color.theme_color_night_sub));

            mLineBigView.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));
            lineSys.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));


        } else {

            sysStatusText.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));

            mTxtTitleCalls.setTextColor(getResources().getColor(R.color.color_9f9f9f));
            mTxtTitleMessage.setTextColor(getResources().getColor(R.color.color_9f9f9f));
            mLineBigView.setBackgroundColor(getResources().getColor(R.color.setting_divider_line));
            lineSys.setBackgroundColor(getResources().getColor(R.color.setting_divider_line));

        }
    }
}
