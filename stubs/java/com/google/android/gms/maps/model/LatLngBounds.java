// Stand-in for Google Play services' LatLngBounds (maps model), written for this app's build; not the real library.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle given by its south-west and north-east corners. Built with
 * {@link Builder}, which grows the box to cover every included point.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Collects points; {@link #build()} returns the smallest box holding all of them. */
    public static final class Builder {

        private boolean empty = true;
        private double south;
        private double north;
        private double west;
        private double east;

        public Builder() {
        }

        /**
         * Extends the box to cover the point. A longitude outside the current range extends the
         * box on whichever side (east or west, across the 180th meridian if shorter) adds less.
         */
        public Builder include(LatLng point) {
            double lng = point.longitude;
            if (empty) {
                south = north = point.latitude;
                west = east = lng;
                empty = false;
                return this;
            }
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            if (!containsLongitude(lng)) {
                double westwards = ((west - lng) % 360.0 + 360.0) % 360.0;
                double eastwards = ((lng - east) % 360.0 + 360.0) % 360.0;
                if (westwards < eastwards) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (empty) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) {
                return west <= lng && lng <= east;
            }
            return lng >= west || lng <= east;
        }
    }
}
