/*
 * Keeps process-wide state in static fields: the application context, a main-thread Handler,
 * screen sizes that do not depend on orientation, chat bubble and avatar pixel sizes, language
 * flags, device and fingerprint info, a shared file downloader, and visibility and call flags that
 * other code sets. init fills most of this state, and getAudioManager reads appContext directly,
 * so it needs init to have run first. A background thread fills fingerprint support and
 * isGoogleEnable afterwards, so early readers see hasFingerprint false and isGoogleEnable true.
 */
package com.cyvabex.im.main.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.download.FileDownloader;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.Locale;

/** App全局环境变量定义 */
public class AppEnv {
  public static String locationSource = "";

  private static Context appContext;

  // 用来同步方式直接刷新UI界面
  private static Handler mainHandler;

  private static int screenShortSide;
  private static int screenLongSide;
  private static float density;

  public static double longitude;
  public static double latitude;

  private static FileDownloader cacheManager;

  // 聊天界面是否可见
  private static boolean chatVisible;
  private static boolean networkAvailable = true;

  public static String tag = "";

  public static String region = "";

  // 聊天气泡相关尺寸,单位像素
  public static int bubbleWidth; // 264dp

  // 聊天气泡相关尺寸,单位像素
  public static int bubbleMinHeight; // 100dp

  // 聊天气泡相关尺寸,单位像素
  public static int bubbleGoldenWidth;

  // 聊天气泡相关尺寸,单位像素
  public static int bubbleGoldenHeight;

  // 群头像和用户头像宽度
  public static int avatarWidth;

  // 群头像和用户头像高度
  public static int avatarHeight;

  public static int borderWidth; // 2dp

  private static AudioManager audioManager;

  public static boolean isChinese;

  // 群聊界面是否可见
  private static boolean groupVisible;

  // 手机型号
  public static String deviceModel;

  public static String languageSetting;

  // 是否支持google
  public static boolean isGoogleEnable = true;

  public static boolean hasFingerprint;
  private static FingerprintManager fingerprintManager;

  private static int pageMode;

  public static String userKey;

  private static int callVibrate;

  /**
   * Does nothing on a null context. appContext takes the application context rather than the one
   * passed. The handler is created only on the first call, while sizes, language and the
   * downloader are recomputed on every call.
   */
  public static void init(Context context) {
    if (context == null) return;
    appContext = context.getApplicationContext();

    // new Handler() binds to the calling thread's looper, so init must run on the main thread for
    // getHandler to post UI work.
    if (mainHandler == null) mainHandler = new Handler();
    bubbleWidth = DisplayUtils.dpToPxDefault(264);
    bubbleMinHeight = DisplayUtils.dpToPxDefault(100);
    // If dpToPxDefault(264) gives 792 and dpToPxDefault(100) gives 300, the golden width is
    // (int)(792*0.618)=489 and the golden height is (int)(300/0.618)=485.
    bubbleGoldenWidth = (int) (bubbleWidth * 0.618);
    bubbleGoldenHeight = (int) (bubbleMinHeight / 0.618);
    initScreenSize(context);

    avatarWidth = DisplayUtils.dpToPxDefault(264);
    avatarHeight = (int) (avatarWidth * 0.62);
    borderWidth = DisplayUtils.dpToPxDefault(2);
    initCacheManager(context);

    deviceModel = Build.MANUFACTURER.toUpperCase() + Build.MODEL.toUpperCase();

    SharedPreferences sp = getAppContext().getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE);
    // An empty stored value means no explicit choice, so the default locale supplies
    // language-country, such as en-US, or en- when the locale has no country.
    languageSetting = sp.getString("key_language_setting", "");
    if (TextUtils.isEmpty(languageSetting)) {
      languageSetting = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }
    isChinese = LocaleUtils.isRtlLanguage(languageSetting);

    ThemeUtils.init();

    new Thread() {
      @Override
      public void run() {
        super.run();
        // FingerprintManager exists from API 23. Below that, hasFingerprint is forced false; above
        // it, hasFingerprint stays false when the service is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
          if (fingerprintManager != null) {
            hasFingerprint = fingerprintManager.isHardwareDetected();
          }
        } else {
          hasFingerprint = false;
        }

        isGoogleEnable = HostResolver.pingHost("www.google.com");
        FriendiumLog.warn("---pingIpAddress isGoogleEnable= " + isGoogleEnable);
      }
    }.start();

    getAudioManager();
  }

  public static AudioManager getAudioManager() {
    if (audioManager == null) {
      audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }
    return audioManager;
  }

  /**
   * Vibrate counts as on: normal and vibrate modes give true, while silent mode or a missing
   * AudioManager gives false.
   */
  public static boolean isRingerOn() {
    if (getAudioManager() != null) {
      int until = audioManager.getRingerMode();// 检查是否静音，震动等等
      if (until == AudioManager.RINGER_MODE_SILENT) {
        return false;
      } else {
        return until == AudioManager.RINGER_MODE_NORMAL || until == AudioManager.RINGER_MODE_VIBRATE;
      }
    }
    return false;
  }

  public static void updateRtl(Context context) {
    isChinese = LocaleUtils.isRtl(context);
  }

  /**
   * Falls back to the application singleton when init has not set a context yet, and caches that
   * value.
   */
  public static Context getAppContext() {
    if (appContext == null) {
      appContext = FriendiumApplication.getInstance();
    }
    return appContext;
  }

  public static Handler getHandler() {
    return mainHandler;
  }

  /**
   * Keeps the smaller dimension as the short side and the larger as the long side, so a 1920x1080
   * landscape screen gives short 1080 and long 1920. Density is read before getRealMetrics below
   * overwrites displayMetrics.
   */
  public static void initScreenSize(Context context) {
    if (context == null || context.getResources() == null) {
      return;
    }
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    AppEnv.screenShortSide = displayMetrics.widthPixels;
    AppEnv.screenLongSide = displayMetrics.heightPixels;
    AppEnv.density = displayMetrics.density;
    if (screenShortSide > screenLongSide) {
      screenLongSide = screenShortSide;
      screenShortSide = displayMetrics.heightPixels;
    }

    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null) {
      // From API 17 the real display size, including system bar areas, replaces only the long
      // side: a 1080x1920 usable area on a 1080x2160 panel ends with long 2160 and short 1080.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
          screenLongSide = displayMetrics.heightPixels;
        } else {
          screenLongSide = displayMetrics.widthPixels;
        }
      }
    }
  }

  private static void initCacheManager(Context context) {
    // 资源下载管理器的文件域为唯一的managerKey
    String domain = "managerKey";

    cacheManager = new FileDownloader(context, 8, domain);
  }

  /**
   * Loaded lazily for the logged-in account. With no positive uuid it stays null and is retried on
   * the next call; once set, it is kept until setUserKey replaces it.
   */
  public static String getUserKey() {
    if (userKey == null) {
      long uuid = AccountManager3.getInstance().getUuid();
      if (uuid > 0) {
        userKey = PreferenceUtils.getFingerPassword(uuid);
      }
    }
    return userKey;
  }

  public static void setUserKey(String userKey) {
    AppEnv.userKey = userKey;
  }

  public static int getScreenShortSide() {
    return screenShortSide;
  }

  public static int getScreenLongSide() {
    return screenLongSide;
  }

  public static float getDensity() {
    return density;
  }

  public static FileDownloader getCacheManager() {
    return cacheManager;
  }

  public static void setChatVisible(boolean chatVisible) {
    AppEnv.chatVisible = chatVisible;
  }

  public static boolean isChatVisible() {
    return chatVisible;
  }

  public static void setNetworkAvailable(boolean available) {
    networkAvailable = available;
  }

  public static void setGroupVisible(boolean visible) {
    AppEnv.groupVisible = visible;
  }

  public static boolean isGroupVisible() {
    return groupVisible;
  }

  public static void setPageMode(int mode) {
    pageMode = mode;
  }

  public static int getPageMode() {
    return pageMode;
  }

  /**
   * Three states: 1 after setCallVibrate(true), -1 after setCallVibrate(false), and 0 initially or
   * after resetCallVibrate.
   */
  public static void setCallVibrate(boolean pause) {
    callVibrate = pause ? 1 : -1;
  }

  public static void resetCallVibrate() {
    callVibrate = 0;
  }

  public static int getCallVibrate() {
    return callVibrate;
  }
}
