// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {

    private final String placeId;
    private final List<Place.Field> placeFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId, placeFields);
    }

    String getPlaceId() {
        return placeId;
    }

    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> placeFields;

        Builder(String placeId, List<Place.Field> placeFields) {
            this.placeId = placeId;
            this.placeFields = placeFields;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(placeId, placeFields);
        }
    }
}
