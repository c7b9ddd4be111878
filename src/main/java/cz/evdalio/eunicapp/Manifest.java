/*
 * Holds the app's custom map-receive permission name as a constant.
 */
package cz.evdalio.eunicapp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "cz.evdalio.eunicapp.permission.MAPS_RECEIVE";
    }
}
