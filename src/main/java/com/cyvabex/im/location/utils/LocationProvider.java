package com.cyvabex.im.location.utils;

import android.location.Location;

/**
 * Contract for one location source. start begins a lookup that ends by calling back with either a
 * location or a failure, each tagged with this provider. stop cancels the lookup, setTimeout takes
 * milliseconds, and getName is used in log messages.
 */
public interface LocationProvider {

    interface LocationCallback {

        void onLocation(Location location, LocationProvider provider);


        void onFailure(LocationProvider provider);
    }

    void start(LocationCallback callback, boolean retry);


    void stop();

    void setTimeout(int timeout);

    String getName();
}
