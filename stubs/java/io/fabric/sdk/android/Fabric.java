// Stand-in for the Fabric SDK entry point, written for this app's build; not the real library.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Initialisation entry point. The stand-in sends nothing anywhere: {@link #with} only logs which
 * kits were passed.
 */
public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /** Logs the names of the given kits at info level; does nothing else. */
    public static void with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        if (kits != null) {
            for (Kit kit : kits) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(kit == null ? "null" : kit.getClass().getSimpleName());
            }
        }
        Log.i(TAG, "Fabric stand-in initialised with kits: [" + names + "]");
    }
}
