/*
 * Screen and unit helpers for the UI. They convert dp and sp to pixels from display metrics, read
 * the screen and status bar sizes, blend colors, resolve the selectable item background, and hold
 * a screen wake lock. Several methods read the application context from AppEnv, so it must be
 * available before they are called. The wake lock is one static instance shared by every caller.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class DisplayUtils {

  /**
   * Created lazily on the first setKeepScreenOn call and reused afterwards.
   */
  private static PowerManager.WakeLock wakeLock;

  /**
   * 获取 density
   */
  public static float getDensity() {
    Context context = AppEnv.getAppContext();
    return context.getResources().getDisplayMetrics().density;
  }

  /**
   * True acquires a full wake lock with no timeout. False releases it only if it is held, so extra
   * false calls do nothing. Wake locks are reference counted by default, so two true calls need
   * two false calls before the lock is actually released.
   */
  public static void setKeepScreenOn(boolean keepOn) {
    FriendiumLog.verbose("[DisplayUtils] [keepScreenOn] keepOn:" + keepOn);
    if (wakeLock == null) {
      PowerManager powerManager =
          (PowerManager) AppEnv.getAppContext().getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Friendium:mylock");
    }

    if (keepOn) {
      wakeLock.acquire();
    } else {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }



  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 3 dp at density 1.5
   * gives 4.5 + 0.5 = 5.0, which becomes 5.
   */
  public static int dpToPx(Context context, float dp) {
    return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
  }


  public static float dpToPxFloat(Context context, float dp) {
    // Adds the same 0.5 offset but does not truncate, so 10 dp at density 2 returns 20.5.
    return dp * context.getResources().getDisplayMetrics().density + 0.5f;
  }

  public static int dpToPxDefault(float dp) {
    return dpToPx(AppEnv.getAppContext(), dp);
  }

  /**
   * 获取可以显示内容的屏幕大小
   */
  public static Point getScreenSize(Context context) {
    // A missing window service yields a 0x0 point rather than null.
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    if (wm == null) {
      return new Point();
    }

    Display display = wm.getDefaultDisplay();
    Point outSize = new Point();
    display.getSize(outSize);

    return outSize;
  }


  /**
   * 获取真实的屏幕大小(包括不能显示内容的部分)
   */
  public static Point getRealScreenSize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    if (wm == null) {
      return new Point();
    }

    Display display = wm.getDefaultDisplay();
    Point outSize = new Point();

    // From API 17 getRealSize is used. Older versions call the raw size methods by reflection, and
    // a reflection failure leaves the remaining dimensions at 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealSize(outSize);
    } else {
      try {
        outSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
        outSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      } catch (NoSuchMethodException ignored) {
      }
    }

    return outSize;
  }

  /**
   * 获取状态栏的高度
   */
  public static int getStatusBarHeight() {
    Class<?> c;
    // This fallback of 38 pixels is returned whenever the internal dimen lookup fails.
    int height = 38;
    try {
      // Reads the platform's internal status_bar_height resource id by reflection, then resolves
      // it to pixels through the app's resources.
      c = Class.forName("com.android.internal.R$dimen");
      Object obj = c.newInstance();
      Field field = c.getField("status_bar_height");
      int x = (int) field.get(obj);
      height = AppEnv.getAppContext().getResources().getDimensionPixelSize(x);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return height;
  }


  /**
   * 用于两种颜色的渐变, 用比率来描述渐变
   * @param color1 渐变前颜色
   * @param color2 渐变后颜色
   * @param ratio [0,1] 比率，值越大, color2的比重越大
   * @return 渐变后颜色
   */
  public static int blendColors(int color1, int color2, float ratio) {
    // Each channel moves from color1 toward color2 by ratio and is rounded by adding 0.5 before
    // truncating. Example: red from 0 to 255 at ratio 0.5 gives 127.5 + 0.5 = 128.
    float r = (Color.red(color2) - Color.red(color1)) * ratio;
    float b = (Color.blue(color2) - Color.blue(color1)) * ratio;
    float g = (Color.green(color2) - Color.green(color1)) * ratio;
    float a = (Color.alpha(color2) - Color.alpha(color1)) * ratio;
    return Color.argb((int) (Color.alpha(color1) + (a + 0.5)), (int) (Color.red(color1) + (r + 0.5)),
        (int) (Color.green(color1) + (g + 0.5)), (int) (Color.blue(color1) + (b + 0.5)));
  }

  /**
   * 获取点击有反馈的drawable
   * @return Drawable
   */
  public static Drawable getSelectableItemBackground() {
    TypedValue typedValue = new TypedValue();
    // Resolves the theme attribute to a resource id first, then reads the drawable from the style
    // found there.
    AppEnv.getAppContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
    int[] attr = new int[]{android.R.attr.selectableItemBackground};
    TypedArray typedArray = AppEnv.getAppContext().getTheme().obtainStyledAttributes(typedValue.resourceId, attr);
    return typedArray.getDrawable(0);
  }

  public static int spToPx(int sp) {
    // Uses scaledDensity, so the result follows the user's font scale. The rounding matches
    // dpToPx.
    return (int) (sp * AppEnv.getAppContext().getResources().getDisplayMetrics().scaledDensity + 0.5f);
  }
}
