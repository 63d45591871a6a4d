// Stand-in for Google Play services' fused LocationListener (com.google.android.gms.location),
// written for this project from its callers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
