// Stand-in for Google Play services' ConnectionResult (common), written for this app's build; not the real library.
package com.google.android.gms.common;

/** The outcome of connecting to Google Play services, identified by an error code. */
public final class ConnectionResult {

    /** Connected, no error. */
    public static final int SUCCESS = 0;
    /** Google Play services is missing on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String name;
        switch (errorCode) {
            case SUCCESS:
                name = "SUCCESS";
                break;
            case SERVICE_MISSING:
                name = "SERVICE_MISSING";
                break;
            default:
                name = "UNKNOWN_ERROR_CODE(" + errorCode + ")";
                break;
        }
        return "ConnectionResult{statusCode=" + name + "}";
    }
}
