// Stand-in for the Google Places SDK (com.google.android.libraries.places), not served by any
// registry at the API the callers use (the served 6.x lacks it): the kind of place a query looks
// for.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ESTABLISHMENT
}
