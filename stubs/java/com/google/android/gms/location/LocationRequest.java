// Stand-in for Google Play services' LocationRequest (location), written for this app's build; not the real library.
package com.google.android.gms.location;

/** How often and how precisely location updates are wanted. Setters return this for chaining. */
public final class LocationRequest {

    /** Most precise fixes: the stand-in listens to both the gps and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long intervalMs = 3_600_000L;
    long fastestIntervalMs = -1L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMs = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMs = millis;
        return this;
    }
}
