// Stand-in for Google Play services' LocationServices (location), written for this app's build; not the real library.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.LocationAccess;

import java.util.Arrays;
import java.util.List;

/** Entry point of the location APIs. */
public final class LocationServices {

    /** Pass to GoogleApiClient.Builder.addApi. */
    public static final Api API = new Api("LocationServices.API");

    /** Fused location provider, backed by the device's LocationManager. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocation();

    private LocationServices() {
    }

    private static final class FusedLocation implements FusedLocationProviderApi {

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            check(client);
            return LocationAccess.lastKnownLocation(client.getContext());
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            check(client);
            // Only high accuracy adds gps; every other priority listens to the network provider
            // alone, unlike Play services, whose fused provider chooses its own sources.
            List<String> providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    : Arrays.asList(LocationManager.NETWORK_PROVIDER);
            long minTime = request.fastestIntervalMs >= 0 ? request.fastestIntervalMs : request.intervalMs;
            LocationAccess.requestUpdates(client, providers, minTime, listener);
        }

        private static void check(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationAccess.enforceLocationPermission(client.getContext());
        }
    }
}
