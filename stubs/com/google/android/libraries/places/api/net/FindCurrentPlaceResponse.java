// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.List;

public final class FindCurrentPlaceResponse {

    private final List<PlaceLikelihood> placeLikelihoods;

    FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
