// Stand-in for microlog4android, not served by any registry: reads a properties resource and sets
// the root logger's level from its "microlog.level".
package com.google.code.microlog4android.config;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyConfigurator {

    private static final String LEVEL_KEY = "microlog.level";

    private final Context context;

    private PropertyConfigurator(Context context) {
        this.context = context;
    }

    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator(context);
    }

    /** A resource that is missing or unreadable leaves the defaults. */
    public void configure(int resId) {
        Properties properties = new Properties();
        try (InputStream in = context.getResources().openRawResource(resId)) {
            properties.load(in);
        } catch (Resources.NotFoundException | IOException e) {
            Log.w("microlog", "no configuration in resource " + resId + ": " + e.getMessage());
            return;
        }
        Level level = Level.forName(properties.getProperty(LEVEL_KEY, "").trim());
        if (level != null) {
            LoggerFactory.getLogger().setLevel(level);
        }
    }
}
