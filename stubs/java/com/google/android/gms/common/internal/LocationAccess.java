// Stand-in helper for Google Play services' location parts, written for this app's build; not the real library.
package com.google.android.gms.common.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal to the stand-in (not called by the app): reads the device's location through
 * android.location.LocationManager for GoogleMap and the fused location API, and keeps the
 * LocationManager registrations made through each GoogleApiClient.
 */
public final class LocationAccess {

    private static final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>
            UPDATES = new HashMap<>();

    private LocationAccess() {
    }

    /** True when ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION is granted to this app. */
    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Throws SecurityException unless a location permission is granted. */
    public static void enforceLocationPermission(Context context) {
        if (!hasLocationPermission(context)) {
            throw new SecurityException(
                    "Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    /**
     * The newest (by Location.getTime) last known location over the LocationManager's providers
     * (gps, network, fused and any others it has), or null when none is known.
     */
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = locationManager(context);
        if (manager == null) {
            return null;
        }
        Set<String> providers = new LinkedHashSet<>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.add(LocationManager.FUSED_PROVIDER);
        providers.addAll(manager.getAllProviders());
        Location best = null;
        for (String provider : providers) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Registers the listener with the LocationManager on each of the given providers that the
     * device has, delivering on the main looper. A listener registered before through the same
     * client is replaced.
     */
    public static void requestUpdates(GoogleApiClient client, List<String> providers, long minTimeMs,
            LocationListener listener) {
        LocationManager manager = locationManager(client.getContext());
        if (manager == null) {
            return;
        }
        removeUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> available = manager.getAllProviders();
        for (String provider : providers) {
            if (!available.contains(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, minTimeMs, 0f, forwarder, Looper.getMainLooper());
            } catch (IllegalArgumentException e) {
                // Provider vanished meanwhile; the others still deliver.
            }
        }
        synchronized (UPDATES) {
            UPDATES.computeIfAbsent(client, c -> new HashMap<>()).put(listener, forwarder);
        }
    }

    /** Stops the listener's updates registered through this client, if any. */
    public static void removeUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder;
        synchronized (UPDATES) {
            Map<LocationListener, android.location.LocationListener> byListener = UPDATES.get(client);
            forwarder = byListener == null ? null : byListener.remove(listener);
        }
        unregister(client, forwarder);
    }

    /** Stops every update registered through this client (used when it disconnects). */
    public static void removeAllUpdates(GoogleApiClient client) {
        List<android.location.LocationListener> forwarders;
        synchronized (UPDATES) {
            Map<LocationListener, android.location.LocationListener> byListener = UPDATES.remove(client);
            forwarders = byListener == null ? new ArrayList<>() : new ArrayList<>(byListener.values());
        }
        for (android.location.LocationListener forwarder : forwarders) {
            unregister(client, forwarder);
        }
    }

    private static void unregister(GoogleApiClient client, android.location.LocationListener forwarder) {
        if (forwarder == null) {
            return;
        }
        LocationManager manager = locationManager(client.getContext());
        if (manager != null) {
            manager.removeUpdates(forwarder);
        }
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
