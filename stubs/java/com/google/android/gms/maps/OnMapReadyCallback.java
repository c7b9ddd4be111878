// Stand-in for Google Play services' OnMapReadyCallback (maps), written for this app's build; not the real library.
package com.google.android.gms.maps;

/** Receives the map from MapFragment.getMapAsync, on the main thread. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
