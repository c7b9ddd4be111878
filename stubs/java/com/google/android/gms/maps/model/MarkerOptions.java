// Stand-in for Google Play services' MarkerOptions (maps model), written for this app's build; not the real library.
package com.google.android.gms.maps.model;

/** Describes a marker to add with GoogleMap.addMarker. Each setter returns this for chaining. */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    boolean draggable;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
