/*
 * Entry point that builds a new LocationFinder for each call, with no retry and a 5-second
 * timeout. The caller's retry flag is passed only to start.
 */
package com.cyvabex.im.location.utils;

import android.app.Activity;

public class LocationStarter {

    private static boolean started = false;

    public static void startLocating(Activity activity, LocationFinder.LocationResultListener listener, boolean retry) {
        // shouldSkipLocating returns false, so this branch runs on every call.
        if (!shouldSkipLocating() || started) {
            LocationFinder finder = new LocationFinder(activity, false);
            finder.setRetry(false);
            finder.setTimeout(5000);

            finder.start(listener, retry);
        } else {
            // The started flag is set only in this branch.
            started = true;
        }
    }

    public static boolean shouldSkipLocating() {
        return false;
    }
}
