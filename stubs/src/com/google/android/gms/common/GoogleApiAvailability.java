// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), written
// for this project from its callers. The location stand-in runs on the framework LocationManager,
// so the service counts as available when the device has one.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** ConnectionResult.SUCCESS when the framework location service exists, else SERVICE_MISSING. */
    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
