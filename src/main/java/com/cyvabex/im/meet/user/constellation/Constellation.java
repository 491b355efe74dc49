/*
 * Maps a birthday timestamp in seconds to a star sign. getSignId turns the month and day into a
 * code from 1001 to 1012. getSignIndex and getSignName both call getSignId and translate that code
 * into a position or a localized string. The date boundaries therefore live in one method.
 */
package com.cyvabex.im.meet.user.constellation;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;

import java.util.Calendar;

/**
 * @Description : 获取星座
 */
public class Constellation {

    /**
     * Codes 1001 to 1010 become indexes 3 to 12, and 1011 and 1012 become 1 and 2, so index 1 is
     * the sign starting 20 January. For example, a 5 April birthday gives 1001 and then index 3.
     * The value stays -1 only for a code outside 1001–1012.
     */
    public static int getSignIndex(long timestamp) {
        int constIndex = -1;

        int signId = getSignId(timestamp);

        switch (signId) {
            case 1001:
                constIndex = 3;
                break;
            case 1002:
                constIndex = 4;
                break;
            case 1003:
                constIndex = 5;
                break;
            case 1004:
                constIndex = 6;
                break;
            case 1005:
                constIndex = 7;
                break;
            case 1006:
                constIndex = 8;
                break;
            case 1007:
                constIndex = 9;
                break;
            case 1008:
                constIndex = 10;
                break;
            case 1009:
                constIndex = 11;
                break;
            case 1010:
                constIndex = 12;
                break;
            case 1011:
                constIndex = 1;
                break;
            case 1012:
                constIndex = 2;
                break;
        }
        return constIndex;
    }

    /**
     * Expects seconds and multiplies by 1000 for milliseconds; passing milliseconds would yield a
     * far-future date. Calendar.getInstance uses the device's default time zone, so a timestamp
     * near midnight can fall on a different day elsewhere. MONTH is zero-based, hence the +1.
     */
    public static int getSignId(long timestamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);

        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Each branch covers the end of one month plus the start of the next, with inclusive
        // bounds, and all twelve together cover every day. For example, 20 April fails the first
        // branch because the day is over 19, then matches the second, giving 1002.
        if ((month == 3 && day >= 21) || (month == 4 && day <= 19)) {
            return 1001;
        } else if ((month == 4 && day >= 20) || (month == 5 && day <= 20)) {
            return 1002;
        } else if ((month == 5 && day >= 21) || (month == 6 && day <= 21)) {
            return 1003;
        } else if ((month == 6 && day >= 22) || (month == 7 && day <= 22)) {
            return 1004;
        } else if ((month == 7 && day >= 23) || (month == 8 && day <= 22)) {
            return 1005;
        } else if ((month == 8 && day >= 23) || (month == 9 && day <= 22)) {
            return 1006;
        } else if ((month == 9 && day >= 23) || (month == 10 && day <= 23)) {
            return 1007;
        } else if ((month == 10 && day >= 24) || (month == 11 && day <= 22)) {
            return 1008;
        } else if ((month == 11 && day >= 23) || (month == 12 && day <= 21)) {
            return 1009;
        } else if ((month == 12 && day >= 22) || (month == 1 && day <= 19)) {
            return 1010;
        } else if ((month == 1 && day >= 20) || (month == 2 && day <= 18)) {
            return 1011;
        } else if ((month == 2 && day >= 19) || (month == 3 && day <= 20)) {
            return 1012;
        }
        return 1001;
    }

    /**
     * Each code is matched to its string resource and read through the application context from
     * AppEnv, so the text follows the current locale. Any other code falls back to the same string
     * as 1001.
     */
    public static String getSignName(long timestamp) {
        int signId = getSignId(timestamp);

        switch (signId) {
            case 1001:
                return AppEnv.getAppContext().getString(R.string.constellation_4);
            case 1002:
                return AppEnv.getAppContext().getString(R.string.constellation_5);
            case 1003:
                return AppEnv.getAppContext().getString(R.string.constellation_6);
            case 1004:
                return AppEnv.getAppContext().getString(R.string.constellation_7);
            case 1005:
                return AppEnv.getAppContext().getString(R.string.constellation_8);
            case 1006:
                return AppEnv.getAppContext().getString(R.string.constellation_9);
            case 1007:
                return AppEnv.getAppContext().getString(R.string.constellation_10);
            case 1008:
                return AppEnv.getAppContext().getString(R.string.constellation_11);
            case 1009:
                return AppEnv.getAppContext().getString(R.string.constellation_12);
            case 1010:
                return AppEnv.getAppContext().getString(R.string.constellation_1);
            case 1011:
                return AppEnv.getAppContext().getString(R.string.constellation_2);
            case 1012:
                return AppEnv.getAppContext().getString(R.string.constellation_3);
        }
        return AppEnv.getAppContext().getString(R.string.constellation_4);
    }

}
