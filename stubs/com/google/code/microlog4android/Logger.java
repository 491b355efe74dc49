// Stand-in for microlog4android, not served by any registry: the logger, which hands its messages
// on to android.util.Log at or above its level.
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {

    private final String tag;
    private volatile Level level = Level.DEBUG;

    Logger(String tag) {
        this.tag = tag;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void log(Level messageLevel, Object message, Throwable t) {
        if (messageLevel.priority() < level.priority()) {
            return;
        }
        String text = String.valueOf(message);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(messageLevel.priority(), tag, text);
    }
}
