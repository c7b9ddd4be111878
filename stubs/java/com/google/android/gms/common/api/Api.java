// Stand-in for Google Play services' Api (common.api), written for this app's build; not the real library.
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with, e.g. LocationServices.API. */
public final class Api {

    private final String name;

    /** Used by the stand-in's API entry points (LocationServices.API). */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
