/*
 * Wraps one shared Gson instance, created once when the class loads, for converting objects to and
 * from JSON strings.
 */
package com.cyvabex.im.util;

import com.google.gson.Gson;
import com.cyvabex.im.library.log.FriendiumLog;

/**
 * Gson util
 */
public class GsonUtils {
    private static final String TAG = GsonUtils.class.toString();
    private static Gson gson = null;

    static {
        if (gson == null) {
            gson = new Gson();
        }
    }

    private GsonUtils() {
    }

    /**
     * object to string
     */
    public static String toJson(Object object) {
        // Gson writes a null object as the string "null".
        String gsonString = null;
        if (gson != null) {
            gsonString = gson.toJson(object);
        }
        return gsonString;

    }

    /**
     * Parse failures are logged and return null, so a null result means either bad input or a JSON
     * null.
     */
    public static <T> T fromJson(String gsonString, Class<T> cls) {
        T t = null;
        if (gson != null) {
            try {
                t = gson.fromJson(gsonString, cls);
            } catch (Exception e) {
                FriendiumLog.error(TAG + "[GsonToBean] failed," + e.getMessage());
            }
        }
        return t;
    }
}
