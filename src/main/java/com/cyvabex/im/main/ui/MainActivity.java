package com.cyvabex.im.main.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.gyf.immersionbar.ImmersionBar;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.CommonDialog;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.call.CallManager;
import com.cyvabex.im.call.ui.history.CallFragment;
import com.cyvabex.im.camera.qrcode.CaptureActivity;
import com.cyvabex.im.camera.qrcode.QrCodeUtils;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.fragment.ConverListFragment;
import com.cyvabex.im.chat.share.ShareDialog;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.contact.ui.ActivityEditInfo;
import com.cyvabex.im.contact.ui.ContactListActivity;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.creat.GroupTagCache;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.log.VoipLog;
import com.cyvabex.im.library.pay.GiftManager;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.library.pay.ui.wallet.WalletDiamondActivity;
import com.cyvabex.im.live.LiveBusinessManager;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.NavMenuStyler;
import com.cyvabex.im.main.callback.ChatCallbacks;
import com.cyvabex.im.main.ui.activity.InviteFriendActivity;
import com.cyvabex.im.main.ui.fragments.DiscoverFragment;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.main.ui.setting.AboutActivity;
import com.cyvabex.im.main.ui.setting.ActivityLanguage;
import com.cyvabex.im.main.ui.setting.ActivitySettings;
import com.cyvabex.im.main.ui.setting.ThemeSettingActivity;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.milink.MiLinkStateObserver;
import com.cyvabex.im.notification.BadgeUtils;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.sticker.StickerDownloadManager;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.library.share.ShareIntents;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;
import com.cyvabex.im.voip.event.VoipCommand;
import com.cyvabex.im.voip.event.VoipType;
import com.cyvabex.im.voip.event.VoipUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

@Route(path = "/cyvabex_frienduim/main")
public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, MiLinkStateObserver.StateListener,
        AccountManager2.SyncListener, ChatCallbacks.ConversationCallback {

    private static MainActivity instance;
    private AppUpdateManager appUpdateManager;
    private long discoverId;
    private LoadingDialog loadingDialog;
    private TextView unreadChatView; //聊天的未读消息
    private TextView unreadCallView; //打电话的未读消息
    private TextView unreadDiscoverView; //交友圈的动态
    private ConverListFragment converFragment;
    private CallFragment callFragment; // 通话记录的fragment
    private DiscoverFragment discoverFragment; // 交友圈的fragment
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    @BindView(R.id.read_as_icon)
    ImageView mAsReadImg;
    @BindView(R.id.activity_main_btn_back)
    ImageView mBackBtn;
    @BindView(R.id.activity_main_bottom_line)
    View mBottomLine;
    @BindView(R.id.activity_main_bottom_tablayout)
    TabLayout mBottomTabLayout;
    @BindView(R.id.close_img)
    ImageView mCloseImg;
    @BindView(R.id.delete_img)
    ImageView mDeleteImg;
    @BindView(R.id.activity_main_drawerlayout)
    DrawerLayout mDrawerLayout;
    @BindView(R.id.activity_main_floatbtn)
    FloatingActionButton mFloatBtn;
    @BindView(R.id.mute_icon)
    ImageView mMuteImg;
    @BindView(R.id.activity_main_navigationview)
    NavigationView mNavigationView;
    @BindView(R.id.activity_main_btn_search)
    ImageView mSearchBtn;
    @BindView(R.id.select_count)
    TextView mSelectCount;
    @BindView(R.id.layout_action_edit)
    View mSelectLayout;
    @BindView(R.id.activity_main_tablayout)
    public TabLayout mTabLayout;
    @BindView(R.id.activity_main_titlebar)
    AppBarLayout mTitleBar;
    @BindView(R.id.title_text)
    TextView mTitleTxt;
    @BindView(R.id.to_top_icon)
    ImageView mTopImg;
    @BindView(R.id.layout_top)
    View mTopView;
    @BindView(R.id.layout_voip)
    View mVoipLayout;
    @BindView(R.id.txt_call_icon)
    ImageView mVoipingIconView;
    @BindView(R.id.txt_call_name)
    TextView mVoipingTitleView;
    private Dialog promptDialog;
    private int badgePadding;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private boolean drawerInitialized = false;
    private boolean headerInitialized = false;
    private boolean voipCheckEnabled = true;
    private int multiSelectType = 1;
    private int endJumpTo = 0;
    private boolean loginCheckStarted = false;
    private int currentTab = 0;
    private long lastTabSelectTime = 0L;
    private boolean isInitialized = false;
    private ShareDialog shareDialog = null;
    private int kickOffState = 0;

    private Runnable loginInitTask = new Runnable() {
        @Override
        public void run() {
            AccountManager2.getInstance().scheduleSync();
            FriendiumApplication.syncLanguageIfChanged();
            SyncContactManager.getInstance().requestSync();
            AccountLogin.syncConfig();
            MeetUserManager.getInstance().initCacheAsync();
            if (PermissionHelper.hasPermission(MainActivity.this, 2)) {
                GiftManager.getInstance().initGifts();
                StickerDownloadManager.syncAllStickers();
            }
            WalletManager.getInstance().loadWallet();
            GroupTagCache.getInstance().refreshTags();
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what != 1900) {
            }
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager == null) {
                            return;
                        }
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        boolean available;
                        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                                && activeNetworkInfo.getState() != NetworkInfo.State.DISCONNECTED) {
                            available = true;
                        } else {
                            available = false;
                        }
                        FriendiumLog.error("NetworkChange BroadcastReceiver flag=" + available);
                        AppEnv.setNetworkAvailable(available);
                    }
                }).start();
            }
        }
    };

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.black_20_transparent);
        bindButterKnife = true;
        super.onCreate(savedInstanceState);
        FriendiumApplication.getInstance().setMainActivity(this);
        instance = this;
        drawerInitialized = false;
        EventBus.getDefault().register(this);
        VoipUtils.checkRecover();

        // 延迟初始化 Drawer
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !drawerInitialized) {
                    initDrawer();
                }
            }
        }, 500);
        handleIntent(getIntent());
        MiLinkStateObserver.getInstance().addListener(this);
        if (MiLinkClientAdapter.getInstance().isLoggedIn()) {
            onLoggedIn();
        }

        if (ImmersionBar.hasNavigationBar(this)) {
            AppEnv.setGroupVisible(true);
            AppEnv.setPageMode(ImmersionBar.getNavigationBarHeight(this));
        }

        String channel = FriendiumApplication.getChannel(FriendiumApplication.getInstance());
        if ("google".equals(channel) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appUpdateManager = AppUpdateManagerFactory.create(FriendiumApplication.getInstance());
            // 用于检查是否有可用的应用更新
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo result) {
                    handleUpdateInfo(result);
                }

                public void handleUpdateInfo(AppUpdateInfo result) {
                    FriendiumLog.error("AppUpdateInfo  onSuccess =" + result.updateAvailability());
                    // 有更新且允许立即更新时启动更新流程
                    if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE,
                                    MainActivity.this, 1023);
                        } catch (Exception e) {
                            FriendiumLog.error("startUpdateFlowForResult  Exception " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                }
            });
        } else if ("xiaomi".equals(channel)) {
            XiaomiUpdateAgent.update(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FriendiumLog.warn("NOTIFY_ACTION_OPEN   onNewIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        FriendiumLog.verbose(simpleClassName + "[handleIntent]");
        if (intent.hasExtra("intent_action")) {
            switch (intent.getIntExtra("intent_action", 0)) {
                case 100: {
                    voipCheckEnabled = false;
                    MainActivity activity = this;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> activity.onVoipResume(), 1000);
                    break;
                }
                case 101: {
                    long toId = intent.getLongExtra("intent_to_id", 0);
                    VoipUtils.startCallP2p(this, intent.getBooleanExtra("intent_is_audio_only", false),
                            true, AccountManager3.getInstance().getUuid(), toId);
                    break;
                }
                case 102: {
                    String type = intent.getStringExtra("extra_type");
                    String data = intent.getStringExtra("extra_data");
                    FriendiumLog.warn("NOTIFY_ACTION_OPEN  main   type = " + type + " , data = " + data);
                    try {
                        int ntype = Integer.parseInt(type);
                        if (ntype == 1) {
                            String url = new JSONObject(data).getString("url");
                            if (!TextUtils.isEmpty(url)) {
                                MLWebViewActivity.startUrl(this, url);
                            }
                            NotificationHelper.cancelSecondNotification();
                        } else if (ntype == 2) {
                            ARouter.getInstance().build("/cyvabex_frienduim/meet_index").navigation();
                            NotificationHelper.cancelFirstNotification();
                        } else if (ntype == 3) {
                            String url = new JSONObject(data).getString("url");
                            if ("/cyvabex_frienduim/navigation_open".equals(url)) {
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            openDrawer();
                                        }
                                    }, 1000);
                                }
                            } else if ("/cyvabex_frienduim/main_open".equals(url)) {
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTab(1);
                                        }
                                    }, 1000);
                                }
                            } else if ("/cyvabex_frienduim/main_call".equals(url)) {
                                if (handler != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTab(2);
                                        }
                                    }, 1000);
                                }
                            } else {
                                ARouter.getInstance().build(url).navigation();
                            }
                        }
                    } catch (Exception e) {
                        FriendiumLog.error(simpleClassName + "NOTIFY_ACTION_OPEN main  Exception = " + e.getMessage());
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (intent.hasExtra("end_jump_to")) {
            endJumpTo = intent.getIntExtra("end_jump_to", 0);
            if (endJumpTo == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (drawerInitialized) {
                            mDrawerLayout.openDrawer(Gravity.START);
                        }
                    }
                }, 200);
            }
        } else if (intent.hasExtra("intent_page_index")) {
            currentTab = intent.getIntExtra("intent_page_index", 0);
            discoverId = intent.getLongExtra("discover_id", 0);
            int notifKey = intent.getIntExtra("extra_notif_key", 0);
            // 切换tab
            TabLayout.Tab tab = mBottomTabLayout.getTabAt(currentTab);
            if (tab != null) {
                mBottomTabLayout.selectTab(tab);
                if (currentTab == 1) {
                    if (discoverFragment != null) {
                        if (discoverId > 0) {
                            discoverFragment.switchTab(0, discoverId);
                        } else {
                            discoverFragment.switchTab(1, discoverId);
                        }
                    }
                }
            }
            if (notifKey != 0) {
                NotificationHelper.cancelNotification(notifKey);
            }
        }
    }

    private void onVoipResume() {
        notifyMissedCalls();
        voipCheckEnabled = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationView navigationView = mNavigationView;
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null) {
                int i = menu.size() - 1;
                for (; i > 0; i--) {
                    MenuItem item = menu.getItem(i);
                    if (item != null && item.getItemId() == R.id.left_setting) {
                        if (PermissionHelper.isNotificationEnabled()) {
                            item.setActionView(null);
                        } else {
                            item.setActionView(R.layout.left_new_msg_icon_layout);
                        }
                        break;
                    }
                }
            }
        }
        if (drawerInitialized) {
            applyTheme(0);
            initDrawerHeader();
        } else {
            applyTheme(1);
        }

        handler.postDelayed(() -> showLoginDialog(), 1000);

        checkVoipState();

        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo result) {
                    handleUpdateInfo(result);
                }

                public void handleUpdateInfo(AppUpdateInfo result) {
                    // 恢复已经开始的更新流程
                    if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE,
                                    MainActivity.this, 1023);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void showLoginDialog() {
        if (!isFinishing() && !PermissionHelper.checkPermission(this, 2, true)) {
            promptDialog = new CommonDialog.DialogBuilder(this)
                    .setCancelable(true).setCanceledOnTouchOutside(true)
                    .create();
            promptDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FriendiumLog.warn("---MainActivity onStop()");
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
        }
        if (mDrawerLayout != null && mNavigationView != null && mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawer(mNavigationView);
        }
        if (mSelectLayout.getVisibility() == View.VISIBLE) {
            exitMultiMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.release();
        }
        NavMenuStyler.themeMode = -1;
        FriendiumApplication.getInstance().setMainActivity(null);
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        MiLinkStateObserver.getInstance().removeListener(this);
        AccountManager2.getInstance().removeSyncListener(this);
        unregisterReceiver(networkReceiver);
        AppEnv.resetCallVibrate();
        if (ChatManager.getInstance().pendingSeq > 0) {
            AccountLogin.visitorExitGroup(ChatManager.getInstance().pendingSeq);
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(0, 0); // no animation on main
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initData() {
        badgePadding = DisplayUtils.dpToPxDefault(4.0f);
        mBackBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
        mFloatBtn.setOnClickListener(this);
        mBackBtn.setOnLongClickListener(this);
        mAsReadImg.setVisibility(View.GONE);
        mCloseImg.setOnClickListener(this);
        mTopImg.setOnClickListener(this);
        mMuteImg.setOnClickListener(this);
        mAsReadImg.setOnClickListener(this);
        mDeleteImg.setOnClickListener(this);

        currentTab = 0;

        List<View> customViews = new ArrayList<>();
        View tabLayout1 = LayoutInflater.from(this).inflate(R.layout.main_tab_activity_tab, null);
        unreadChatView = tabLayout1.findViewById(R.id.unread_txt);
        ImageView tabIcon1 = tabLayout1.findViewById(R.id.tab_icon);
        TextView tabTxt1 = tabLayout1.findViewById(R.id.tab_text);
        tabIcon1.setImageResource(ThemeUtils.getTabIconRes(0));
        tabTxt1.setText(R.string.friendium_chat_title);
        tabTxt1.setTextColor(ThemeUtils.getTabTextColor(currentTab == 0));
        customViews.add(tabLayout1);

        View tabLayout2 = LayoutInflater.from(this).inflate(R.layout.main_tab_activity_tab, null);
        ImageView tabIcon2 = tabLayout2.findViewById(R.id.tab_icon);
        TextView tabTxt2 = tabLayout2.findViewById(R.id.tab_text);
        unreadDiscoverView = tabLayout2.findViewById(R.id.unread_txt);
        tabIcon2.setImageResource(ThemeUtils.getTabIconRes(1));
        tabTxt2.setText(R.string.discover_group_title);
        tabTxt2.setTextColor(ThemeUtils.getTabTextColor(currentTab == 1));
        customViews.add(tabLayout2);

        View tabLayout3 = LayoutInflater.from(this).inflate(R.layout.main_tab_activity_tab, null);
        ImageView tabIcon3 = tabLayout3.findViewById(R.id.tab_icon);
        TextView tabTxt3 = tabLayout3.findViewById(R.id.tab_text);
        unreadCallView = tabLayout3.findViewById(R.id.unread_txt);
        tabIcon3.setImageResource(ThemeUtils.getTabIconRes(2));
        tabTxt3.setText(R.string.mainpage_call_title);
        tabTxt3.setTextColor(ThemeUtils.getTabTextColor(currentTab == 2));
        customViews.add(tabLayout3);
        for (int i = 0; i < customViews.size(); i++) {
            mBottomTabLayout.addTab(mBottomTabLayout.newTab().setCustomView(customViews.get(i)), i == currentTab);
        }

        mBottomTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FriendiumLog.warn("TabTest  onTabSelected tab = " + tab.getPosition());
                showTab(tab.getPosition());

                if (currentTab == 2 && tab.getPosition() != 2 && voipCheckEnabled) {
                    notifyMissedCalls();
                }
                currentTab = tab.getPosition();
                lastTabSelectTime = System.currentTimeMillis();
                if (mSelectLayout.getVisibility() == View.VISIBLE) {
                    exitMultiMode();
                }
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView text = customView.findViewById(R.id.tab_text);
                    if (text != null) {
                        text.setTextColor(ThemeUtils.getTabTextColor(true));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                FriendiumLog.warn("TabTest  onTabUnselected tab = " + tab.getPosition());
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView text = customView.findViewById(R.id.tab_text);
                    if (text != null) {
                        text.setTextColor(ThemeUtils.getTabTextColor(false));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                FriendiumLog.warn("TabTest  onTabReselected tab = " + tab.getPosition());
                if (tab.getPosition() == currentTab) {
                    long time = System.currentTimeMillis() - lastTabSelectTime;
                    if (time < 1000) {
                        //双击事件
                        if (currentTab == 0) {
                            if (converFragment != null) {
                                converFragment.resetScrollPosition();
                            }
                        } else if (currentTab == 1) {
                            if (discoverFragment != null) {
                                discoverFragment.scrollToTop();
                            }
                        } else if (currentTab == 2) {
                            if (callFragment != null) {
                                callFragment.scrollToTop();
                            }
                        }
                    }
                }
                lastTabSelectTime = System.currentTimeMillis();
            }

        });

        removeAllFragments();
        showTab(currentTab);
    }

    @Override
    protected void initListeners() {
        AccountManager2.getInstance().addSyncListener(this);
        registerNetworkReceiver();
    }

    public long getDiscoverId() {
        return discoverId;
    }

    private void initDrawer() {
        mNavigationView.setBackgroundColor(Color.WHITE);
        mNavigationView.setItemIconTintList(null);
        // 修复修改抽屉宽度无效的问题
        DrawerLayout.LayoutParams mParams = (DrawerLayout.LayoutParams) mNavigationView.getLayoutParams();
        mParams.width = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(56.0f);
        mNavigationView.setLayoutParams(mParams);

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (AppUtils.isRapidClick()) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.left_setting: {// 设置界面
                        Intent intent = new Intent(MainActivity.this, ActivitySettings.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_language: // 语言设置
                    {
                        Intent intent = new Intent(MainActivity.this, ActivityLanguage.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_theme: {// 主题设置
                        Intent intent = new Intent(MainActivity.this, ThemeSettingActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_invite: {// 邀请好友
                        Intent intent = new Intent(MainActivity.this, InviteFriendActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_recommen: {// 推荐应用
                        ShareIntents.shareText(MainActivity.this, getString(R.string.invite_other_message_yplay), "all");
                        if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
                            mDrawerLayout.closeDrawer(mNavigationView);
                        }
                    }
                    break;
                    case R.id.left_feedback:// 反馈
                    {
                        MessageChatActivity.startChat(MainActivity.this, 0, 10000L);
                    }
                    break;
                    case R.id.left_contacts: {// 联系人
                        Intent intent = new Intent(MainActivity.this, ContactListActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_about: {// 关于
                        Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_live: {// 直播
                        ARouter.getInstance()
                                .build("/cyvabex_frienduim/set_live_manage")
                                .navigation(MainActivity.this);
                    }
                    break;
                    case R.id.left_wallet: {// 钱包
                        Intent intent = new Intent(MainActivity.this, WalletDiamondActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_sticker: {// 动图
                        Intent intent = new Intent(MainActivity.this, AnimeListActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.left_scan: {// 扫描
                        Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                        startActivity(intent);
                    }
                    break;
                    default:
                        break;
                }
                return false;

            }
        });
        initDrawerHeader();

        applyTheme(2);
        drawerInitialized = true;
    }

    private void initDrawerHeader() {
        if (!drawerInitialized) {
            return;
        }
        NavigationView navigationView = mNavigationView;
        if (navigationView == null) {
            return;
        }
        View headerView = navigationView.getHeaderView(0);
        View headRoot = headerView.findViewById(R.id.left_head_root);
        MLDraweeView avatarView = headerView.findViewById(R.id.left_head_avatar);
        TextView nicknameView = headerView.findViewById(R.id.left_head_nickname);
        TextView numberView = headerView.findViewById(R.id.left_head_number);
        numberView.setTextDirection(View.TEXT_DIRECTION_LTR);
        StickerTextHelper.setStickerText(nicknameView,
                AppUtils.joinNames(AccountManager3.getInstance().getFirstName(), AccountManager3.getInstance().getLastName()));
        numberView.setText(AccountManager3.getInstance().getPhoneNumber());
        FrescoUtils.loadAvatarUrlWithDefault(AccountManager3.getInstance().getAvatarUrl(), R.drawable.main_avatar_default, avatarView);
        headerView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(MainActivity.this, ActivityEditInfo.class);
                startActivityForResult(intent, 0);
            }
        });
        if (!TextUtils.isEmpty(AccountManager3.getInstance().getPhoneNumber())) {
            CountryInfo countryInfo = CountryCodes.resolveCountry(AccountManager3.getInstance().getRegion(),
                    AccountManager3.getInstance().getPhoneNumber());
            if (countryInfo != null) {
                PreferenceUtils.setMainString("key_login_country", countryInfo.iso);
            }
        }
        // 5: 夜间主题
        if (ThemeUtils.isNightMode()) {
            headRoot.setBackgroundColor(getResources().getColor(R.color.theme_color_night_status));
        } else {
            headRoot.setBackgroundColor(getResources().getColor(R.color.white));
        }
        headerInitialized = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_main_btn_back:
                if (!drawerInitialized) {
                    initDrawer();
                }
                if (!headerInitialized) {
                    initDrawerHeader();
                }
                mDrawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.activity_main_btn_search:
                startActivity(new Intent(this, GlobalSearchActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.activity_main_floatbtn:
                if (AppUtils.isRapidClick()) {
                    return;
                }
                if (mBottomTabLayout.getSelectedTabPosition() == 0) {
                    Intent intent = new Intent(this, ContactSelectActivity.class);
                    intent.putExtra("select_type", 0);
                    intent.putExtra("select_title", getString(R.string.invite_to_start_chat_title));
                    intent.putExtra("select_limit", 500);
                    startActivityForResult(intent, 1017);
                } else if (mBottomTabLayout.getSelectedTabPosition() == 2 && VoipUtils.canStartCall(this)) {
                    List<Long> excludeList = new ArrayList<>();
                    excludeList.add(Long.valueOf(AccountManager3.getInstance().getUuid()));
                    Intent intent = new Intent(this, ContactSelectActivity.class);
                    intent.putExtra("select_type", 8);
                    intent.putExtra("select_exclude", (Serializable) excludeList);
                    intent.putExtra("select_title", getString(R.string.add_participants));
                    startActivityForResult(intent, 1018);
                }
                if (mSelectLayout.getVisibility() == View.VISIBLE) {
                    exitMultiMode();
                }
                break;
            case R.id.close_img:
                exitMultiMode();
                break;
            case R.id.delete_img:
                if (alertDialog == null) {
                    if (alertBuilder == null) {
                        alertBuilder = new AlertDialog.Builder(this);
                        if (multiSelectType == 1) {
                            alertBuilder.setMessage(R.string.batch_delete_conversation);
                        } else if (multiSelectType == 2) {
                            alertBuilder.setMessage(R.string.delete_call_record);
                        }
                        alertBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (multiSelectType == 1 && converFragment != null) {
                                    converFragment.deleteCurrentConversation();
                                    converFragment.applyPendingUpdates(true);
                                }
                                if (multiSelectType == 2 && callFragment != null) {
                                    callFragment.deleteSelectedCalls();
                                }
                            }
                        });
                        alertBuilder.setNegativeButton(R.string.cancel, null);
                    }
                    alertDialog = alertBuilder.create();
                }
                alertDialog.show();
                break;
            case R.id.mute_icon:
                if (converFragment != null) {
                    converFragment.toggleMute();
                    converFragment.applyPendingUpdates(true);
                }
                break;
            case R.id.read_as_icon:
                if (converFragment != null) {
                    Integer tag = (Integer) mAsReadImg.getTag();
                    if (tag != null && tag.intValue() > 0) {
                        converFragment.unpinSelected();
                    } else {
                        converFragment.pinSelected();
                    }
                    converFragment.applyPendingUpdates(true);
                }
                break;
            case R.id.to_top_icon:
                if (converFragment != null) {
                    converFragment.toggleTop();
                    converFragment.applyPendingUpdates(true);
                }
                break;
            default:
                break;
        }
    }

    public void exitMultiMode() {
        animateSelectLayout(false);
        if (multiSelectType == 1) {
            if (converFragment != null) {
                converFragment.applyPendingUpdates(true);
            }
        }
        if (multiSelectType == 2) {
            if (callFragment != null) {
                callFragment.exitMultiSelect();
            }
        }
    }

    @Override
    public void onSyncFinished() {
        initDrawerHeader();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        NavMenuStyler.themeMode = -1;
        outState.putString("saveRestoreTime", MainActivity.class.getName());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        NavMenuStyler.themeMode = -1;
        if (!AccountManager3.getInstance().isLoggedIn()) {
            finish();
            // 需要加 FLAG_ACTIVITY_NEW_TASK, Context中的上下文， 对Activity不适用。
            Intent i = new Intent(AppEnv.getAppContext(), SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppEnv.getAppContext().startActivity(i);
            return;
        }
        FriendiumApplication.getInstance().setMainActivity(this);
        if (converFragment != null) {
            if (converFragment.getActivity() == this) {
                FriendiumLog.warn("---onRestoreInstanceState mConverFragment context Is last MainActivity");
            } else {
                FriendiumLog.warn("---onRestoreInstanceState mConverFragment context Is not last MainActivity");
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        }
    }

    private void animateSelectLayout(boolean show) {
        mSelectLayout.setVisibility(View.VISIBLE);
        if (show) {
            mTitleBar.setBackgroundColor(getResources().getColor(ThemeUtils.getSelectModeColor()));
            mSelectLayout.setBackgroundColor(getResources().getColor(ThemeUtils.getSelectModeColor()));
        }
        if (show) {
            if (multiSelectType == 1) {
                mTopImg.setVisibility(View.VISIBLE);
                mMuteImg.setVisibility(View.VISIBLE);
            } else {
                mTopImg.setVisibility(View.GONE);
                mMuteImg.setVisibility(View.GONE);
                mSelectCount.setVisibility(View.GONE);
            }
        }
        if (show) {
            mSelectLayout.setAlpha(0.3f);
            ValueAnimator animator = ValueAnimator.ofFloat(0.3f, 1.0f);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (mSelectLayout != null) {
                        mSelectLayout.setAlpha(value);
                    }
                }
            });
            animator.start();
        } else {
            mSelectLayout.setAlpha(1.0f);
            ArgbEvaluator evaluator = new ArgbEvaluator();
            ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.setDuration(250);
            int selectColor = getResources().getColor(ThemeUtils.getSelectModeColor());
            int normalColor = getResources().getColor(ThemeUtils.getNormalBgColor());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (mSelectLayout == null) {
                        return;
                    }
                    mSelectLayout.setAlpha(value);
                    int color = (Integer) evaluator.evaluate(value, normalColor, selectColor);
                    mTitleBar.setBackgroundColor(color);
                    mSelectLayout.setBackgroundColor(color);
                    if (value == 0.0f) {
                        mSelectLayout.setVisibility(View.GONE);
                        mAsReadImg.setVisibility(View.GONE);
                    }
                }
            });
            animator.start();
        }
    }

    public void onSelectionChanged(Collection<ChatConversation> selected) {
        if (mSelectCount.getVisibility() != View.VISIBLE) {
            mSelectCount.setVisibility(View.VISIBLE);
        }
        if (selected != null && selected.size() == 1) {
            ChatConversation conversation = selected.iterator().next();
            if (conversation.getTopLevel() == 1) {
                mTopImg.setImageResource(R.drawable.unpin_vcd);
            } else {
                mTopImg.setImageResource(R.drawable.pin_vcd);
            }
            if (conversation.getNotifyMode() == 1) {
                mMuteImg.setImageResource(R.drawable.unmute_vcd);
            } else {
                mMuteImg.setImageResource(R.drawable.mute_vcd);
            }
            Integer unreadCount;
            if (conversation.getNotifyMode() == 1) {
                unreadCount = ChatManager.getInstance().mutedUnreadCountMap.get(
                        new BuddyPair(conversation.getConversationType(), conversation.getTargetId()));
            } else {
                unreadCount = ChatManager.getInstance().unreadCountMap.get(
                        new BuddyPair(conversation.getConversationType(), conversation.getTargetId()));
            }
            mAsReadImg.setVisibility(View.VISIBLE);
            if (conversation.getSortWeight() == 1) {
                unreadCount = 1;
            }
            mAsReadImg.setTag(unreadCount);
            if (unreadCount != null && unreadCount.intValue() > 0) {
                mAsReadImg.setImageResource(R.drawable.makeasread_vcd);
            } else {
                mAsReadImg.setImageResource(R.drawable.make_to_unread);
            }
        }
    }

    public void enterMultiMode(boolean enter, int type) {
        FriendiumLog.verbose(simpleClassName + " [enterMultiMode] " + enter + "  type:" + type);
        multiSelectType = type;
        if (enter) {
            animateSelectLayout(true);
        } else {
            animateSelectLayout(false);
        }
    }

    public void setChatUnreadCount(int count) {
        setUnreadCount(count, CallManager.instance.getUnReadCount() + count, unreadChatView);
    }

    public void notifyMissedCalls() {
        if (CallManager.instance.getUnReadCount() == 0) {
            return;
        }
        PreferenceUtils.setMissCallCount(0);
        EventBus.getDefault().post(new VoipType(11));
        setMissCallCount();
    }

    public void setMissCallCount() {
        int missCallCount = CallManager.instance.getUnReadCount();
        int badgeNum = ChatManager.getInstance().getUnreadCount() + missCallCount;
        FriendiumLog.verbose(simpleClassName + "[setMissCallCount] missCallCount:" + missCallCount + "  badgeNum:" + badgeNum);
        setUnreadCount(missCallCount, badgeNum, unreadCallView);
    }

    public void setBottleUnreadInfo(int unReadCount) {
        VoipLog.log(simpleClassName + "[setBottleUnreadInfo] unReadCount:" + unReadCount);
        if (unReadCount > 0) {
            unreadDiscoverView.setText("");
            unreadDiscoverView.setVisibility(View.VISIBLE);
        } else {
            unreadDiscoverView.setVisibility(View.GONE);
        }
    }

    private void setUnreadCount(int count, int badgeNum, TextView badgeView) {
        FriendiumLog.verbose(simpleClassName + "[setUnreadCount] count:" + count + " badgeNum:" + badgeNum);
        if (isFinishing()) {
            return;
        }
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badgeView.setText(count > 999 ? "999+" : String.valueOf(count));
        if (count > 99) {
            badgeView.setPadding(badgePadding, 0, badgePadding, 0);
        } else {
            badgeView.setPadding(0, 0, 0, 0);
        }
        BadgeUtils.updateBadgeNumber(badgeNum);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FriendiumLog.verbose(simpleClassName + "[onActivityResult] requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 1002) {
                    initDrawerHeader();
                } else if (requestCode == 1017) {
                    if (data != null && data.hasExtra("select_user_cache")) {

                        List<Parcelable> userCaches = data.getParcelableArrayListExtra("select_user_cache");
                        if (userCaches != null && !userCaches.isEmpty()) {
                            openChatFromShare(userCaches);
                        }
                        UserCache userCache = (UserCache) data.getParcelableExtra("select_user_cache");
                        if (userCache != null) {
                            List<Parcelable> imParcelables = new ArrayList<>();
                            imParcelables.add(userCache);
                            openChatFromShare(imParcelables);
                        }
                    }
                } else if (requestCode == 1018) {
                    if (data == null || !data.hasExtra("select_user_cache") || !data.hasExtra("select_action")) {
                        FriendiumLog.verbose(simpleClassName + "data is null or has not special extra...");
                        return;
                    }
                    List<UserCache> userCaches = data.getParcelableArrayListExtra("select_user_cache");
                    if (userCaches == null || userCaches.size() == 0) {
                        FriendiumLog.verbose(simpleClassName + " userCaches is null or empty...");
                        return;
                    }
                    int action = data.getIntExtra("select_action", 101);
                    VoipUtils.startCall(this, userCaches, action == 101);
                }
                break;
            default:
                if (requestCode == 1023) {
                    FriendiumLog.error("UpdateManager Update flow failed! Result code: "
                            + resultCode);
                }
                break;
        }
    }

    @OnClick(R.id.layout_voip)
    public void onClickVoip() {
        VoipUtils.showVoip();
    }

    public void checkVoipState() {
        FriendiumLog.verbose(simpleClassName + "[checkVoipState]");
        if (VoipUtils.isRecordDisabled()) {
            VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout);
        } else {
            VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout);
        }
        VoipUtils.checkPermissionAndCallAuto(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVoip(VoipUtil util) {
        VoipUtils.showBackToCallDialog(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.FileInfoEvent event) {
        if (event != null) {
            handleKickOff(event);
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ReloadEvent event) {
        if (event != null) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ResumeEvent event) {
        if (event != null) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ShowEvent event) {
        replaceFontInContent();
        if (alertDialog != null && alertBuilder != null) {
            try {
                Window window = alertDialog.getWindow();
                if (window != null) {
                    View decView = window.getDecorView();
                    if (decView != null) {
                        TextView textView = decView.findViewById(android.R.id.message);
                        if (textView != null) {
                            if (FriendiumApplication.myanmarMode >= 1) {
                                textView.setTypeface(FriendiumApplication.getZawgyiTypeface());
                            } else {
                                textView.setTypeface(null);
                            }
                        } else {
                            replaceFont(decView);
                        }
                    }
                }
                if (FriendiumApplication.myanmarMode >= 1) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(FriendiumApplication.getZawgyiTypeface());
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(FriendiumApplication.getZawgyiTypeface());
                } else {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoipCommand voipCommand) {
        switch (voipCommand.getAction()) {
            case 100:
                VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout);
                break;
            case 101:
                VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout);
                break;
            case 110:
                notifyMissedCalls();
                break;
            default:
                break;
        }
    }

    private void openChatFromShare(List<Parcelable> imParcelables) {
        if (AccountManager3.getInstance().getUuid() == 0) {
            return;
        }
        if (imParcelables.size() == 1) {
            Object p = imParcelables.get(0);
            if (p instanceof UserCache) {
                UserCache userCache = (UserCache) p;
                if (userCache.getUuid() > 0) {
                    MessageChatActivity.startChat(this, 0, userCache.getUuid());
                }
            } else if (p instanceof ChatConversation) {
                ChatConversation conversation = (ChatConversation) p;
                if (conversation.getTargetId() > 0) {
                    MessageChatActivity.startChat(this, conversation.getConversationType(), conversation.getTargetId());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawer(mNavigationView);
            return;
        }
        if (mSelectLayout.getVisibility() == View.VISIBLE) {
            animateSelectLayout(false);
            if (converFragment != null) {
                converFragment.applyPendingUpdates(true);
            }
            if (callFragment != null) {
                callFragment.exitMultiSelect();
            }
            return;
        }
        goHome();
    }

    public void setConverFragment(ConverListFragment fragment) {
        if (fragment != null) {
            converFragment = fragment;
        }
    }

    public void setCallFragment(CallFragment fragment) {
        if (fragment != null) {
            callFragment = fragment;
        }
    }

    public void setDiscoverFragment(DiscoverFragment fragment) {
        if (fragment != null) {
            discoverFragment = fragment;
        }
    }

    public void goHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void handleKickOff(EventParams.FileInfoEvent event) {
        FriendiumLog.error("onEventKickedByServer , handleKickOff , device= " + event.path + "   time = " + event.id
                + " type = " + event.type);
        if (kickOffState != 0) {
            return;
        }
        if (AccountManager2.getInstance().isLoggingOut()) {
            return;
        }
        int type = event.type;
        String message = "";
        String title;
        String buttonText;
        if (type == 1) {
            title = getString(R.string.offline_notification);
            buttonText = getString(R.string.tip_OK_button);
            if (!TextUtils.isEmpty(event.path) && event.id > 0) {
                String timeText = DateFormatUtils.formatDateTime(AppEnv.getAppContext(), event.id);
                message = getString(R.string.app_exit_on_kick_off, event.path, timeText);
            }
        } else if (event.type == 2) {
            title = getString(R.string.offline_notification);
            buttonText = getString(R.string.login_btn);
            message = getString(R.string.login_expired_relogin);
        } else {
            title = "";
            buttonText = "";
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LiveBusinessManager.INSTANCE.onAccountLogout();
        kickOffState = 1;
        AccountManager3.getInstance().clearAccount();
        NotificationHelper.clearAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        return true;
                    }
                }).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        kickOffState = 0;
                        loadingDialog = new LoadingDialog(MainActivity.this);
                        loadingDialog.setTipText(getString(R.string.logoff));
                        loadingDialog.show();
                        AccountManager2.getInstance().logout(MainActivity.this, loadingDialog, true);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        if (FriendiumApplication.myanmarMode >= 1 && LocaleUtils.isBurmese()) {
            try {
                Window window = dialog.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    if (decorView != null) {
                        replaceFont(decorView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConversationChanged(boolean success, GroupInfo groupInfo, ChatConversation conversation) {
        if (success && groupInfo != null) {
            MessageChatActivity.startChat(this, 1, groupInfo.getGroupId());
        }
    }

    // 0: 抽屉菜单和界面, 1: 仅界面, 2: 仅抽屉菜单
    private void applyTheme(int options) {
        if (options == 2 || options == 0) {
            mNavigationView.setBackgroundColor(getResources().getColor(ThemeUtils.getNavBgColor()));
            mNavigationView.setItemTextColor(ColorStateList.valueOf(getResources().getColor(ThemeUtils.getNavTextColor())));
            NavMenuStyler.applyMenuStyle(mNavigationView);
            if (options == 2) {
                return;
            }
        }
        mDrawerLayout.setBackgroundColor(getResources().getColor(ThemeUtils.getNormalBgColor()));
        mTitleBar.setBackgroundColor(getResources().getColor(ThemeUtils.getNormalBgColor()));
        mSelectLayout.setBackgroundColor(getResources().getColor(ThemeUtils.getSelectModeColor()));
        applyFabTheme(mFloatBtn);
        styleUnreadBadge(unreadChatView);
        styleUnreadBadge(unreadDiscoverView);
        styleUnreadBadge(unreadCallView);
        // 5: 夜间主题
        if (ThemeUtils.isNightMode()) {
            mBottomTabLayout.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            mTabLayout.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            mBottomLine.setBackgroundColor(getResources().getColor(R.color.color_354046));
        } else {
            mBottomTabLayout.setBackgroundColor(getResources().getColor(R.color.white));
            mTabLayout.setBackgroundColor(getResources().getColor(R.color.white));
            mBottomLine.setBackgroundColor(getResources().getColor(R.color.color_d6d6d6));
        }
        for (int i = 0; i < mBottomTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mBottomTabLayout.getTabAt(i);
            if (tab != null) {
                View custView = tab.getCustomView();
                if (custView != null) {
                    ImageView tabIcon = custView.findViewById(R.id.tab_icon);
                    TextView tabTxt = custView.findViewById(R.id.tab_text);
                    tabIcon.setImageResource(ThemeUtils.getTabIconRes(i));
                    tabTxt.setTextColor(ThemeUtils.getTabTextColor(tab.isSelected()));
                }
            }
        }
    }

    private void styleUnreadBadge(@Nullable TextView badge) {
        if (badge == null) {
            return;
        }
        badge.setBackgroundResource(R.drawable.unread_green_bg);
        badge.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onLoggedIn() {
        if (loginCheckStarted) {
            if (AccountManager3.getInstance().isLoggedIn() && TextUtils.isEmpty(AccountManager3.getInstance().getFirstName())) {
                AccountManager2.getInstance().scheduleSync();
            }
        } else {
            loginCheckStarted = true;
            handler.removeCallbacks(loginInitTask);
            handler.postDelayed(loginInitTask, 1400);
            if (StoragePaths.currentPath == null) {
                GroupManager.instance.getGroupUrlCode(0L, new MessageCallback() {
                    @Override
                    public void callBack(Message message) {
                        if (message.what == 0 && message.obj instanceof String && message.obj != null) {
                            StoragePaths.currentPath = (String) message.obj;
                        }
                    }
                });
            }
        }
        LiveBusinessManager.INSTANCE.onNetWorkConnect(0L);
    }

    public void updateTitle(@StringRes int titleRes) {
        TextView titleView = mTitleTxt;
        if (titleView != null) {
            if (titleRes == 0) {
                int selectedTabPosition = mBottomTabLayout.getSelectedTabPosition();
                if (selectedTabPosition == 0) {
                    mTitleTxt.setText(R.string.friendium_chat_title);
                } else if (selectedTabPosition == 1) {
                    mTitleTxt.setText(R.string.discover_group_title);
                } else if (selectedTabPosition == 2) {
                    mTitleTxt.setText(R.string.mainpage_call_title);
                }
            } else {
                titleView.setText(titleRes);
            }
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mNavigationView)) {
            mDrawerLayout.closeDrawer(mNavigationView);
        }
    }

    public void openDrawer() {
        if (!drawerInitialized) {
            initDrawer();
        }
        if (!headerInitialized) {
            initDrawerHeader();
        }
        mDrawerLayout.openDrawer(Gravity.START);
    }

    public void showSnackbar(String msg) {
        View view = findViewById(R.id.snackbar_layout);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            animateFloatButton(view, false);
            Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
            snackbar.setDuration(4000).show();
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    animateFloatButton(view, true);
                }
            }, 3400);
        }
    }

    public void animateFloatButton(final View finalView,
                                   boolean isDown) {
        final int offsetY = DisplayUtils.dpToPxDefault(90.0f);
        ValueAnimator animator;
        // 恢复
        if (isDown) {
            animator = ValueAnimator.ofFloat(0.f, 1.f);
            finalView.setTranslationY(0);
            mFloatBtn.setTranslationY(-offsetY);
        } else {
            animator = ValueAnimator.ofFloat(0.f, 1.f);
            mFloatBtn.setTranslationY(0);
        }
        animator.setDuration(350);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mFloatBtn == null) {
                    return;
                }
                float progress = (float) animation.getAnimatedValue();
                int deltaY = (int) (offsetY * progress);

                if (isDown) {
                    mFloatBtn.setTranslationY(-offsetY + deltaY);
                    finalView.setTranslationY(deltaY);
                    if (progress == 1.f) {
                        if (finalView != null) {
                            finalView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mFloatBtn.setTranslationY(-deltaY);
                }
            }
        });
        animator.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        FriendiumLog.verbose(simpleClassName + "[onRequestPermissionsResult]");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionHelper.checkPermission(this, 2, true)) {
            if (AccountLogin.debugLog != null && !TextUtils.isEmpty(AccountLogin.debugLog)) {
                FriendiumLog.error(AccountLogin.debugLog.toString());
                AccountLogin.debugLog.delete(0, AccountLogin.debugLog.length());
            }

            GiftManager.getInstance().initGifts();
            StickerDownloadManager.syncAllStickers();
        }
        VoipUtils.checkPermissionAndCallAuto(this);
    }

    private void showTab(int index) {
        FriendiumLog.warn("DiscoverTest  showTab = " + index);
        if (index >= 0 && index <= 2) {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            converFragment = (ConverListFragment) fragmentManager.findFragmentByTag("mConverFragment");
            discoverFragment = (DiscoverFragment) fragmentManager.findFragmentByTag("mDiscoverFragment");
            callFragment = (CallFragment) fragmentManager.findFragmentByTag("mCallFragment");
            FriendiumLog.warn("----showTab  mConverFragment = " + converFragment);
            fragmentTransaction = fragmentManager.beginTransaction();
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mTopView.getLayoutParams();
            switch (index) {
                case 0:
                    if (discoverFragment != null) {
                        fragmentTransaction.hide(discoverFragment);
                    }
                    if (callFragment != null) {
                        fragmentTransaction.hide(callFragment);
                    }
                    if (converFragment == null) {
                        converFragment = new ConverListFragment();
                        fragmentTransaction.add(R.id.activity_main_fragment, converFragment, "mConverFragment");
                    } else {
                        fragmentTransaction.show(converFragment);
                    }
                    mTabLayout.setVisibility(View.GONE);
                    converFragment.fetchActivities();
                    mFloatBtn.setImageResource(R.drawable.action_add_svg);
                    mFloatBtn.setVisibility(View.VISIBLE);
                    mTitleTxt.setText(R.string.friendium_chat_title);
                    ViewCompat.setElevation(mTitleBar, DisplayUtils.dpToPxDefault(3.0f));
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    break;
                case 1:
                    if (converFragment != null) {
                        fragmentTransaction.hide(converFragment);
                    }
                    if (callFragment != null) {
                        fragmentTransaction.hide(callFragment);
                    }
                    if (discoverFragment == null) {
                        discoverFragment = new DiscoverFragment();
                        fragmentTransaction.add(R.id.activity_main_fragment, discoverFragment, "mDiscoverFragment");
                    } else {
                        fragmentTransaction.show(discoverFragment);
                    }
                    mTabLayout.setVisibility(View.VISIBLE);
                    mFloatBtn.setVisibility(View.GONE);
                    mTitleTxt.setText(R.string.discover_group_title);
                    setTitleElevation(discoverFragment.getScrollOffset());
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    break;
                case 2:
                    if (converFragment != null) {
                        fragmentTransaction.hide(converFragment);
                    }
                    if (discoverFragment != null) {
                        fragmentTransaction.hide(discoverFragment);
                    }
                    if (callFragment == null) {
                        callFragment = new CallFragment();
                        fragmentTransaction.add(R.id.activity_main_fragment, callFragment, "mCallFragment");
                    } else {
                        fragmentTransaction.show(callFragment);
                    }
                    mTabLayout.setVisibility(View.GONE);
                    mFloatBtn.setImageResource(R.drawable.action_add_call);
                    mFloatBtn.setVisibility(View.VISIBLE);
                    mTitleTxt.setText(R.string.mainpage_call_title);
                    ViewCompat.setElevation(mTitleBar, DisplayUtils.dpToPxDefault(3.0f));
                    params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    break;
                default:
                    break;
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void scheduleQrScan() {
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                startQrScan();
            }
        }, 1000);
    }

    private void startQrScan() {
        QrCodeUtils.scanLatestPhoto(new QrCodeUtils.QrScanCallback() {
            @Override
            public void onResult(String result) {
                if (TextUtils.isEmpty(result) || isFinishing()) {
                    return;
                }
                handleQrLink(result);
            }
        });
    }

    public void handleQrLink(final String link) {
        if (!(link.contains("share.example/") || link.contains("invite.example/")
                || (StoragePaths.currentPath != null && link.contains(StoragePaths.currentPath)) || ChatMessageUtils.containsBannedWord(link))) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.friend_share_link_tap_open_check);
        builder.setPositiveButton(R.string.open_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialog == null) {
                    return;
                }
                alertDialog.dismiss();
                alertDialog = null;
                final String urlTail = GroupUtil.extractLinkName(link);
                GroupManager.instance.checkGroupUrlCode(urlTail, new MessageCallback() {
                    @Override
                    public void callBack(@NotNull final Message message) {
                        if (isFinishing()) {
                            return;
                        }
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (message.what == 0 && message.obj instanceof GroupInfo) {
                                    MessageChatActivity.startChat(MainActivity.this, 1, ((GroupInfo) message.obj).getGroupId());
                                } else {
                                    if (NetworkStateUtil.isNetworkAvailable()) {
                                        ToastUtils.showShortToast(R.string.muc_link_invalid);
                                    } else {
                                        ToastUtils.showShortToast(R.string.network_unavailable);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (alertDialog == dialog) {
                    alertDialog = null;
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void showShare(ShareInfoBean info) {
        KeyboardUtils.hideKeyboard(this);
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this);
        }
        shareDialog.showShare(info);
    }

    public void setTitleElevation(int elevation) {
        if (mTitleBar == null || isFinishing()) {
            return;
        }
        ViewCompat.setElevation(mTitleBar, elevation);
    }

    public void removeAllFragments() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        converFragment = (ConverListFragment) fragmentManager.findFragmentByTag("mConverFragment");
        discoverFragment = (DiscoverFragment) fragmentManager.findFragmentByTag("mDiscoverFragment");
        callFragment = (CallFragment) fragmentManager.findFragmentByTag("mCallFragment");
        FriendiumLog.warn("----removeAllFragment  mConverFragment = " + converFragment);
        if (discoverFragment != null) {
            fragmentTransaction.remove(discoverFragment);
        }
        if (converFragment != null) {
            fragmentTransaction.remove(converFragment);
        }
        if (callFragment != null) {
            fragmentTransaction.remove(callFragment);
        }
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    public void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onNoNetwork() {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
