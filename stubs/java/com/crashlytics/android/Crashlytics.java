// Stand-in for the Crashlytics crash-reporting kit, written for this app's build; not the real library.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash-reporting kit. The stand-in reports nothing remotely; logged exceptions go to logcat.
 */
public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /** Writes the throwable, with its stack trace, to the log at error level under tag "Crashlytics". */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception logged", throwable);
    }
}
