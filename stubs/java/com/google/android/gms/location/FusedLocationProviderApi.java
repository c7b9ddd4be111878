// Stand-in for Google Play services' FusedLocationProviderApi (location), written for this app's build; not the real library.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Fused location calls, reached through LocationServices.FusedLocationApi. Each call needs a
 * connected client (IllegalStateException otherwise) and ACCESS_COARSE_LOCATION or
 * ACCESS_FINE_LOCATION (SecurityException otherwise).
 */
public interface FusedLocationProviderApi {

    /** The device's last known location from LocationManager, or null when none is known. */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Forwards LocationManager updates to the listener on the main thread until the client
     * disconnects (or reconnects).
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
