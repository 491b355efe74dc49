/*
 * Resolves the app's chosen display language and turns it into locale-dependent results:
 * right-to-left checks, numeric language ids, a java.util.Locale, localized resources and country
 * codes. The language checks and getLocale all go through getLanguageSetting, which prefers the
 * in-memory AppEnv.languageSetting, then a logged-in account's language, then the stored
 * preference, whose default is the system 'language-COUNTRY' pair. Matching is by string prefix,
 * so 'zh-TW' is tested before 'zh' wherever both appear. getLocale feeds applyLocale,
 * createLocalizedContext and the getLocalized readers, so a changed setting reaches resources only
 * when one of those runs again. Country helpers read the country saved at login first and fall
 * back to telephony data.
 */
package com.cyvabex.im.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.contact.model.LocaleOption;
import com.cyvabex.im.main.app.AppEnv;

import java.util.Locale;

/**
 * locale公用方法
 */

public class LocaleUtils {
    // 支持的语言
    public static final LocaleOption CHINESE = new LocaleOption("zh", R.string.language_chinese, R.string.language_chinese_EN);
    public static final LocaleOption ENGLISH = new LocaleOption("en", R.string.language_english, R.string.language_english_EN);
    public static final LocaleOption PERSIAN = new LocaleOption("fa", R.string.language_fa, R.string.language_fa_EN);
    public static final LocaleOption SPANISH = new LocaleOption("es", R.string.language_spanish, R.string.language_spanish_EN);
    public static final LocaleOption FRENCH = new LocaleOption("fr", R.string.language_french, R.string.language_french_EN);
    public static final LocaleOption GERMAN = new LocaleOption("de", R.string.language_german, R.string.language_german_EN);
    public static final LocaleOption PORTUGUESE = new LocaleOption("pt", R.string.language_portuguese, R.string.language_portuguese_EN);
    public static final LocaleOption ARABIC = new LocaleOption("ar", R.string.language_arabic, R.string.language_arabic_EN);
    public static final LocaleOption DUTCH = new LocaleOption("nl", R.string.language_dutch, R.string.language_dutch_EN);
    public static final LocaleOption SWEDISH = new LocaleOption("sv", R.string.language_swedish, R.string.language_swedish_EN);
    public static final LocaleOption BURMESE = new LocaleOption("my", R.string.language_myanmar, R.string.language_myanmar_EN);
    public static final LocaleOption AMHARIC = new LocaleOption("am", R.string.language_amharic, R.string.language_amharic_EN);
    public static final LocaleOption RUSSIAN = new LocaleOption("ru", R.string.language_russian, R.string.language_russian_EN);
    public static final LocaleOption ITALIAN = new LocaleOption("it", R.string.language_italian, R.string.language_italian_EN);
    /**
     * The only option with a region; it corresponds to a 'zh-TW' setting, which getLocale turns
     * into zh_TW, while the plain 'zh' option corresponds to zh_CN there.
     */
    public static final LocaleOption CHINESE_TAIWAN = new LocaleOption("zh", "TW", R.string.language_chinese_TW, R.string.language_chinese_TW_EN);
    public static final LocaleOption UKRAINIAN = new LocaleOption("uk", R.string.language_ukrainian, R.string.language_ukrainian_EN);
    public static final LocaleOption FINNISH = new LocaleOption("fi", R.string.language_finnish, R.string.language_finnish_EN);
    public static final LocaleOption DANISH = new LocaleOption("da", R.string.language_danish, R.string.language_danish_EN);
    public static final LocaleOption NORWEGIAN = new LocaleOption("no", R.string.language_norwegian, R.string.language_norwegian_EN);
    public static final LocaleOption HINDI = new LocaleOption("hi", R.string.language_hindi, R.string.language_hindi_EN);

    /**
     * A non-empty AppEnv.languageSetting wins outright; otherwise the preference is read and may
     * be overridden by the account. Nothing is written back, so every call made while
     * AppEnv.languageSetting is empty reads preferences again.
     */
    private static String getLanguageSetting(Context context) {
        String languageSetting = AppEnv.languageSetting;
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            // The preference default comes from the system locale: 'en' and 'US' give 'en-US', and
            // a locale without a country gives a trailing dash such as 'en-'.
            String defaultLange = Locale.getDefault().getLanguage();
            String defaultCountry = Locale.getDefault().getCountry();
            // 取存储的语言
            languageSetting = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE)
                    .getString("key_language_setting", defaultLange + "-" + defaultCountry);
            // A logged-in account's non-empty language takes precedence over whatever is stored in
            // preferences.
            if (AccountManager3.getInstance().isLoggedIn()) {
                String accountLan = AccountManager3.getInstance().getLanguage();
                if (!TextUtils.isEmpty(accountLan)) {
                languageSetting = accountLan;
                }

            }
        }
        return languageSetting;
    }

    /**
     * 本地语言是否是RTL.
     */
    public static boolean isRtl(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String language = getLanguageSetting(context);
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        // The four prefixes ar, fa, iw and ug count as right-to-left, with or without region, so
        // 'ar-EG' matches; an empty setting is left-to-right.
        if (language.startsWith("ar") || language.startsWith("fa") ||
                language.startsWith("iw") || language.startsWith("ug")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 语言是否是RTL.
     */
    public static boolean isRtlLanguage(String language) {
        // Same prefix rule as isRtl, applied to a caller-supplied string instead of the stored
        // setting.
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        if (language.startsWith("ar") || language.startsWith("fa") ||
                language.startsWith("iw") || language.startsWith("ug")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPersian(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String language = getLanguageSetting(context);
        if (TextUtils.isEmpty(language)) {
            return false;
        }
        // Any 'fa'-prefixed setting, with or without region, counts as Persian.
        if (language.startsWith("fa")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 当前语言是否是缅甸语.
     */
    public static boolean isBurmese() {
        // Without an application context there are no preferences to read, so the answer is false.
        if (AppEnv.getAppContext() == null)
            return false;
        // Unlike the other checks, this one stores the resolved value in AppEnv.languageSetting,
        // so later getLanguageSetting calls return it directly and skip preferences and the
        // account until that field is cleared.
        if (TextUtils.isEmpty(AppEnv.languageSetting)) {
            AppEnv.languageSetting = getLanguageSetting(AppEnv.getAppContext());
            if (TextUtils.isEmpty(AppEnv.languageSetting)) {
                // Reached only when the resolved setting is itself empty, for instance an empty
                // string stored in preferences with no account language; the system
                // 'language-COUNTRY' pair is cached instead.
                AppEnv.languageSetting = Locale.getDefault().getLanguage() + "-"
                    + Locale.getDefault().getCountry();
            }
        }
        if (AppEnv.languageSetting.startsWith("my")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否是指定语言.
     */
    public static boolean matchesLanguageId(Context context, int languageId) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }

        String language = getLanguageSetting(context);
        // An empty setting is treated as English, id 101.
        if (TextUtils.isEmpty(language)) {
            return languageId == 101 ? true : false;
        } else {
            // Each branch is true only when languageId equals the id paired with that prefix, e.g.
            // 'es-MX' matches only 104; this numbering differs from the one getLanguageId returns.
            if (language.startsWith("ar")) {
                return languageId == 102 ? true : false;
            } else if (language.startsWith("es")) {
                return languageId == 104 ? true : false;
            } else if (language.startsWith("fr")) {
                return languageId == 105 ? true : false;
            } else if (language.startsWith("de")) {
                return languageId == 106 ? true : false;
            } else if (language.startsWith("pt")) {
                return languageId == 107 ? true : false;
            } else if (language.startsWith("fa")) {
                return languageId == 103 ? true : false;
            } else if (language.startsWith("zh-TW")) {
                return languageId == 113 ? true : false;
            } else if (language.startsWith("zh")) {
                return languageId == 100 ? true : false;
            } else if (language.startsWith("en")) {
                return languageId == 101 ? true : false;
            } else if (language.startsWith("nl")) {
                return languageId == 108 ? true : false;
            } else if (language.startsWith("sv")) {
                return languageId == 108 ? true : false;
            } else if (language.startsWith("my")) {
                return languageId == 109 ? true : false;
            } else if (language.startsWith("am")) {
                return languageId == 110 ? true : false;
            } else if (language.startsWith("ru")) {
                return languageId == 111 ? true : false;
            } else if (language.startsWith("it")) {
                return languageId == 112 ? true : false;
            } else if (language.startsWith("uk")) {
                return languageId == 114 ? true : false;
            } else if (language.startsWith("fi")) {
                return languageId == 115 ? true : false;
            } else if (language.startsWith("da")) {
                return languageId == 116 ? true : false;
            } else if (language.startsWith("no")) {
                return languageId == 117 ? true : false;
            } else if (language.startsWith("hi")) {
                return languageId == 118 ? true : false;
            }
        }

        // 其他语言按英文处理
        return languageId == 101 ? true : false;
    }

    /**
     * 返回当前语言id.
     */
    public static int getLanguageId(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String language = getLanguageSetting(context);
        if (TextUtils.isEmpty(language)) {
            return 0;
        } else {
            // Ids here run from 0 to 19, and as in matchesLanguageId 'zh-TW' is tested ahead of
            // 'zh' so it gets 12 rather than 1.
            if (language.startsWith("no")) {
                return 16;
            } else if (language.startsWith("da")) {
                return 13;
            } else if (language.startsWith("fi")) {
                return 14;
            } else if (language.startsWith("uk")) {
                return 18;
            } else if (language.startsWith("it")) {
                return 15;
            } else if (language.startsWith("ru")) {
                return 17;
            } else if (language.startsWith("my")) {
                return 11;
            } else if (language.startsWith("am")) {
                return 10;
            } else if (language.startsWith("sv")) {
                return 9;
            } else if (language.startsWith("nl")) {
                return 8;
            } else if (language.startsWith("ar")) {
                return 7;
            } else if (language.startsWith("es")) {
                return 6;
            } else if (language.startsWith("fr")) {
                return 5;
            } else if (language.startsWith("de")) {
                return 4;
            } else if (language.startsWith("pt")) {
                return 3;
            } else if (language.startsWith("fa")) {
                return 2;
            } else if (language.startsWith("zh-TW")) {
                return 12;
            } else if (language.startsWith("zh")) {
                return 1;
            } else if (language.equals("en")) {
                return 0;
            } else if (language.startsWith("hi")) {
                return 19;
            }
        }
        return 0;
    }

    /**
     * 取当前语言,可能包括国家.
     */
    public static String getLanguageOrDefault(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String language = getLanguageSetting(context);
        if (TextUtils.isEmpty(language)) {
            // Otherwise the raw setting is returned and may carry a region, such as 'zh-TW' or the
            // system-default form 'en-US'.
            return "en";
        } else {
            return language;
        }
    }

    /**
     * 根据本地语言设置修改配置.
     */
    public static void applyLocale(Context context) {
        Context appContext;
        if (context == null) {
            appContext = AppEnv.getAppContext();
        } else {
            appContext = context;
        }
        // 以取本地存储的语言为准
        Locale locale = getLocale();
        // Changing the JVM default also changes later getLocale results for empty or unlisted
        // settings, since those fall back to Locale.getDefault().
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The same configuration is applied to the passed context's resources and then to the
        // application's, so both resolve strings in the chosen language; with no context passed,
        // the app resources are updated twice.
        appContext.getResources().updateConfiguration(config,
                appContext.getResources().getDisplayMetrics());

        if (AppEnv.getAppContext() != null) {
            AppEnv.getAppContext().getResources().updateConfiguration(config,
                    AppEnv.getAppContext().getResources().getDisplayMetrics());
        }
    }

    public static String getCountryZipCode(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }

        String CountryZipCode = "";
        // The SIM country ISO is upper-cased and compared with the second comma-separated field of
        // each R.array.CountryCodes entry; the first field of the first match becomes the dialing
        // code.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String CountryID = manager.getSimCountryIso().toUpperCase();
        Log.d("ss", "CountryID--->>>" + CountryID);
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < rl.length; i++) {
            // Every entry must contain a comma, or g[1] throws.
            String[] g = rl[i].split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }

        // No match falls back to '+86'; a match gets a '+' prefix.
        if (TextUtils.isEmpty(CountryZipCode)) {
            CountryZipCode = "+86";
        } else {
            CountryZipCode = "+" + CountryZipCode;
        }
        Log.d("ss", "CountryZipCode--->>>" + CountryZipCode);

        return CountryZipCode;
    }

    /**
     * 获取运营商国家代码.
     */
    public static String getSimCountryCode(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        // Lookup order is the country saved at login under 'key_login_country', then the SIM's
        // ISO, then the network's ISO; with no telephony manager and nothing saved the result is
        // an empty string.
        String countryCode = PreferenceUtils.getMainString("key_login_country", "");
        Log.w("getSimCountryISO", "第一步:" + countryCode);
        if (TextUtils.isEmpty(countryCode)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryCode = tm.getSimCountryIso();
                Log.w("getSimCountryISO", "第二步:" + countryCode);
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = tm.getNetworkCountryIso();
                    Log.w("getSimCountryISO", "第二步 pro:" + countryCode);
                }
            }
        }
        // 'ZG' is replaced by 'MM' regardless of case, so 'zg' also ends up as 'MM'.
        if ("ZG".equalsIgnoreCase(countryCode)) {
            countryCode = "MM";
        }
        return countryCode.toUpperCase();
    }

    /**
     * 获取国家代码.
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String country = PreferenceUtils.getMainString("key_login_country", "");
        Log.w("getCountryISO", "第一步:" + country);
        if (TextUtils.isEmpty(country)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                Log.w("getCountryISO", "第二步:" + country);
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                    Log.w("getCountryISO", "第二步 pro:" + country);
                }

            }
            // Unlike getSimCountryCode, an empty result goes on to the system locale and finally
            // to 'US', so this method does not return an empty string.
            if (TextUtils.isEmpty(country)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24+ the system resources' locale list is read, which applyLocale's
                    // updates to the app's resources do not touch; below that Locale.getDefault()
                    // is used, and after applyLocale that default carries a country only for
                    // Chinese or unlisted settings.
                    LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
                    if (localeList.size() > 0) {
                        country = localeList.get(0).getCountry();
                    }
                } else {
                    country = Locale.getDefault().getCountry();
                }
                Log.w("getCountryISO", "第三步:" + country);
                if (TextUtils.isEmpty(country)) {
                    Log.w("getCountryISO", "第四步 :  US");
                    country = "US";
                }
            }
        }
        if ("ZG".equalsIgnoreCase(country)) {
            country = "MM";
        }
        return country.toUpperCase();
    }

    /**
     * 根据资源id获取本地化字符串。
     */
    public static String getLocalizedString(Context context, int id) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String value;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            // The app's own package resources are switched to getLocale() before reading, so the
            // string comes out in the chosen language even when the passed context still has
            // another locale.
            Resources res = pm.getResourcesForApplication("com.cyvabex.im");
            Configuration conf = res.getConfiguration();
            conf.setLocale(LocaleUtils.getLocale());
            res.updateConfiguration(conf, null);
            value = res.getString(id);
        } catch (Exception e){
            e.printStackTrace();
            // Any failure, such as the package lookup, falls back to the passed context's
            // resources and their current locale.
            value = context.getString(id);
        }
        return value;
    }

    /**
     * 根据资源id获取本地化字符串组。
     */
    public static String[] getLocalizedStringArray(Context context, int id) {
        if (context == null) {
            context = AppEnv.getAppContext();
        }
        String[] values;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Resources res = pm.getResourcesForApplication("com.cyvabex.im");
            Configuration conf = res.getConfiguration();
            // Same locale switch and fallback as getLocalizedString, applied to string arrays.
            conf.setLocale(LocaleUtils.getLocale());
            res.updateConfiguration(conf, null);
            values = res.getStringArray(id);
        } catch (Exception e){
            e.printStackTrace();
            values = context.getResources().getStringArray(id);
        }
        return values;
    }

    /**
     * 添加语言方向标识，防止单双向混乱。
     */
    public static String wrapWithBidiMark(String text, int direction) {
        // Empty or null text gives an empty string with no marks.
        if(TextUtils.isEmpty(text))
            return "";
        // Right-to-left wraps the text in U+202B (right-to-left embedding), any other direction in
        // U+202A (left-to-right embedding), and U+202C (pop directional formatting) closes it, so
        // the text keeps one direction inside mixed-direction surroundings.
        String bidiMark = direction == View.LAYOUT_DIRECTION_RTL ? "\u202B" : "\u202A";
        StringBuffer builder = new StringBuffer(bidiMark);
        builder.append(text);
        builder.append("\u202C");
        return builder.toString();
    }

    /**
     * 根据语言设置对Context进行包裹，以使用指定Locale的资源。
     */
    public static Context createLocalizedContext(Context context) {
        // Below API 24 the context is returned as is, so there the chosen language only shows
        // where applyLocale has updated the resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createApiLocaleContext(context);
        } else {
            return context;
        }
    }

    @TargetApi(value = Build.VERSION_CODES.N)
    private static Context createApiLocaleContext(Context context) {
        Resources res = context.getResources();
        Locale newLocale = getLocale();
        Configuration conf = res.getConfiguration();
        conf.setLocale(newLocale);
        // Both the single locale and a one-entry LocaleList are set, because resource lookup on
        // API 24+ uses the list; only the returned context resolves resources in that locale.
        conf.setLocales(new LocaleList(newLocale));
        context = context.createConfigurationContext(conf);
        return context;
    }

    /**
     * 通过语言设置获取Locale.
     */
    public static Locale getLocale() {
        String language = getLanguageSetting(AppEnv.getAppContext());
        Locale locale;
        // Only Chinese keeps a region: 'zh-TW…' becomes zh_TW and any other 'zh' setting zh_CN;
        // other languages drop it, e.g. 'pt-BR' gives Locale("pt", ""); empty or unlisted settings
        // use the current Locale.getDefault(), which applyLocale may have set.
        if (TextUtils.isEmpty(language)) {
            locale = Locale.getDefault();
        } else if (language.startsWith("fa")) {
            locale = new Locale("fa", "");
        } else if (language.startsWith("zh-TW")) {
            locale = new Locale("zh", "TW");
        } else if (language.startsWith("zh")) {
            locale = new Locale("zh", "CN");
        } else if (language.startsWith("en")) {
            locale = new Locale("en", "");
        } else if (language.startsWith("es")) {
            locale = new Locale("es", "");
        } else if (language.startsWith("fr")) {
            locale = new Locale("fr", "");
        } else if (language.startsWith("de")) {
            locale = new Locale("de", "");
        } else if (language.startsWith("pt")) {
            locale = new Locale("pt", "");
        } else if (language.startsWith("ar")) {
            locale = new Locale("ar", "");
        } else if (language.startsWith("nl")) {
            locale = new Locale("nl", "");
        } else if (language.startsWith("sv")) {
            locale = new Locale("sv", "");
        } else if (language.startsWith("my")) {
            locale = new Locale("my", "");
        } else if (language.startsWith("am")) {
            locale = new Locale("am", "");
        } else if (language.startsWith("ru")) {
            locale = new Locale("ru", "");
        } else if (language.startsWith("it")) {
            locale = new Locale("it", "");
        } else if (language.startsWith("uk")) {
            locale = new Locale("uk", "");
        } else if (language.startsWith("fi")) {
            locale = new Locale("fi", "");
        } else if (language.startsWith("da")) {
            locale = new Locale("da", "");
        } else if (language.startsWith("no")) {
            locale = new Locale("no", "");
        } else if (language.startsWith("hi")) {
            locale = new Locale("hi", "");
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }
}
