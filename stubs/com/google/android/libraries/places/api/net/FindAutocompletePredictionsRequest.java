// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {

    private final String query;
    private final RectangularBounds locationBias;
    private final TypeFilter typeFilter;
    private final AutocompleteSessionToken sessionToken;

    /**
     * The Places SDK request offers getters such as getQuery and getSessionToken; this stub has
     * none, so the values set here are stored but never read back.
     */
    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        locationBias = builder.locationBias;
        typeFilter = builder.typeFilter;
        sessionToken = builder.sessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private RectangularBounds locationBias;
        private TypeFilter typeFilter;
        private AutocompleteSessionToken sessionToken;

        public Builder setLocationBias(RectangularBounds bounds) {
            locationBias = bounds;
            return this;
        }

        public Builder setTypeFilter(TypeFilter filter) {
            typeFilter = filter;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken token) {
            sessionToken = token;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
