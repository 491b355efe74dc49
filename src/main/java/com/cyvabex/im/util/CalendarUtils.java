/*
 * Does month arithmetic on millisecond timestamps with Calendar in the default time zone, and
 * turns second counts into display strings. Each month method builds its own Calendar from the
 * input and reads its 0-based YEAR and MONTH. It then either moves to midnight on day 1 of a
 * target month or builds a label or flag from the shifted year and month. No state is shared, so
 * calls can be made in any order.
 */
package com.cyvabex.im.util;

import java.util.Calendar;

public class CalendarUtils {

    public static long startOfMonth(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                     1, 0, 0, 0);        // first day in month
        return calendar.getTimeInMillis();
    }

    public static long addMonths(long timeInMillis, int months) {
        // first day of the month `months` later; past December rolls into the next year
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH);

        // MONTH is 0-based, so a sum of 12 or more is past December; e.g. November (10) plus 3 is
        // 13, giving February (1) of the next year.
        if (month + months >= 12) {
            calendar.set(year + 1, month + months - 12,
                         1, 0, 0, 0);
        } else {
            calendar.set(year, month + months,
                         1, 0, 0, 0);
        }

        return calendar.getTimeInMillis();
    }

    public static long subtractMonths(long timeInMillis, int months) {
        // first day of the month `months` earlier
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // e.g. February (1) minus 3 is negative, so the target is 1 + 12 - 3 = 10, November of the
        // previous year.
        if (month - months < 0) {
            calendar.set(year - 1, month + 12 - months,
                         1, 0, 0, 0);
        } else {
            calendar.set(year, month - months,
                         1, 0, 0, 0);
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Returns "year / month" for the month `months` before the input, with a 1-based month; e.g.
     * January (0) with months 1 gives the previous year and 0 + 13 - 1 = 12.
     */
    public static String formatMonthLabel(long timeInMillis, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH);

        String label;
        if ((month - months) < 0) {
            label = (year - 1) + " / " + (month + 13 - months);

        } else {
            label = year + " / " + (month + 1 - months);
        }

        return label;
    }

    // false for months before October 2019
    public static boolean isBeforeMonthCutoff(long timeInMillis, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int year = calendar.get(Calendar.YEAR);

        int month = calendar.get(Calendar.MONTH);

        // Shifts back as formatMonthLabel does, to a 1-based month; e.g. February (1) with months
        // 3 moves to the previous year and month 1 + 1 - 3 + 12 = 11, which the check below lets
        // through.
        if ((month - months) < 0) {
            year = year - 1;
            month = month + 1 - months + 12;
        } else {
            month = month + 1 - months;
        }
        if (year <= 2019 && month < 10) {
            return false;
        }

        return true;
    }

    /**
     * Whole seconds from milliseconds, raised to 1 when the quotient is 0 or less, so 0 ms and 999
     * ms both give 1.
     */
    public static int toSeconds(final long timeInMillis) {
        int duration = (int) timeInMillis / 1000;
        if (duration <= 0) {
            duration = 1;
        }
        return duration;
    }

    /**
     * Formats seconds as [h:]mm:ss. The hour and its colon appear only above zero hours, and
     * minutes are padded to two digits; e.g. 3725 gives 1:02:05, and 60 gives 01:01 because a zero
     * seconds part is raised to 1.
     */
    public static String formatDuration(long duration) {
        long hour = duration / 3600;
        duration = duration - 3600 * hour;
        long minute = duration / 60;
        long second = duration - 60 * minute;

        StringBuilder builder = new StringBuilder("");
        if (hour > 0) {

            builder.append(hour);
            builder.append(":");
        }
        if (minute < 10) {
            builder.append("0");
            builder.append(minute);
        } else {
            builder.append(minute);
        }
        if (second == 0) {
            second = 1;
        }
        if (second < 10) {
            builder.append(":");
            builder.append("0");
            builder.append(second);
        } else {
            builder.append(":");
            builder.append(second);
        }

        return builder.toString();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
