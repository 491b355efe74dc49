/*
 * Starts the app process and keeps process-wide state for the rest of the app. onCreate sets the
 * shared instance and logging, hands the heavy setup in initializeApp to a background executor,
 * starts the Facebook SDK on its own thread, and registers activity lifecycle callbacks and
 * AppsFlyer tracking. initializeApp loads the account and, when logged in, the user database; it
 * then works out the Myanmar font mode, registers routes and initializes the libraries. The
 * lifecycle callbacks count started activities, which drives the foreground state and the language
 * reload. Static fields such as the instance, the Myanmar mode and the cached typefaces are read
 * through static accessors.
 */
package com.cyvabex.im.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.routes.ARouter$$Group$$arouter;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.myanmartools.ZawgyiDetector;
import com.meituan.android.walle.WalleChannelReader;
import com.mi.milink.sdk.account.manager.MiAccountManager;
import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.data.ClientAppInfo;
import com.mi.milink.sdk.debug.MiLinkTracer;
import com.tencent.bugly.crashreport.CrashReport;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.db.core.DbManager;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.fresco.FrescoConfig;
import com.cyvabex.im.library.log.CrashHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.log.LogUploader;
import com.cyvabex.im.library.swipeback.ActivityStack;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.notification.analytics.AnalyticsUtils;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.sticker.StickerDownloadManager;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.UnicodeDetector;
import com.cyvabex.im.zego.ZegoEngineManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class FriendiumApplication extends MultiDexApplication {

    /**
     * Set first in onCreate; getInstance and the typeface getters depend on it.
     */
    private static FriendiumApplication instance;

    /**
     * Count of activities between onStart and onStop; above zero means the app is in the
     * foreground.
     */
    private static int startedActivityCount = 0;

    public static final ZawgyiDetector zawgyiDetector = new ZawgyiDetector();

    private static Typeface zawgyiTypeface = null;
    private static Typeface myanmarTypeface = null;
    public static Typeface currentTypeface = null;

    /**
     * Read from preferences at startup; detection below sets 2 and saves it, while 0 makes
     * detection run again on the next start.
     */
    public static int myanmarMode = 0;  // 0:未确定状态
    public static boolean unicodeEnabled = false;

    public MainActivity mainActivity;

    /**
     * Set partway through initializeApp, after the data layer and the Myanmar mode are ready but
     * before the libraries that follow.
     */
    public static boolean initialized = false;

    @SuppressLint("HardwareIds")
    @Override
    public void onCreate() {
        FriendiumLog.error("---Application onCreate，" + System.currentTimeMillis());
        super.onCreate();

        // Assigned before any work that calls getInstance, including the background init submitted
        // below.
        instance = this;

        AppEnv.init(this);

        Global.resetContext(this);

        FriendiumLog.init(this, false);

        OfflinePushHandler.initHuaweiPush(this);

        // The long setup runs off the main thread, so onCreate returns without waiting for
        // databases or library init.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                initializeApp();
            }
        });

        new Thread(){
            @Override
            public void run() {
                super.run();
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                FacebookSdk.sdkInitialize(FriendiumApplication.this);
            }
        }.start();

        registerLifecycleCallbacks();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }
        };

        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());

        // Stays empty if the secure-settings lookup throws, and is passed to AppsFlyer either way.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(Global.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppsFlyerLib.getInstance().setAndroidIdData(androidId);
        AppsFlyerLib.getInstance().startTracking(this);
    }

    public void initializeApp() {
        // Loads both Myanmar typefaces on this background thread so later UI calls get the cached
        // objects.
        getMyanmarTypeface();

        getZawgyiTypeface();

        FriendiumLog.warn("---globelLanguage," + AppEnv.languageSetting);
        ClientAppInfo clientAppInfo = new ClientAppInfo.Builder(10004)
                .setAppName("Friendium")
                .setPackageName("com.cyvabex.im")
                .setVersionName("2.0.0.2")
                .setVersionCode(101275)
                .setLanguageCode(Locale.getDefault().toString())
                .setServiceProcessName("com.cyvabex.im")
                .setLogPath("/friendium/logs/filink/")
                .setReleaseChannel(getChannel(this))
                .setPush(OfflinePushHandler.getChinaToken())
                .build();
        // Passes the client info built above to the MiLink global setup; the release channel comes
        // from getChannel and the push token from OfflinePushHandler.
        Global.init(instance, clientAppInfo);

        // 提前初始化数据层
        DaoManager.getInstance().getSession();
        // The account must be loaded before isLoggedIn below can answer.
        AccountManager3.getInstance().loadAccount(true);

        if (AccountManager3.getInstance().isLoggedIn()) {
            AppEnv.updateRtl(instance);
            clearAccountSession();
            // Each logged-in user has a database opened by uuid, followed by getDaoSession.
            DbManager.getInstance().openUserDatabase(AccountManager3.getInstance().getUuid());
            DbManager.getInstance().getDaoSession(); //初始化db
        }

        myanmarMode = PreferenceUtils.getMainInt("key_user_myanmal", 0);
        unicodeEnabled = PreferenceUtils.getMainBoolean("key_user_myanmal_UNICODE", true);
        if (myanmarMode == 0) {
            // 没有检测过，先使用默认
            boolean isMyanmar = false;
            // The account region is checked first, then the saved app language, then the device
            // language; a region of "+95" or "95" is enough on its own.
            if (AccountManager3.getInstance().isLoggedIn() && AccountManager3.getInstance().getRegion() != null && (AccountManager3.getInstance().getRegion().equals("+95") || AccountManager3.getInstance().getRegion().equals("95")) ) {
                isMyanmar = true;
            } else {
                // 当前设图指定语言，则根据语言判断
                String languageSetting = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", MODE_PRIVATE).getString("key_language_setting", "");

                if (languageSetting!=null && languageSetting.startsWith("my")) {
                    isMyanmar = true;
                } else {
                    // 当前设图没有指定语言，则根据系统语言判断
                    Locale locale = this.getInstance().getResources().getConfiguration().locale;
                    String defaultLanguage = Locale.getDefault().getLanguage();
                    if (defaultLanguage!=null && defaultLanguage.startsWith("my")) {
                        isMyanmar = true;
                    }
                }
            }
            // Only a positive result is saved, so a non-Myanmar user stays at 0 and the check
            // repeats on each start.
            if (isMyanmar) {
                myanmarMode = 2;
                PreferenceUtils.setMainInt("key_user_myanmal", myanmarMode);
            }
        }

        initialized = true;

        // 关闭MiLink的logcat日志
        MiLinkTracer.setLogcatTracerEnabled(false);

        // ARouter finds its route classes by scanning the app's dex files; where the app runs
        // without them (Robolectric) it finds none, so the route groups are added before init,
        // which looks up its interceptor service in the "arouter" group
        try {
            // A failed lookup, such as a missing generated group class, is logged and ARouter.init
            // still runs with whatever was added.
            LogisticsCenter.addRouteGroupDynamic("arouter", new ARouter$$Group$$arouter());
            LogisticsCenter.addRouteGroupDynamic("cyvabex_frienduim", (IRouteGroup) Class.forName("com.alibaba.android.arouter.routes.ARouter$$Group$$cyvabex_frienduim").newInstance());
        } catch (Exception e) {
            FriendiumLog.logThrowable(e);
        }
        // ARouter初始化
        ARouter.init(this);

        FrescoConfig.initialize(this);

        DateFormatUtils.updateTimeZone();

        initCrashReport();

        ZegoEngineManager.INSTANCE.init(getInstance());

        LogUploader.uploadPendingLogs();

        //初始化统计分析模块
        AnalyticsUtils.init (this);

        MapUtils.preload();

        CrashHandler.getInstance().register();

        // runDeferredCleanup sleeps for two seconds on this executor thread, so the push init and
        // handler post below wait for it.
        if (AccountManager3.getInstance().isLoggedIn()) {
            runDeferredCleanup();
        }

        //初始化推送服务
        OfflinePushHandler.initOfflinePush (this);

        // UnicodeDetector setup is posted to AppEnv's handler and runs on that handler's thread,
        // only when LocaleUtils reports Burmese.
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (LocaleUtils.isBurmese()) {
                    UnicodeDetector.init(FriendiumApplication.this);
                }
            }
        });
    }

    private void initCrashReport() {
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = readProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the process whose name equals the package uploads crash reports, or any process
        // whose name cannot be read; a process named "com.cyvabex.im:push" would not.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        strategy.setAppChannel(getChannel(getApplicationContext()));
        // 初始化Bugly
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    public static String getChannel(Context context){
        // Reads the channel stored in the APK by Walle and falls back to "google" when none is
        // found.
        String channel =  WalleChannelReader.getChannel(context, "google");
        FriendiumLog.warn("---getChannel channle:" + channel);
        return channel;
    }

    /**
     * 通过进程id 读取进程名
     */
    private static String readProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // /proc/<pid>/cmdline holds the process name padded with NUL characters, and trim
            // removes them because they fall below the space character.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            // readLine returns null for an empty file; that null, like any exception, makes the
            // method return null.
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public static FriendiumApplication getInstance() {
        return instance;
    }

    /**
     * 设置主页面控制器
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * 是否存在有效的主页面控制器
     */
    public boolean hasActiveMainActivity() {
        // True only when logged in and a MainActivity has been registered that is not finishing.
        return AccountManager3.getInstance().isLoggedIn() && mainActivity != null &&!mainActivity.isFinishing();
    }

    // 统计activity生命周期变更，以处理语言初始化和前后台切换
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The locale is applied as each activity is created, before ActivityStack records
                // it.
                LocaleUtils.applyLocale(activity);
                ActivityStack.getInstance().onActivityCreated(activity, bundle);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count is checked before the increment, so this matches only the first
                // activity to start after the app was in the background.
                if (startedActivityCount == 0 && activity instanceof MainActivity) {
                    ((MainActivity) activity).scheduleQrScan();
                }

                startedActivityCount++;

                AppEnv.setChatVisible(true);
                MiAccountManager.getInstance().setForground(true);

                // 语言初始化和变更
                if (startedActivityCount == 1) {
                    String language = Locale.getDefault().getLanguage();

                    // The saved language setting is used when present; otherwise the device
                    // language is used.
                    String savedLanguage = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", MODE_PRIVATE).getString("key_language_setting", "");
                    if (!TextUtils.isEmpty(savedLanguage)) {
                        AppEnv.languageSetting = savedLanguage;
                    } else {
                        AppEnv.languageSetting = language;
                    }

                    // isChinese takes its value from the RTL check on the chosen language.
                    AppEnv.isChinese = LocaleUtils.isRtlLanguage(AppEnv.languageSetting);

                    DateFormatUtils.updateTimeZone();
                    ThemeUtils.refresh();

                    ThemeUtils.reloadResources();
                }

                ActivityStack.getInstance().onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity != null) {
                    // Each resumed activity resets MiLink's global context to its application
                    // context.
                    Global.resetContext(activity.getApplicationContext());
                }
                ActivityStack.getInstance().onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ActivityStack.getInstance().onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // When the last started activity stops, chat is marked invisible and MiLink is
                // told the app is in the background.
                if (startedActivityCount == 0) {
                    AppEnv.setChatVisible(false);
                    MiAccountManager.getInstance().setForground(false);
                }

                ActivityStack.getInstance().onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                ActivityStack.getInstance().onActivitySaveInstanceState(activity, bundle);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().onActivityDestroyed(activity);
            }
        });
    }

    /**
     * 是否在前台
     */
    public static boolean isInForeground() {
        return startedActivityCount > 0;
    }

    /**
     * Runs the login-time work: it creates notification channels, runs the account tasks and
     * syncs, loads caches, stickers and the server language, starts FCM and loads the bubble list.
     * It then repeats the Myanmar-mode check, but without requiring a logged-in account for the
     * region test.
     */
    public static void releaseResources() {

        // 初始化通知通道
        NotificationHelper.createChannels();

        AccountManager2.getInstance().runOnLoginTasks();
        AccountManager2.getInstance().scheduleSync();
        SyncContactManager.getInstance().requestSync();

        MeetUserManager.getInstance().initCacheAsync();

        GroupCacheManager.INSTANCE.preloadGroups();
        StickerDownloadManager.syncAllStickers();
        AccountLogin.updateServerLanguageAsync(false);
        OfflinePushHandler.initFcm();

        BubbleManager.initBubbleList();

        myanmarMode = PreferenceUtils.getMainInt("key_user_myanmal", 0);
        unicodeEnabled = PreferenceUtils.getMainBoolean("key_user_myanmal_UNICODE", true);
        if (myanmarMode == 0) {
            // 没有检测过，先使用默认
            boolean isMyanmar = false;
            // Order of checks: account region, then the saved language, then the device language.
            if (AccountManager3.getInstance().getRegion() != null && (AccountManager3.getInstance().getRegion().equals("+95") || AccountManager3.getInstance().getRegion().equals("95")) ) {
                isMyanmar = true;
            } else {
                // 当前设图指定语言，则根据语言判断
                String languageSetting = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", MODE_PRIVATE).getString("key_language_setting", "");

                if (languageSetting!=null && languageSetting.startsWith("my")) {
                    isMyanmar = true;
                } else {
                    // 当前设图没有指定语言，则根据系统语言判断
                    Locale locale = FriendiumApplication.getInstance().getResources().getConfiguration().locale;
                    String defaultLanguage = Locale.getDefault().getLanguage();
                    if (defaultLanguage!=null && defaultLanguage.startsWith("my")) {
                        isMyanmar = true;
                    }
                }
            }
            if (isMyanmar) {
                myanmarMode = 2;
                PreferenceUtils.setMainInt("key_user_myanmal", myanmarMode);
            }
        }
    }

    public static void clearAccountSession() {
        // Runs AccountManager2's on-login tasks; initializeApp calls it just before opening the
        // user database.
        AccountManager2.getInstance().runOnLoginTasks();
    }

    /**
     * 已登录时的延后初始化
     */
    public static void runDeferredCleanup() {

        //恢复上传队列
        UploadManager.restoreUploads();

        //延迟一段时间
        try {
            // Blocks the calling thread for two seconds between restoring uploads and loading
            // groups; an interrupt is printed and the remaining steps still run.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //拉取群信息列表
        GroupCacheManager.INSTANCE.preloadGroups();

        // 重置下载记录
        DownloadUtils.refreshProgress();

        // bubble系统初始化
        BubbleManager.initBubbleList();

        //初始化通知通道
        NotificationHelper.createChannels();
    }


    /**
     * 同步语言变更到后台
     *
     */
    public static void syncLanguageIfChanged() {
        AccountInfo accountInfo = AccountManager3.getInstance().getAccount();
        // Only an account with a positive uin is checked, and the update is sent only when its
        // login type or status differs from ThemeUtils.
        if (accountInfo != null && accountInfo.getUin() > 0) {
            if (accountInfo.getLoginType() != ThemeUtils.getLoginType()
                || accountInfo.getStatus() != ThemeUtils.getStatus()) {
                AccountLogin.updateServerLanguageAsync(true);
            }
        }
    }

    public static Typeface getZawgyiTypeface() {
        // Created once from assets on first call and cached in the static field for all later
        // calls.
        if (zawgyiTypeface == null) {
            zawgyiTypeface = Typeface.createFromAsset(FriendiumApplication.getInstance().getAssets(), "fonts/ZawgyiX2.ttf");
        }
        return zawgyiTypeface;
    }

    public static Typeface getMyanmarTypeface() {
        // Created lazily like the Zawgyi typeface and requires instance to be set, so it must not
        // be called before onCreate.
        if (myanmarTypeface == null) {
            myanmarTypeface = Typeface.createFromAsset(FriendiumApplication.getInstance().getAssets(), "fonts/MyanmarX-2.1.ttf");
        }
        return myanmarTypeface;
    }

}
