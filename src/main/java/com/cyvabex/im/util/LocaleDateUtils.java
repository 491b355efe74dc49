/*
 * Answers language questions from the cached AppEnv.languageSetting string, and turns epoch
 * milliseconds into calendar parts or a localized month abbreviation. Each language check first
 * runs the same lazy fill-in of AppEnv.languageSetting, so whichever check runs first may write
 * that shared field, and then tests its prefix. The date helpers use Calendar in the device's
 * default time zone, and getMonthAbbrFromMillis feeds getMonthAbbr a 1-based month.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocaleDateUtils {

    public static boolean isChineseLocale(Context context) {
        // The setting is filled in only when the cached field is null and the key_language_setting
        // preference in share_pre_name_yplay is also empty; it then comes from the JVM default
        // locale as language-country, such as zh-CN. If the preference has a value while the field
        // is still null, the field stays null and the check below returns false.
        if (AppEnv.languageSetting == null && TextUtils.isEmpty(AppEnv.getAppContext()
                .getSharedPreferences("share_pre_name_yplay", 0).getString("key_language_setting", ""))) {
            Locale locale = context.getResources().getConfiguration().locale;
            AppEnv.languageSetting = Locale.getDefault().getLanguage()
                    + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            return false;
        } else if (AppEnv.languageSetting.startsWith("zh")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPersianLocale(Context context) {
        // Repeats the fill-in above, so calling any one check first has the same effect on
        // AppEnv.languageSetting.
        if (AppEnv.languageSetting == null && TextUtils.isEmpty(AppEnv.getAppContext()
                .getSharedPreferences("share_pre_name_yplay", 0).getString("key_language_setting", ""))) {
            Locale locale = context.getResources().getConfiguration().locale;
            AppEnv.languageSetting = Locale.getDefault().getLanguage()
                    + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            return false;
        } else if (AppEnv.languageSetting.startsWith("fa")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isArabicLocale(Context context) {
        if (AppEnv.languageSetting == null && TextUtils.isEmpty(AppEnv.getAppContext()
                .getSharedPreferences("share_pre_name_yplay", 0).getString("key_language_setting", ""))) {
            Locale locale = context.getResources().getConfiguration().locale;
            AppEnv.languageSetting = Locale.getDefault().getLanguage()
                    + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            return false;
        } else if (AppEnv.languageSetting.startsWith("ar")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEuropeanLatinLocale(Context context) {
        if (AppEnv.languageSetting == null && TextUtils.isEmpty(AppEnv.getAppContext()
                .getSharedPreferences("share_pre_name_yplay", 0).getString("key_language_setting", ""))) {
            Locale locale = context.getResources().getConfiguration().locale;
            AppEnv.languageSetting = Locale.getDefault().getLanguage()
                    + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            return false;
        }
        // Any of the four language prefixes qualifies, for example fr-CA or sv-SE; the region is
        // ignored.
        return AppEnv.languageSetting.startsWith("de") ||
                AppEnv.languageSetting.startsWith("fr") ||
                AppEnv.languageSetting.startsWith("nl") ||
                AppEnv.languageSetting.startsWith("sv");
    }

    public static boolean isSpanishPortugueseLocale(Context context) {
        if (AppEnv.languageSetting == null && TextUtils.isEmpty(AppEnv.getAppContext()
                .getSharedPreferences("share_pre_name_yplay", 0).getString("key_language_setting", ""))) {
            Locale locale = context.getResources().getConfiguration().locale;
            AppEnv.languageSetting = Locale.getDefault().getLanguage()
                    + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            return false;
        } else {
            // True for es or pt with any region, such as pt-BR.
            return AppEnv.languageSetting.startsWith("es") ||
                    AppEnv.languageSetting.startsWith("pt");
        }
    }

    public static String getMonthAbbrFromMillis(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeInMillis));
        // Calendar.MONTH is 0-based, so adding 1 gives the 1 to 12 range that getMonthAbbr
        // expects; the month is read in the default time zone.
        return getMonthAbbr(calendar.get(Calendar.MONTH) + 1);
    }

    public static String getMonthAbbr(int month) {
        // Each month number maps to its own string resource, read through the app context so the
        // current resource locale applies.
        switch (month) {
            case 1:
                return AppEnv.getAppContext().getString(R.string.month_Jan);
            case 2:
                return AppEnv.getAppContext().getString(R.string.month_Feb);
            case 3:
                return AppEnv.getAppContext().getString(R.string.month_Mar);
            case 4:
                return AppEnv.getAppContext().getString(R.string.month_Apr);
            case 5:
                return AppEnv.getAppContext().getString(R.string.month_May);
            case 6:
                return AppEnv.getAppContext().getString(R.string.month_Jun);
            case 7:
                return AppEnv.getAppContext().getString(R.string.month_Jul);
            case 8:
                return AppEnv.getAppContext().getString(R.string.month_Aug);
            case 9:
                return AppEnv.getAppContext().getString(R.string.month_Sep);
            case 10:
                return AppEnv.getAppContext().getString(R.string.month_Oct);
            case 11:
                return AppEnv.getAppContext().getString(R.string.month_Nov);
            case 12:
                return AppEnv.getAppContext().getString(R.string.month_Dec);
        }
        // Any month outside 1 to 12, including 0 or 13, yields an empty string rather than an
        // error.
        return "";
    }

    /***
     * 获取日期
     *
     * @param timeInMillis 时间戳
     * @return [日,月,年]
     */
    public static int[] toDateParts(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeInMillis));
        int[] dateParts = new int[3];
        // Fields are read in the default time zone, so the same millis can give a different day on
        // a device set to another zone.
        dateParts[0] = calendar.get(Calendar.DAY_OF_MONTH);
        // Stored 1-based to match getMonthAbbr, unlike Calendar.MONTH.
        dateParts[1] = calendar.get(Calendar.MONTH) + 1;
        dateParts[2] = calendar.get(Calendar.YEAR);
        return dateParts;
    }

}
