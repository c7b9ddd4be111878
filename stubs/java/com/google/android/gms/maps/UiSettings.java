// Stand-in for Google Play services' UiSettings (maps), written for this app's build; not the real library.
package com.google.android.gms.maps;

/**
 * Switches for the map's on-screen controls and gestures. The zoom controls (view id 1) and the
 * my-location button (view id 2) in the map's view are shown or hidden to match.
 */
public final class UiSettings {

    private final GoogleMap map;
    boolean zoomControlsEnabled = true;
    boolean myLocationButtonEnabled = true;
    boolean gesturesEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.updateControls();
    }

    /** The button shows only while the my-location layer is also enabled. */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateControls();
    }

    /** Recorded only; taps on the map, markers and controls still work, as on a phone. */
    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
