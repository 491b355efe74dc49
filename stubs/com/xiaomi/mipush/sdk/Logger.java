// Stand-in for the Xiaomi MiPush SDK, not served by any registry.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {

    private static LoggerInterface logger;

    /** The log the SDK writes to; this stand-in has nothing to write. */
    public static void setLogger(Context context, LoggerInterface loggerInterface) {
        logger = loggerInterface;
    }
}
