package com.cyvabex.im.util;

import org.json.JSONObject;

/**
 * org.json lookups with the key first; a missing key or a null object gives the type's default.
 */
public class JsonUtils {

    public static String optString(String key, JSONObject json) {
        return json == null ? "" : json.optString(key);
    }

    public static int optInt(String key, JSONObject json) {
        return json == null ? 0 : json.optInt(key);
    }

    public static long optLong(String key, JSONObject json) {
        return json == null ? 0L : json.optLong(key);
    }

    public static JSONObject optJSONObject(String key, JSONObject json) {
        return json == null ? null : json.optJSONObject(key);
    }
}
