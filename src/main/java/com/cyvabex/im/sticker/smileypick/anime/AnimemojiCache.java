/*
 * Holds a static per-package list of Animemoji keyed by package id, plus a loaded flag, and
 * resolves a position within a package to that entry's package path.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.util.LongSparseArray;

import com.cyvabex.im.sticker.smileypick.Animemoji;

import java.util.List;

public class AnimemojiCache {

    private static LongSparseArray<List<Animemoji>> animemojiMap;
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean loaded;


    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean loaded) {
        AnimemojiCache.loaded = loaded;
    }

    public static String getImageUrl(long packageId, int pos) {
        String uri = "";
        // Returns an empty string when the map is null, the package has no list, pos is outside 0
        // to size-1, or the entry is null.
        if (animemojiMap != null) {
            List<Animemoji> list = animemojiMap.get(packageId);
            if (list != null) {
                if (pos >= 0 && pos < list.size()) {
                    Animemoji animemoji = list.get(pos);
                    if (animemoji != null) {
                        uri = animemoji.getPackagePath();
                    }
                }
            }
        }
        return uri;
    }
}
