// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it): a place that a query could mean.
package com.google.android.libraries.places.api.model;

public final class AutocompletePrediction {

    private final String placeId;
    private final String primaryText;
    private final String secondaryText;

    AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The secondary text (such as the address). */
    public CharSequence a() {
        return secondaryText;
    }

    /** The primary text (the place's name). */
    public CharSequence b() {
        return primaryText;
    }
}
