/*
 * Writes error logs through a level gate; ERROR ranks above DEBUG, so isLoggable lets every error
 * through.
 */
package com.cyvabex.im.audio.util;

import android.util.Log;

public class AudioLogger {

    public static void logError(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    private static boolean isLoggable(int level) {
        return level >= Log.DEBUG;
    }
}
