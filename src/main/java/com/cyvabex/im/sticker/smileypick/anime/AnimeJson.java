/*
 * Converts AnimeInfo and its nested AnimeItem to and from JSON through one shared Gson instance
 * created once in the static initializer. The parse methods catch any exception, print its stack
 * trace and return null, so callers must be ready for a null result on malformed input.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import com.google.gson.Gson;

public class AnimeJson {

    private static Gson gson;

    static {
        gson = new Gson();
    }

    public static AnimeInfo parseInfo(String content) {
        try {
            return gson.fromJson(content, AnimeInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String infoToJson(AnimeInfo info) {
        return gson.toJson(info);
    }

    public static AnimeInfo.AnimeItem parseItem(String content) {
        try {
            return gson.fromJson(content, AnimeInfo.AnimeItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String itemToJson(AnimeInfo.AnimeItem item) {
        return gson.toJson(item);
    }

}
