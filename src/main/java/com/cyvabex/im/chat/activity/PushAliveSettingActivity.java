/*
 * Lists the settings a user can open so the app keeps getting pushes in the background: app
 * notifications, battery optimisation, auto-start and notification-channel rows. Which rows appear
 * depends on the device's AppUtils vendor checks, the Android version and the caller's EXTRA_FROM
 * value. initListeners fills the seven-entry settingItems table and buildSettingItems filters and
 * edits it into the adapter's list. Each row's button opens a system or vendor settings screen and
 * falls back to the app's own settings page when that launch throws. onResume redraws the list on
 * return so that tapped rows show as done.
 */
package com.cyvabex.im.chat.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.SimpleListAdapter;
import com.cyvabex.im.base.views.NoScrollListView;
import com.cyvabex.im.chat.bean.ConversationInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/cyvabex_frienduim/setting_push_alive")
public class PushAliveSettingActivity extends BaseActivity {
    private View rootView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView notifyTitleView;
    private NestedScrollView scrollView;
    private NoScrollListView listView;
    private TextView collapsedTitle;
    private TextView collapsedSubTitle;
    /**
     * Created in initListeners, so it is null until then; onResume relies on that call having run
     * before the second resume.
     */
    private PushAliveAdapter adapter;

    /**
     * Int extra copied into fromSource. buildSettingItems handles 0, 2, 3 and 4; any other value
     * lists only the notification, battery and possible self-start rows.
     */
    public static final String EXTRA_FROM = "extra_from";

    public static void start(Context context, int from) {
        Intent intent = new Intent(context, PushAliveSettingActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        context.startActivity(intent);
    }

    /**
     * Scroll offset in pixels at which collapsedTitle is shown, computed from 42dp in initData.
     */
    private int scrollThreshold;
    /**
     * Stays 0 when the extra is absent, which selects the fullest list.
     */
    public int fromSource = 0;

    /**
     * Fixed-index table: 0 app notifications, 1 battery, 2 self-start, 3 messages, 4 incoming
     * calls, 5 missed calls, 6 a row added only when AppUtils.isXiaomi() is true. The adapter uses
     * name as the row title, avatar as its note, flags as tapped or not, and order to pick the
     * screen the button opens.
     */
    public ConversationInfo[] settingItems = null;
    /**
     * Tells the first onResume, which follows initial setup, apart from later ones that follow a
     * return from a settings screen.
     */
    private boolean resumed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Only day mode gets the custom status bar colour; night mode keeps the base class's
        // colour.
        if(!ThemeUtils.isNightMode()){
            setStatusBarColorRes(R.color.login_status_color);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_push_alive);
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_FROM)) {
            fromSource = intent.getIntExtra(EXTRA_FROM, 0);
        }
    }

    @Override
    protected void initData() {
        // For example, at 3x density 42dp becomes 126 pixels.
        scrollThreshold = DisplayUtils.dpToPxDefault(42.0F);
        rootView = findViewById(R.id.root_view);
        titleView = (TextView) findViewById(R.id.title);
        notifyTitleView = (TextView) findViewById(R.id.notify_title);
        subTitleView = (TextView) findViewById(R.id.sub_title);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        listView = (NoScrollListView) findViewById(R.id.listview);
        collapsedTitle = (TextView) findViewById(R.id.title);
        collapsedSubTitle = (TextView) findViewById(R.id.sub_title);

        findViewById(R.id.base_title_bar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                FriendiumLog.warn("---scrollY=" + scrollY + ",oldScrollY=" + oldScrollY + ",getScrollY=" + scrollView.getScrollY());
                // The title shows at or past the threshold and hides below it. The visibility
                // checks skip redundant setVisibility calls, because this runs on every scroll
                // step.
                if (scrollY >= scrollThreshold) {
                    if (collapsedTitle.getVisibility() != View.VISIBLE) {
                        collapsedTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (collapsedTitle.getVisibility() != View.GONE) {
                        collapsedTitle.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        adapter = new PushAliveAdapter(this);
        listView.setAdapter(adapter);
        // The last constructor argument becomes the row's order: 1 opens the app's settings page,
        // 2 a battery screen, 3 an auto-start screen. Entries 3 to 6 also use 1, so their buttons
        // open the app's settings page as well.
        settingItems = new ConversationInfo[7];
        settingItems[0] = new ConversationInfo(AppEnv.getAppContext().getString(R.string.enable_app_notification),
                getString(R.string.allow_app_notification_note), 1, 0, 1);

        settingItems[1] = new ConversationInfo(AppEnv.getAppContext().getString(R.string.close_battery_optimization),
                getString(R.string.turn_off_power_saver_note), 1, 0, 2);

        settingItems[2] = new ConversationInfo(AppEnv.getAppContext().getString(R.string.add_into_self_start_list),
                null, 1, 0, 3);

        settingItems[3] = new ConversationInfo(AppEnv.getAppContext().getString(R.string.enable_message_notification),
                getString(R.string.enable_message_notification_note), 1, 0, 1);

        settingItems[4] = new ConversationInfo(getString(R.string.enable_incoming_call_notification),
                getString(R.string.enable_incoming_call_notification_note), 1, 0, 1);

        settingItems[5] = new ConversationInfo(getString(R.string.enable_missed_call_notification),
                getString(R.string.enable_missed_call_notification_note), 1, 0, 1);

        settingItems[6] = new ConversationInfo(getString(R.string.xiaomi_enable_mi_push),
                getString(R.string.xiaomi_enable_mi_push_note), 1, 0, 1);
        // Must run after the table is filled, since buildSettingItems reads entries by index and
        // rewrites the text of entries 1 and 2 in place.
        adapter.setItems(buildSettingItems());

        // The subtitle colour is set only in night mode; in day mode it keeps its layout colour.
        if(ThemeUtils.isNightMode()){
            titleView.setTextColor(getResources().getColor(R.color.white));
            rootView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            notifyTitleView.setTextColor(getResources().getColor(R.color.white));
            subTitleView.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
        }else{
            titleView.setTextColor(getResources().getColor(R.color.color_212121));
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
            notifyTitleView.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the first resume, a return from a settings screen redraws the rows. Buttons whose
        // flags were set to 1 on tap then turn green. The list never goes empty, but the count
        // check still guards the redraw.
        if (!resumed) {
            resumed = true;
        } else {
            if (adapter.getCount() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns rows in display order: notifications always, then battery, then self-start on a
     * supported vendor ROM, then channel rows picked by fromSource, and those only on Android O
     * (API 26) or later. For example, fromSource 4 on API 28 with AppUtils.isXiaomi() and a
     * supported ROM gives entries 0, 1, 2, 4, 5 and 6, while fromSource 2 on API 24 gives only 0,
     * 1 and 2.
     */
    public List<ConversationInfo> buildSettingItems() {
        List<ConversationInfo> items = new ArrayList<ConversationInfo>();
        ConversationInfo noti = settingItems[0];
        items.add(noti);
        ConversationInfo battery = settingItems[1];
        // Vendor-specific battery text: one branch replaces the title and drops the note, one
        // swaps in its own note, one drops the note, and other devices keep the defaults.
        if (AppUtils.isXiaomi()) {
            battery.name = getString(R.string.xiaomi_turn_off_power_saver);
            battery.avatar = null;
        }else if(AppUtils.isOppo()){
            battery.avatar = getString(R.string.oppo_turn_off_power_saver_note);
        } else if (AppUtils.isMeizu()) {
            battery.avatar = null;
        }
        items.add(battery);
        if(isVendorRomSupported()){
            ConversationInfo selfStart = settingItems[2];
            // The self-start note is kept only for AppUtils.isVivo(); every other supported ROM
            // shows the row without a note.
            if(AppUtils.isVivo()){
                selfStart.avatar = getString(R.string.vivo_enable_autostart);
            }else {
                selfStart.avatar = null;
            }
            items.add(selfStart);
        }
        if (fromSource == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                items.add(settingItems[3]);
                items.add(settingItems[4]);
                items.add(settingItems[5]);
                if (AppUtils.isXiaomi()) {
                    items.add(settingItems[6]);
                }
            }
        } else if (fromSource == 2 || fromSource == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                items.add(settingItems[3]);
                if (AppUtils.isXiaomi()) {
                    items.add(settingItems[6]);
                }
            }
        } else if (fromSource == 4) {
            // This source also rewrites the header subtitle, which is the same view as
            // subTitleView, to a call-specific prompt.
            collapsedSubTitle.setText(R.string.to_receive_call_check_settings);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                items.add(settingItems[4]);
                items.add(settingItems[5]);
                if (AppUtils.isXiaomi()) {
                    items.add(settingItems[6]);
                }
            }
        }
        return items;
    }

    private class PushAliveAdapter extends SimpleListAdapter<ConversationInfo> {
        /**
         * Read once at construction, so a theme change while the screen is open does not recolour
         * rows.
         */
        boolean nightMode = false;

        public PushAliveAdapter(Context context) {
            super(context);
            if (ThemeUtils.isNightMode())
                nightMode = true;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused, hence the
            // ViewHolder lint suppression. The list holds at most seven rows.
            convertView = inflater.inflate(R.layout.holder_item_push_alive, null);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            TextView subText = (TextView) convertView.findViewById(R.id.sub_text);
            TextView openBtn = (TextView) convertView.findViewById(R.id.open_btn);
            final ConversationInfo item = items.get(position);
            content.setText(item.name);
            if (nightMode) {
                content.setTextColor(getResources().getColor(R.color.white));
                subText.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
            }

            // flags 0 means not yet tapped and draws the button blue; any other value draws it
            // green.
            if (item.flags == 0) {
                if (nightMode)
                    openBtn.setTextColor(getResources().getColor(R.color.theme_color_blue_fab));
                else
                    openBtn.setTextColor(getResources().getColor(R.color.theme_color_blue));
            } else {
                openBtn.setTextColor(getResources().getColor(R.color.color_green_55c5a9));
            }

            // A null or empty note hides the second line instead of leaving a blank gap.
            if (TextUtils.isEmpty(item.avatar)) {
                subText.setVisibility(View.GONE);
            } else {
                subText.setVisibility(View.VISIBLE);
                subText.setText(item.avatar);
            }
            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marked before launching but not redrawn here; the green colour appears when
                    // onResume redraws after the user returns.
                    item.flags = 1;
                    // Order 2 picks a vendor battery screen by the first matching AppUtils check
                    // and otherwise uses the stock high-power list.
                    if (item.order == 1) {
                        PermissionHelper.openAppSettings(PushAliveSettingActivity.this);
                    } else if (item.order == 2) {
                        if (AppUtils.isXiaomi()) {
                            openMiuiHiddenAppsSettings();
                        } else if(AppUtils.isOppo()){
                            openColorOsPowerSettings();
                        } else
                            openHighPowerSettings();
                    } else if (item.order == 3) {
                        openAutoStartSettings(PushAliveSettingActivity.this);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * 自动启动权限设置界面。
     */
    public void openAutoStartSettings(Context context) {
        // Resolves a vendor security-app component from the first matching AppUtils check and
        // launches it. Devices matching no check go straight to the app's settings page. So does
        // any exception from the launch, for example ActivityNotFoundException when the component
        // is not installed.
        Intent intent = new Intent();
        try {
            // NEW_TASK lets the passed context start the screen even if it is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName componentName = null;
            if (AppUtils.isXiaomi()) { // 小米手机
                componentName = new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if(AppUtils.isSamsung()) { // 三星（Samsung）
                componentName = ComponentName.unflattenFromString("com.samsung.android.sm/.app.dashboard.SmartManagerDashBoardActivity");
            } else if (AppUtils.isHuawei()) { // 华为（Huawei）
                componentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
            } else if (AppUtils.isVivo()) { // Vivo
                componentName = ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity");
            } else if(AppUtils.isMeizu()) { // 魅族（Meizu）
                componentName = ComponentName.unflattenFromString("com.meizu.safe/.permission.SmartBGActivity");
            } else if(AppUtils.isOppo()) { // Oppo
                componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else {
                // Returns here so that no launch is tried with a null component.
                PermissionHelper.openAppSettings(this);
                return;
            }
            intent.setComponent(componentName);
            context.startActivity(intent);
        } catch (Exception e) { // 抛出异常就直接打开设置页面
            e.printStackTrace();
            PermissionHelper.openAppSettings(this);
        }
    }

    /**
     * Opens the stock Settings list of battery-optimisation exemptions by explicit component. A
     * device without that activity throws on launch, and the catch falls back to the app's
     * settings page.
     */
    public void openHighPowerSettings() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName comp = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            PermissionHelper.openAppSettings(this);
        }
    }

    public void openMiuiHiddenAppsSettings() {
        try {
            Intent intent = new Intent();
            // The component is named directly, so the launch fails on devices without it and the
            // catch opens the app's settings page instead.
            intent.setComponent(new ComponentName("com.miui.powerkeeper","com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            // Passes this app's package name and label as extras with the launch.
            intent.putExtra("package_name", "com.cyvabex.im");
            intent.putExtra("package_label", "Friendium");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            PermissionHelper.openAppSettings(this);
        }
    }

    public void openColorOsPowerSettings() {
        try {
            Intent intent = new Intent();
            // Same pattern as openMiuiHiddenAppsSettings, with a different vendor component and
            // the same fallback.
            intent.setComponent(new ComponentName("com.coloros.oppoguardelf","com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"));
            intent.putExtra("package_name", "com.cyvabex.im");
            intent.putExtra("package_label", "Friendium");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            PermissionHelper.openAppSettings(this);
        }
    }

    /**
     * True when any of the five vendor checks matches; these are the ROMs that
     * openAutoStartSettings has a component for, besides AppUtils.isSamsung().
     */
    public boolean isVendorRomSupported() {
        boolean supported = false;
        if (AppUtils.isHuawei() ||
                AppUtils.isXiaomi() ||
                AppUtils.isOppo() ||
                AppUtils.isVivo() ||
                AppUtils.isMeizu()
        ) {
            supported = true;
        }
        return supported;
    }
}
