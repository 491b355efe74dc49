/*
 * Static logging front end that writes each message to Logcat under one tag when console output is
 * enabled. Depending on logLevel, it also writes the message to a LogFileWriter created by init.
 * Each level method compares logLevel against its own threshold, so verbose reaches the file only
 * when the level is exactly 0. Before init, the file writer is null and only console output
 * happens. The short-named methods and log simply forward to the full level methods, with log
 * mapping to info.
 */
package com.cyvabex.im.library.log;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FriendiumLog {

    private static boolean consoleEnabled = true;
    private static LogFileWriter fileLogger;
    // 0 = verbose ... 4 = error; only messages at or above this level go to the file
    private static int logLevel = 4;

    /**
     * Calling init again replaces the file writer; the console flag applies to every later call at
     * once.
     */
    public static void init(Context context , boolean console) {
        consoleEnabled = console;
        fileLogger = new LogFileWriter();
        fileLogger.init(context , "/friendium/logs/" , "Friendium");
    }

    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void verbose(String message) {
        if (consoleEnabled) {
            // String.valueOf turns a null message into "null" here, while debug, info and warn
            // pass the message to Log unchanged.
            Log.d("Friendium" , String.valueOf(message));
        }
        if (logLevel == 0 && fileLogger != null) {
            fileLogger.write(message);
        }
    }

    public static void debug(String message) {
        if (consoleEnabled) {
            Log.d("Friendium" , message);
        }
        if (logLevel <= 1 && fileLogger != null) {
            fileLogger.write(message);
        }
    }

    public static void info(String message) {
        if (consoleEnabled) {
            Log.i("Friendium" , message);
        }
        if (logLevel <= 2 && fileLogger != null) {
            fileLogger.write(message);
        }
    }

    public static void warn(String message) {
        if (consoleEnabled) {
            Log.w("Friendium" , message);
        }
        if (logLevel <= 3 && fileLogger != null) {
            fileLogger.write(message);
        }
    }

    public static void error(String message) {
        if (consoleEnabled) {
            Log.e("Friendium" , String.valueOf(message));
        }
        // Error and logThrowable reach the file whenever logLevel is at most 4, which includes the
        // default.
        if (logLevel <= 4 && fileLogger != null) {
            fileLogger.write(message);
        }
    }

    public static void logThrowable(Throwable t) {
        if (consoleEnabled) {
            // Only the throwable's message is logged, not its stack trace.
            Log.e("Friendium" , String.valueOf(t.getMessage()));
        }
        if (logLevel <= 4 && fileLogger != null) {
            fileLogger.write(t.getMessage());
        }
    }

    public static void v(String message) {
        verbose(message);
    }

    public static void d(String message) {
        debug(message);
    }

    public static void i(String message) {
        info(message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void log(String message) {
        info(message);
    }

    /**
     * Returns only the relative path, without the external storage root: "/friendium/logs/", then
     * today's date as yyyy-MM-dd by the device clock with US digits, then ".txt".
     */
    public static String getLogFileName() {
        String logDir = "/friendium/logs/";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd" , Locale.US);
        long now = System.currentTimeMillis();
        String date = dateFormat.format(new java.util.Date(now));
        return logDir + date + ".txt";
    }
}
