// Stand-in for Google Play services' LocationServices (com.google.android.gms.location), written for
// this project from its callers: the location API name and the fused location entry point.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * A bare Api here; Play services builds it with a client builder and key.
 */
public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
