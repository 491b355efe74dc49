/*
 * Caches the user's theme mode, bubble id and bubble style in static fields backed by per-user
 * preference ints, and maps the mode onto colour and drawable resources. Each cached value uses -1
 * to mean not loaded, so a getter reads preferences on first use or after resetCache, and a setter
 * updates the cache and the preference together. Most public getters are one-line aliases that
 * forward to a few core lookups: getThemeMode, getThemeColor, getBackgroundColorRes,
 * getDividerColor, getPrimaryTextColor and the like. Those lookups choose between a night resource
 * and a light one through isNightMode. Resource ids become colour values only in resolveColor,
 * using the application context from AppEnv.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.ThemeItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app theme and the chat bubble the user picked. The theme mode is the page index of
 * ThemeActivity: 0 blue, 1 green, 2 yellow, 3 pink, 4 red, 5 night. Mode 5 colours every screen
 * dark; the other modes share the light colours and differ in the main colour only. Both choices
 * are kept in the signed-in user's preferences.
 */
public class ThemeUtils {

    /**
     * Only this exact value selects the night resources; any other value, including one outside
     * 0..5, gets the light colours.
     */
    public static final int THEME_NIGHT = 5;

    /**
     * Keys for PreferenceUtils' per-user int storage; each is read with a default of 0 when
     * missing.
     */
    private static final String KEY_THEME = "key_user_theme";
    private static final String KEY_BUBBLE = "key_user_msg_theme";
    private static final String KEY_BUBBLE_STYLE = "key_user_bubble_style";

    /**
     * Built-in bubbles by theme id: 0 is the default bubble, 1001..1118 the others.
     */
    public static final Map<Integer, ThemeItem> themeMap = new ConcurrentHashMap<>();
    /**
     * A second reference to the same map instance, so filling or clearing either name changes
     * both.
     */
    public static final Map<Integer, ThemeItem> themeColors = themeMap;

    /**
     * Indexed by theme mode, so the order of entries decides which colour each mode gets;
     * getThemeColor falls back to index 0 for a mode out of range.
     */
    private static final int[] MAIN_COLORS = {
            R.color.theme_color_blue,
            R.color.theme_color_green,
            R.color.theme_color_yellow,
            R.color.theme_color_pink,
            R.color.theme_color_red,
            R.color.theme_color_night,
    };

    /**
     * -1 marks a value not yet read. A stored negative value would therefore be reread from
     * preferences on every get.
     */
    private static int themeMode = -1;
    private static int bubbleId = -1;
    private static int bubbleStyle = -1;

    /**
     * Rereads all three choices at once, overwriting whatever is cached, then fills the bubble map
     * only if it is empty.
     */
    public static synchronized void init() {
        themeMode = PreferenceUtils.getUserInt(KEY_THEME, 0);
        bubbleId = PreferenceUtils.getUserInt(KEY_BUBBLE, 0);
        bubbleStyle = PreferenceUtils.getUserInt(KEY_BUBBLE_STYLE, 0);
        initThemeMap();
    }

    public static synchronized void initThemeMap() {
        // Once filled, the map is left as it is until resetCache clears it, so repeated init calls
        // add nothing.
        if (!themeMap.isEmpty()) {
            return;
        }
        // Every entry is built with the same two trailing constructor arguments and differs only
        // by id. The loop adds 118 ids (1001 through 1118 inclusive), so a full map holds 119
        // entries.
        themeMap.put(0, new ThemeItem(0, 0, ""));
        for (int id = 1001; id <= 1118; id++) {
            themeMap.put(id, new ThemeItem(id, 0, ""));
        }
    }

    /**
     * Forgets the cached choices and bubbles; the next read loads them again.
     */
    public static synchronized void resetCache() {
        // Setting -1 rather than 0 makes the lazy getters go back to preferences instead of
        // returning a cached mode 0 or bubble 0.
        themeMode = -1;
        bubbleId = -1;
        bubbleStyle = -1;
        themeMap.clear();
    }

    /**
     * Like resetTheme and refresh below, only clears the cache; nothing is read until the next
     * getter call.
     */
    public static void reset() {
        resetCache();
    }

    public static void resetTheme() {
        resetCache();
    }

    public static void refresh() {
        resetCache();
    }

    /**
     * Unlike the reset aliases, these three reload from preferences right away through init.
     */
    public static void reloadTheme() {
        init();
    }

    public static void reload() {
        init();
    }

    public static void reloadResources() {
        init();
    }

    // ---- theme mode ----

    public static synchronized int getThemeMode() {
        // Lazy load: a -1 cache falls through to preferences with default 0, so a user with no
        // saved choice gets mode 0.
        if (themeMode < 0) {
            themeMode = PreferenceUtils.getUserInt(KEY_THEME, 0);
        }
        return themeMode;
    }

    public static synchronized void setThemeMode(int mode) {
        // Stored without a range check under the class lock. A mode such as 9 reads back as 9 but
        // gets blue colours from getThemeColor and light page colours from isNightMode.
        themeMode = mode;
        PreferenceUtils.setUserInt(KEY_THEME, mode);
    }

    public static void setTheme(int mode) {
        setThemeMode(mode);
    }

    /**
     * This getter and every one down to getLoginType return the raw mode number, not a style or
     * resource id.
     */
    public static int getCurrentTheme() {
        return getThemeMode();
    }

    public static int getThemeType() {
        return getThemeMode();
    }

    public static int getThemeId() {
        return getThemeMode();
    }

    public static int getThemeStyle() {
        return getThemeMode();
    }

    public static int getAppliedTheme() {
        return getThemeMode();
    }

    public static int getTheme() {
        return getThemeMode();
    }

    public static int getCurrentThemeMode() {
        return getThemeMode();
    }

    public static int getCurrentThemeId() {
        return getThemeMode();
    }

    public static int getListThemeMode() {
        return getThemeMode();
    }

    public static int getPageThemeMode() {
        return getThemeMode();
    }

    public static int getInitialTheme() {
        return getThemeMode();
    }

    public static int getThemeRes() {
        return getThemeMode();
    }

    public static int getFTheme() {
        return getThemeMode();
    }

    public static int getTitleBarTheme() {
        return getThemeMode();
    }

    /**
     * The theme last sent to the server with the user config.
     */
    public static int getLoginType() {
        return getThemeMode();
    }

    public static boolean isNightMode() {
        // Every is…Mode and is…Theme alias below comes down to this one comparison with
        // THEME_NIGHT.
        return getThemeMode() == THEME_NIGHT;
    }

    public static boolean isDarkMode() {
        return isNightMode();
    }

    public static boolean isDarkTheme() {
        return isNightMode();
    }

    public static boolean isNightTheme() {
        return isNightMode();
    }

    // ---- bubbles ----

    public static synchronized int getBubble() {
        // Same -1 lazy load as the theme mode, with bubble 0 as the default.
        if (bubbleId < 0) {
            bubbleId = PreferenceUtils.getUserInt(KEY_BUBBLE, 0);
        }
        return bubbleId;
    }

    public static synchronized void setBubble(int id) {
        // The id is not checked against themeMap, so any int is cached and stored.
        bubbleId = id;
        PreferenceUtils.setUserInt(KEY_BUBBLE, id);
    }

    public static void setBubbleTheme(int id) {
        setBubble(id);
    }

    /**
     * The bubble last sent to the server with the user config.
     */
    public static int getStatus() {
        return getBubble();
    }

    public static synchronized int getBubbleStyle() {
        // Same lazy pattern again; style 0 is returned when nothing was saved.
        if (bubbleStyle < 0) {
            bubbleStyle = PreferenceUtils.getUserInt(KEY_BUBBLE_STYLE, 0);
        }
        return bubbleStyle;
    }

    public static synchronized void setBubbleStyle(int style) {
        bubbleStyle = style;
        PreferenceUtils.setUserInt(KEY_BUBBLE_STYLE, style);
    }

    public static int getDefaultStyle() {
        return getBubbleStyle();
    }

    public static long getSenderId() {
        // Reads the signed-in account's uuid on every call; nothing here is cached.
        return AccountManager3.getInstance().getUuid();
    }

    // ---- main colour of a mode (colour resources) ----

    public static int getThemeColor(int mode) {
        // The bounds check stops a bad mode from throwing: mode 2 gives the yellow resource, while
        // mode 7 or -1 gives the blue one at index 0.
        if (mode >= 0 && mode < MAIN_COLORS.length) {
            return MAIN_COLORS[mode];
        }
        return MAIN_COLORS[0];
    }

    public static int getThemeColor() {
        // Returns a colour resource id, not a colour value. Every getter from here to
        // getActionTextColorRes gives this same id for the current mode.
        return getThemeColor(getThemeMode());
    }

    public static int getThemeColorRes() {
        return getThemeColor();
    }

    public static int getThemeColorRes(int mode) {
        return getThemeColor(mode);
    }

    public static int getThemeTextColorRes(int mode) {
        return getThemeColor(mode);
    }

    public static int getDefaultThemeColor() {
        return getThemeColor();
    }

    public static int getTitleBarColorRes() {
        return getThemeColor();
    }

    public static int titleBgColorRes() {
        return getThemeColor();
    }

    public static int tabBgColorRes() {
        return getThemeColor();
    }

    public static int getSelectModeColor() {
        return getThemeColor();
    }

    public static int getSwipeColorRes() {
        return getThemeColor();
    }

    public static int getRefreshColor() {
        return getThemeColor();
    }

    public static int getReferenceColor() {
        return getThemeColor();
    }

    public static int getActionTextColorRes() {
        return getThemeColor();
    }

    public static int getStatusBarColorRes(int mode) {
        // Night has its own status bar resource. Any other mode, valid or not, reuses its main
        // colour: mode 5 gives theme_color_night_status, mode 1 the green main colour.
        return mode == THEME_NIGHT ? R.color.theme_color_night_status : getThemeColor(mode);
    }

    public static int getStatusBarColorRes() {
        return getStatusBarColorRes(getThemeMode());
    }

    public static int getStatusBarColor(int mode) {
        return getStatusBarColorRes(mode);
    }

    public static int getStatusBarColor() {
        return getStatusBarColorRes();
    }

    public static int statusBarColorRes() {
        return getStatusBarColorRes();
    }

    public static int getFabColorRes() {
        // All light modes share the blue fab resource, whichever main colour is chosen.
        return isNightMode() ? R.color.theme_color_night_sub : R.color.theme_color_blue_fab;
    }

    public static int getFabTintRes() {
        return getFabColorRes();
    }

    public static int getFabTintColor() {
        return getFabColorRes();
    }

    /**
     * Resolved colour values (not resources), for drawing pixels.
     */
    public static int getPrimaryColor() {
        // Resolved on every call, so the value follows a mode change without any cache to clear.
        return resolveColor(getThemeColor());
    }

    public static int getSecondaryColor() {
        return resolveColor(getFabColorRes());
    }

    public static int getTabTextColor(boolean selected) {
        if (selected) {
            return resolveColor(getThemeColor());
        }
        // An unselected tab uses the same resource as getSecondaryTextColor; only a selected tab
        // follows the main colour.
        return resolveColor(isNightMode() ? R.color.theme_color_night_list_sub : R.color.theme_color_blue_list_sub);
    }

    // ---- page colours (colour resources) ----

    public static int getBackgroundColorRes() {
        // The page colours below choose only between night and light, so the five light modes look
        // the same here and differ only in the main colour.
        return isNightMode() ? R.color.theme_color_night_act_bg : R.color.white;
    }

    public static int getBackgroundColor() {
        return getBackgroundColorRes();
    }

    public static int getPageBackgroundColor() {
        return getBackgroundColorRes();
    }

    public static int pageBackgroundColor() {
        return getBackgroundColorRes();
    }

    public static int getPageBgColor() {
        return getBackgroundColorRes();
    }

    public static int getRootBgColorRes() {
        return getBackgroundColorRes();
    }

    public static int rootBgColorRes() {
        return getBackgroundColorRes();
    }

    public static int getWindowBackgroundRes() {
        return getBackgroundColorRes();
    }

    public static int getNormalBgColor() {
        return getBackgroundColorRes();
    }

    public static int getThemeBackgroundColor() {
        return getBackgroundColorRes();
    }

    public static int getNavBgColor() {
        return getBackgroundColorRes();
    }

    public static int getNavColorRes() {
        return getBackgroundColorRes();
    }

    public static int getDividerColor() {
        return isNightMode() ? R.color.setting_divider_line_night : R.color.setting_divider_line;
    }

    public static int dividerColor() {
        return getDividerColor();
    }

    public static int dividerColorRes() {
        return getDividerColor();
    }

    public static int getDividerColorRes() {
        return getDividerColor();
    }

    public static int getDividerAddColorRes() {
        return getDividerColor();
    }

    public static int getListLineColor() {
        return getDividerColor();
    }

    public static int getThemeDividerColor() {
        return getDividerColor();
    }

    public static int getPrimaryTextColor() {
        return isNightMode() ? R.color.theme_color_night_list_title : R.color.theme_color_blue_list_title;
    }

    public static int textColorRes() {
        return getPrimaryTextColor();
    }

    public static int getTextColor() {
        return getPrimaryTextColor();
    }

    public static int getTitleColor() {
        return getPrimaryTextColor();
    }

    public static int getTitleTextColor() {
        return getPrimaryTextColor();
    }

    public static int getTitleTextColorRes() {
        return getPrimaryTextColor();
    }

    public static int getLabelTextColor() {
        return getPrimaryTextColor();
    }

    public static int getThemeTextColor() {
        return getPrimaryTextColor();
    }

    public static int getNavTextColor() {
        return getPrimaryTextColor();
    }

    public static int getSecondaryTextColor() {
        return isNightMode() ? R.color.theme_color_night_list_sub : R.color.theme_color_blue_list_sub;
    }

    public static int getSubTextColorRes() {
        return getSecondaryTextColor();
    }

    public static int getDescColor() {
        return getSecondaryTextColor();
    }

    public static int countTextColor() {
        return getSecondaryTextColor();
    }

    public static int sectionTitleColor() {
        return isNightMode() ? R.color.theme_color_night_list_header : R.color.theme_color_blue_list_header;
    }

    public static int getEmptyTextColorRes() {
        return isNightMode() ? R.color.white_60_transparent : R.color.color_666666;
    }

    public static int getEmptyTipColor() {
        return getEmptyTextColorRes();
    }

    public static int getNetworkTipBackgroundRes() {
        return isNightMode() ? R.color.theme_color_night_dialog_bg : R.color.color_f5f5f5;
    }

    public static int getNetworkTipBackgroundColor() {
        return getNetworkTipBackgroundRes();
    }

    public static int getNetworkTipBgColor() {
        return getNetworkTipBackgroundRes();
    }

    public static int getNetworkTipTextColorRes() {
        return getSecondaryTextColor();
    }

    public static int getNetworkTipTextColor() {
        return getNetworkTipTextColorRes();
    }

    public static int getThemeIconTint() {
        return isNightMode() ? R.color.theme_color_night_nav_icon : R.color.theme_color_normal_nav_icon;
    }

    public static int getIconTint() {
        return getThemeIconTint();
    }

    // ---- drawables ----

    public static int getTabIconRes(int tab) {
        // Tab icons do not depend on the theme; any tab other than 1 or 2, including a negative
        // one, gets the chat icon.
        switch (tab) {
            case 1:
                return R.drawable.main_tab_discover;
            case 2:
                return R.drawable.main_tab_call;
            default:
                return R.drawable.main_tab_chat;
        }
    }

    public static int getReferenceBackground() {
        return isNightMode() ? R.drawable.reference_bg_night : R.drawable.reference_bg;
    }

    public static int getThemeBgRes() {
        return getReferenceBackground();
    }

    /**
     * The drawable tinted with a colour resource; null when the drawable does not exist.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        // Loaded from the application context, so no activity theme is applied to the drawable.
        Context context = AppEnv.getAppContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource; wrap lets setTint work through DrawableCompat.
        drawable = DrawableCompat.wrap(drawable.mutate());
        // colorRes must be a colour resource id such as one from getThemeColor, because it is
        // resolved here. A value from getPrimaryColor is already resolved and is not a resource
        // id.
        DrawableCompat.setTint(drawable, resolveColor(colorRes));
        return drawable;
    }

    public static Drawable getThemeDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable tintDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * The drawable in the main colour of the current theme.
     */
    public static Drawable getThemedDrawable(int drawableRes) {
        // getThemeColor returns a resource id, which is the form getTintedDrawable expects.
        return getTintedDrawable(drawableRes, getThemeColor());
    }

    public static Drawable getIconDrawable(int drawableRes) {
        return getThemedDrawable(drawableRes);
    }

    // ---- input fields ----

    public static void setEditTextTheme(EditText editText) {
        if (editText == null) {
            return;
        }
        // In mode 5 the text uses the night list title and sub colours; every other mode uses the
        // blue list colours.
        editText.setTextColor(resolveColor(getPrimaryTextColor()));
        editText.setHintTextColor(resolveColor(getSecondaryTextColor()));
    }

    public static void applyEditTextTheme(EditText editText) {
        setEditTextTheme(editText);
    }

    public static void applyInputTheme(EditText editText, TextInputLayout layout) {
        setEditTextTheme(editText);
        if (layout != null) {
            // The floating hint and the box outline both take the main colour of the current mode,
            // while the typed text keeps the list colours set above.
            ColorStateList hint = ColorStateList.valueOf(resolveColor(getThemeColor()));
            layout.setHintTextColor(hint);
            layout.setBoxStrokeColor(resolveColor(getThemeColor()));
        }
    }

    public static void applyEditTheme(EditText editText, TextInputLayout layout) {
        applyInputTheme(editText, layout);
    }

    public static void bindLayout(EditText editText, TextInputLayout layout) {
        applyInputTheme(editText, layout);
    }

    private static int resolveColor(int colorRes) {
        // Every colour value in this class comes from here: a resource id resolved against the
        // application context.
        return ContextCompat.getColor(AppEnv.getAppContext(), colorRes);
    }
}
