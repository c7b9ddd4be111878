// Stand-in for Google Play services' MapsInitializer (maps), written for this app's build; not the real library.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Prepares the maps API before factory classes are used. The stand-in needs no preparation. */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Always succeeds and returns ConnectionResult.SUCCESS (0). */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
