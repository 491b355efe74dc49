/*
 * Turns millisecond timestamps into display strings for chat and conversation lists, choosing a
 * form from how far the time lies from now and from the locale checks in LocaleDateUtils. Day
 * tests compare YEAR and DAY_OF_YEAR, or YEAR alone, in the default time zone. The public
 * formatters run these tests in a fixed order, then hand the time to a private helper that uses
 * one of the shared static SimpleDateFormat fields or the Jalali conversion. The 12/24-hour choice
 * is read once from system settings and cached in s24. The static formatters keep the zone and
 * locale they were built with, so updateTimeZone and reloadFormats must be called after those
 * defaults change.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {

    /**
     * Indexed by the Jalali month number from gregorianToJalali, so slot 0 is filler and slots 1
     * to 12 hold the month names; formatJalaliDate checks the range before indexing.
     */
    public static final String[] monthNames = { "", "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646",
            "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a", "\u062e\u0631\u062f\u0627\u062f", "\u062a\u06cc\u0631",
            "\u0645\u0631\u062f\u0627\u062f", "\u0634\u0647\u0631\u06cc\u0648\u0631", "\u0645\u0647\u0631",
            "\u0622\u0628\u0627\u0646", "\u0622\u0630\u0631", "\u062f\u06cc", "\u0628\u0647\u0645\u0646",
            "\u0627\u0633\u0641\u0646\u062f"
    };

    /**
     * Both time formatters use Locale.US so that digits and the AM/PM marker stay in the form
     * formatTime splits and compares against.
     */
    private static SimpleDateFormat timeFormat24h = new SimpleDateFormat("HH:mm", Locale.US);
    private static SimpleDateFormat timeFormat12h = new SimpleDateFormat("hh:mm aa", Locale.US);

    /**
     * The date formatters below take the default locale and zone at class load; reloadFormats and
     * updateTimeZone replace or adjust them using the same patterns.
     */
    private static SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * Year, month and day fields, each followed by a literal character, used by the Chinese-locale
     * branches when the year is shown; the next pattern drops the year.
     */
    private static SimpleDateFormat chineseFullDateFormat = new SimpleDateFormat(
            "yyyy\u5e74M\u6708d\u65e5", Locale.getDefault());
    private static SimpleDateFormat chineseMonthDayFormat = new SimpleDateFormat(
            "M\u6708d\u65e5", Locale.getDefault());
    private static SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat(" d MM yyyy", Locale.getDefault());
    private static SimpleDateFormat dayMonthFormat = new SimpleDateFormat(" d MM", Locale.getDefault());
    /**
     * The leading space on these two patterns separates the day from the month abbreviation that
     * formatDayWithWeekday puts in front.
     */
    private static SimpleDateFormat dayYearFormat = new SimpleDateFormat(" d, yyyy", Locale.getDefault());
    private static SimpleDateFormat dayFormat = new SimpleDateFormat(" d", Locale.getDefault());

    /**
     * Cached system 12/24 setting, where "0" means not read yet. If the setting is unset,
     * getString returns null and the "0" test then fails, so no second read happens and 12-hour
     * output is used.
     */
    private static String s24 = "0";

    /**
     * Time only for a time today; otherwise the conversation-style date, then a space and the
     * time, e.g. the yesterday string followed by the clock time.
     */
    public static String formatDateTime(Context context, long when) {
        String timeString;

        if (DateUtils.isToday(when)) {
            timeString = formatTime(when);
        } else {
            timeString = formatShortDate(context, when) + " " + formatTime(when);
        }

        return timeString;
    }

    /**
     * Builds a new formatter on each call, so it uses the current default zone and locale and is
     * not affected by reloadFormats or updateTimeZone.
     */
    public static String formatFullDateTime(long when) {
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return date_format.format(new Date(when));
    }

    public static String formatShortDate(Context context, long when) {

        return formatConversationDate(context, when, true);
    }

    /**
     * Compares the calendar year and day-of-year of now and of time in the default zone, so any
     * moment since local midnight counts, not just the last 24 hours.
     */
    public static boolean isToday(long time) {
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(System.currentTimeMillis());
        int year1 = cal1.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        cal1.setTimeInMillis(time);
        int year2 = cal1.get(Calendar.YEAR);
        int day2 = cal1.get(Calendar.DAY_OF_YEAR);
        return year1 == year2 && day1 == day2;
    }

    public static boolean isYesterday(long time) {
        GregorianCalendar cal1 = new GregorianCalendar();
        // The reference day is the calendar day that lies exactly 24 hours before now.
        cal1.setTimeInMillis(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        int year1 = cal1.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        cal1.setTimeInMillis(time);
        int year2 = cal1.get(Calendar.YEAR);
        int day2 = cal1.get(Calendar.DAY_OF_YEAR);
        return year1 == year2 && day1 == day2;
    }

    public static boolean isSameDay(long now, long last) {
        // A last of 0 is treated as no earlier time and gives false before any calendar work.
        if (last == 0) {
            return false;
        }
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(now);
        int year1 = cal1.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        cal1.setTimeInMillis(last);
        int year2 = cal1.get(Calendar.YEAR);
        int day2 = cal1.get(Calendar.DAY_OF_YEAR);
        return year1 == year2 && day1 == day2;
    }

    public static boolean isWithinLastWeek(long time) {
        GregorianCalendar cal1 = new GregorianCalendar();
        // The cut-off is six days of milliseconds before now. A time on the same calendar day as
        // that point passes even if it is earlier in that day, and any later time passes too,
        // including a future one; e.g. at noon now, 08:00 six days ago passes by the day match
        // though the millisecond test alone would fail.
        long oneWeekAgo = System.currentTimeMillis() - 6 * DateUtils.DAY_IN_MILLIS;
        cal1.setTimeInMillis(oneWeekAgo);
        int year1 = cal1.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        cal1.setTimeInMillis(time);
        int year2 = cal1.get(Calendar.YEAR);
        int day2 = cal1.get(Calendar.DAY_OF_YEAR);
        if (year1 == year2 && day1 == day2) {
            return true;
        }
        return time > oneWeekAgo;
    }

    public static int getDayOfWeek(long time) {
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(time);
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); formatConversationDate
        // subtracts 1 to index its week_days array.
        return cal1.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean is24HourFormat() {
        // Shares the lazy read of s24 with formatTime, so whichever runs first loads the setting.
        if ("0".equals(s24)) {
            s24 = Settings.System.getString(AppEnv.getAppContext().getContentResolver(), Settings.System.TIME_12_24);
        }
        if ("24".equals(s24)) return true;
        return false;
    }

    public static void updateTimeZone() {
        // Applies the current default zone to all nine shared formatters without touching their
        // locale or pattern.
        TimeZone tz = TimeZone.getDefault();
        timeFormat24h.setTimeZone(tz);
        timeFormat12h.setTimeZone(tz);
        dotDateFormat.setTimeZone(tz);
        chineseFullDateFormat.setTimeZone(tz);
        chineseMonthDayFormat.setTimeZone(tz);
        dayMonthYearFormat.setTimeZone(tz);
        dayMonthFormat.setTimeZone(tz);
        dayYearFormat.setTimeZone(tz);
        dayFormat.setTimeZone(tz);
    }

    public static void reloadFormats() {
        // Patterns here must match the field initializers above, or output changes after a reload;
        // the new instances take the current default locale and zone.
        timeFormat24h = new SimpleDateFormat("HH:mm", Locale.US);
        timeFormat12h = new SimpleDateFormat("hh:mm aa", Locale.US);
        dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        chineseFullDateFormat = new SimpleDateFormat(
                "yyyy\u5e74M\u6708d\u65e5", Locale.getDefault());
        chineseMonthDayFormat = new SimpleDateFormat(
                "M\u6708d\u65e5", Locale.getDefault());
        dayMonthYearFormat = new SimpleDateFormat(" d MM yyyy", Locale.getDefault());
        dayMonthFormat = new SimpleDateFormat(" d MM", Locale.getDefault());
        dayYearFormat = new SimpleDateFormat(" d, yyyy", Locale.getDefault());
        dayFormat = new SimpleDateFormat(" d", Locale.getDefault());
    }

    public static String formatTime(long when) {
        if ("0".equals(s24)) {
            s24 = Settings.System.getString(AppEnv.getAppContext().getContentResolver(), Settings.System.TIME_12_24);
        }
        // 24-hour output when the setting is "24"; otherwise 12-hour. The AM/PM marker is replaced
        // by a locale-specific suffix only when AppEnv.isChinese is set and the app context
        // reports a Persian or Arabic locale.
        if ("24".equals(s24)) {
            Date date = new Date(when);
            return timeFormat24h.format(date);
        } else {
            Date date = new Date(when);
            if (AppEnv.isChinese) {
                if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
                    // Splitting the "hh:mm aa" text on its space leaves the clock part in time[0]
                    // and the marker in time[1]; if the marker matches neither AM nor PM, the code
                    // falls through to the plain 12-hour string.
                    String[] time = timeFormat12h.format(date).split(" ");
                    if (!TextUtils.isEmpty(time[1]) && time[1].equalsIgnoreCase("PM")) {
                        return time[0] + " \u0628.\u0638";
                    } else if (!TextUtils.isEmpty(time[1]) && time[1].equalsIgnoreCase("AM")) {
                        return time[0] + " \u0642.\u0638";
                    }
                } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
                    String[] time = timeFormat12h.format(date).split(" ");
                    if (!TextUtils.isEmpty(time[1]) && time[1].equalsIgnoreCase("PM")) {
                        return time[0] + " \u0645\u0633\u0627\u0621\u0627";
                    } else if (!TextUtils.isEmpty(time[1]) && time[1].equalsIgnoreCase("AM")) {
                        return time[0] + " \u0635\u0628\u0627\u062D\u0627";
                    }
                }
            }
            return timeFormat12h.format(date);
        }
    }

    /**
     * Gives a day-level label with no clock time. Today and yesterday come from string resources;
     * otherwise the first matching locale check picks the helper, passing showYear false within
     * the current calendar year and true outside it. The Persian branch ignores that flag because
     * formatJalaliDate decides on the year itself.
     */
    public static String formatChatTime(Context context, long dateTime) {
        if (DateUtils.isToday(dateTime)) {
            return context.getResources().getString(R.string.today);
        } else if (isYesterday(dateTime)) {
            return context.getResources().getString(R.string.yesterday);
        } else if (isSameYear(dateTime)) {
            if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
                return formatChineseDate(dateTime, false);
            } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
                return formatJalaliDate(dateTime);
            } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
                return formatDayMonthYear(dateTime, false);
            } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
                return formatPersianDay(dateTime, false); // d Abbr
            } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
                return formatDayMonthLocal(dateTime, false); // d Abbr
            } else {
                return formatDayWithWeekday(dateTime, false);
            }
        } else {
            if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
                return formatChineseDate(dateTime, true);
            } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
                return formatJalaliDate(dateTime);
            } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
                return formatDayMonthYear(dateTime, true);
            } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
                return formatPersianDay(dateTime, true);
            } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
                return formatDayMonthLocal(dateTime, true);
            } else {
                return formatDayWithWeekday(dateTime, true);
            }
        }
    }

    /**
     * Follows the same locale branches as formatChatTime, but today yields the clock time and a
     * time within isWithinLastWeek yields a weekday name; yesterday is tested first, so it takes
     * priority over the weekday name.
     */
    public static String formatConversationDate(Context context, long dateTime, boolean lastDay) {
        if (DateUtils.isToday(dateTime)) {
            return formatTime(dateTime);
        } else if (isYesterday(dateTime)) {
            return context.getResources().getString(R.string.yesterday);
        } else if (isWithinLastWeek(dateTime)) {
            // e.g. a Sunday gives DAY_OF_WEEK 1 and so reads week_days[0].
            return context.getResources().getStringArray(R.array.week_days)[getDayOfWeek(dateTime) - 1];
        } else if (isSameYear(dateTime)) {
            if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
                return formatChineseDate(dateTime, false);
            } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
                return formatJalaliDate(dateTime);
            } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
                return formatDayMonthYear(dateTime, false);
            } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
                return formatPersianDay(dateTime, false); // d Abbr
            } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
                return formatDayMonthLocal(dateTime, false); // d Abbr
            } else {
                return formatDayWithWeekday(dateTime, false);
            }
        } else {
            if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
                return formatChineseDate(dateTime, true);
            } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
                return formatJalaliDate(dateTime);
            } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
                return formatDayMonthYear(dateTime, true);
            } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
                return formatPersianDay(dateTime, true);
            } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
                return formatDayMonthLocal(dateTime, true);
            } else {
                return formatDayWithWeekday(dateTime, true);
            }
        }
    }

    /**
     * Always asks the helpers for the with-year form, then appends a space and formatTime; the
     * Persian branch still drops the year inside the current Gregorian year.
     */
    public static String formatDateWithTime(Context context, long when) {
        String dateString;
        if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
            dateString = formatChineseDate(when, true);
        } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
            dateString = formatJalaliDate(when);
        } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
            dateString = formatDayMonthYear(when, true);
        } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
            dateString = formatPersianDay(when, true);
        } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
            dateString = formatDayMonthLocal(when, true);
        } else {
            dateString = formatDayWithWeekday(when, true);
        }
        return dateString + " " + formatTime(when);
    }

    private static String formatChineseDate(long when, boolean showYear) {
        return showYear
                ? chineseFullDateFormat.format(when)
                : chineseMonthDayFormat.format(when);
    }

    private static String formatDayMonthYear(long when, boolean showYear) {
        return showYear
                ? dayMonthYearFormat.format(when)
                : dayMonthFormat.format(when);
    }

    /**
     * Puts the month abbreviation from LocaleDateUtils before the space-led day pattern, giving
     * abbreviation, space and day, plus a comma and the year when showYear is set.
     */
    private static String formatDayWithWeekday(long when, boolean showYear) {
        String date = showYear
                ? dayYearFormat.format(when)
                : dayFormat.format(when);
        String month = LocaleDateUtils.getMonthAbbrFromMillis(when);
        return month + date;
    }

    /**
     * parts[0] is printed first and parts[1] is turned into a month abbreviation; with showYear,
     * parts[2] follows the abbreviation with no separator.
     */
    private static String formatPersianDay(long when, boolean showYear) {
        if (!showYear) {
            int[] parts = LocaleDateUtils.toDateParts(when);
            String monthAbbr = LocaleDateUtils.getMonthAbbr(parts[1]);
            return parts[0] + " " + monthAbbr;
        } else {
            int[] parts = LocaleDateUtils.toDateParts(when);
            String monthAbbr = LocaleDateUtils.getMonthAbbr(parts[1]);
            return parts[0] + " " + monthAbbr + parts[2];
        }
    }

    /**
     * The short form matches formatPersianDay; with the year it switches to the dotted dd.MM.yyyy
     * pattern instead.
     */
    private static String formatDayMonthLocal(long when, boolean showYear) {
        if (!showYear) {
            int[] parts = LocaleDateUtils.toDateParts(when);
            String monthAbbr = LocaleDateUtils.getMonthAbbr(parts[1]);
            return parts[0] + " " + monthAbbr;
        } else {
            return dotDateFormat.format(when);
        }
    }

    /**
     * Compares only the calendar YEAR of now and of when in the default zone, so the last minute
     * of one year and the first minute of the next differ.
     */
    public static boolean isSameYear(long when) {
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);

        Calendar lastCal = Calendar.getInstance();
        Date lastDate = new Date(when);
        lastCal.setTime(lastDate);

        return lastCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
    }

    /**
     * Converts the local Gregorian date, with MONTH made 1-based, to Jalali parts. The Jalali year
     * is shown only when isSameYear reports a different Gregorian year, and the numeric month is
     * printed when jm has no entry in monthNames.
     */
    public static String formatJalaliDate(long when) {
        GregorianCalendar cal1 = new GregorianCalendar();
        cal1.setTimeInMillis(when);
        long jy;
        long jm;
        long jd;

        long[] date = new long[3];
        gregorianToJalali(cal1.get(Calendar.YEAR), (cal1.get(Calendar.MONTH) + 1), cal1.get(Calendar.DATE), date);
        jy = date[0];
        jm = date[1];
        jd = date[2];
        String monthName = "";
        if (jm >= 1 && jm <= 12) {
            monthName = monthNames[(int) jm];
        }
        if (!isSameYear(when)) {
            if (!TextUtils.isEmpty(monthName)) {
                return jd + " " + monthName + " " + jy;
            } else {
                return jd + " " + jm + " " + jy;
            }
        } else {
            if (!TextUtils.isEmpty(monthName)) {
                return jd + " " + monthName;
            } else {
                return jd + " " + jm;
            }
        }
    }

    // Writes the Jalali year, month and day into out[0], out[1] and out[2].
    public static void gregorianToJalali(long gy, long gm, long gd, long[] out) {
        long gy2;
        long gdm[] = {
                0, 31, 59, 90, 120, 151, 181, 212, 243, 273,
                304, 334
        };

        // Two counting bases: Gregorian years after 1600 count from 1600 with the Jalali year
        // starting at 979, and earlier years count from 621 with it starting at 0.
        long gyBase = 1600;
        long jy;
        if (gy > 1600) {
            jy = 979;
        } else {
            jy = 0;
            gyBase = 621;
        }
        long gyOffset = gy - gyBase;

        // gy2 includes the target year in the leap-day count only from March on, since its leap
        // day, if any, lies in February.
        gy2 = (gm > 2) ? (gyOffset + 1) : gyOffset;

        // Day count from the base: 365 per whole year, leap days by the 4, 100 and 400 rules on
        // gy2, the days before month gm from gdm (cumulative non-leap month lengths) and the day
        // gd, less the constant 80.
        long days = (365 * gyOffset) + ((int) ((gy2 + 3) / 4)) -
                ((int) ((gy2 + 99) / 100)) + ((int) ((gy2 + 399) / 400)) - 80 + gd + gdm[(int) gm - 1];

        // Whole 33-year blocks of 12053 days and 4-year blocks of 1461 days are added to jy,
        // keeping only the leftover days.
        jy += 33 * ((int) (days / 12053));
        days %= 12053;
        jy += 4 * ((int) (days / 1461));
        days %= 1461;

        // The first year of a 4-year block spans day slots 0 to 365 and later ones 365 each, hence
        // the minus 1; e.g. days 400 adds 399 / 365 = 1 year and leaves 399 % 365 = 34.
        if (days > 365) {
            jy += (int) ((days - 1) / 365);
            days = (days - 1) % 365;
        }

        // The first six months have 31 days (186 in all) and the rest have 30; e.g. days 200 gives
        // month 7 + 14 / 30 = 7 and day 1 + 14 = 15.
        long jm = (days < 186) ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        long jd = 1 + ((days < 186) ? (days % 31) : ((days - 186) % 30));
        out[0] = jy;
        out[1] = jm;
        out[2] = jd;
    }

    /**
     * Without-year form of the same locale branches; the Persian branch still adds the Jalali year
     * outside the current Gregorian year.
     */
    public static String formatByLocale(long timeInMillis) {
        String dateString;
        if (LocaleDateUtils.isChineseLocale(AppEnv.getAppContext())) {
            dateString = formatChineseDate(timeInMillis, false);
        } else if (LocaleDateUtils.isPersianLocale(AppEnv.getAppContext())) {
            dateString = formatJalaliDate(timeInMillis);
        } else if (LocaleDateUtils.isArabicLocale(AppEnv.getAppContext())) {
            dateString = formatDayMonthYear(timeInMillis, false);
        } else if (LocaleDateUtils.isEuropeanLatinLocale(AppEnv.getAppContext())) {
            dateString = formatPersianDay(timeInMillis, false); // d Abbr
        } else if (LocaleDateUtils.isSpanishPortugueseLocale(AppEnv.getAppContext())) {
            dateString = formatDayMonthLocal(timeInMillis, false); // d Abbr
        } else {
            dateString = formatDayWithWeekday(timeInMillis, false);
        }
        return dateString;
    }
}
