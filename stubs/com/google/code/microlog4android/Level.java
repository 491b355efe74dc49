// Stand-in for microlog4android, not served by any registry: a log level, with the android.util.Log
// priority it stands for.
package com.google.code.microlog4android;

import android.util.Log;

public final class Level {

    public static final Level DEBUG = new Level("DEBUG", Log.DEBUG);
    public static final Level INFO = new Level("INFO", Log.INFO);
    public static final Level WARN = new Level("WARN", Log.WARN);
    public static final Level ERROR = new Level("ERROR", Log.ERROR);

    private final String name;
    private final int priority;

    private Level(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    /** The android.util.Log priority. */
    int priority() {
        return priority;
    }

    /** The level of a name as a properties file writes it, or null. */
    public static Level forName(String name) {
        for (Level level : new Level[]{DEBUG, INFO, WARN, ERROR}) {
            if (level.name.equalsIgnoreCase(name)) {
                return level;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
