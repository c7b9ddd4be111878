// Stand-in for Google Play services' Marker (maps model), written for this app's build; not the real library.
package com.google.android.gms.maps.model;

/**
 * A marker placed on a GoogleMap. Created by GoogleMap.addMarker from the options given there;
 * the options are copied, so later changes to the MarkerOptions do not affect the marker.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Used by the stand-in GoogleMap; the app gets markers from GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", snippet=" + snippet + ", position=" + position + "}";
    }
}
