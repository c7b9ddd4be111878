// Stand-in for Google Play services' LocationListener (location), written for this app's build; not the real library.
package com.google.android.gms.location;

import android.location.Location;

/** Receives fixes requested with FusedLocationProviderApi.requestLocationUpdates, on the main thread. */
public interface LocationListener {

    void onLocationChanged(Location location);
}
