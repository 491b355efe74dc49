// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it). There is no Places server here:
// a client finds no place.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static volatile String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** A client; Places must be initialized first. */
    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient();
    }
}
