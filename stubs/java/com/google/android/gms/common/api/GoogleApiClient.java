// Stand-in for Google Play services' GoogleApiClient (common.api), written for this app's build; not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.LocationAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to Google Play services. The stand-in always connects: connect() posts to the main
 * looper, and the posted task marks the client connected and calls onConnected(null) on every
 * ConnectionCallbacks. disconnect() cancels a pending connect and drops location updates that
 * were requested through this client.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingConnect;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /** Starts connecting; does nothing while connected or already connecting. */
    public void connect() {
        if (connected || pendingConnect != null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (pendingConnect != this) {
                    return;
                }
                pendingConnect = null;
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        };
        pendingConnect = task;
        mainHandler.post(task);
    }

    /** Closes the connection, cancels a pending connect and removes this client's location updates. */
    public void disconnect() {
        if (pendingConnect != null) {
            mainHandler.removeCallbacks(pendingConnect);
            pendingConnect = null;
        }
        connected = false;
        LocationAccess.removeAllUpdates(this);
    }

    /** disconnect() followed by connect(), so onConnected is called again. */
    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /** Collects the context, callbacks and APIs for a GoogleApiClient. */
    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Throws IllegalArgumentException when no API was added. */
        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalArgumentException("addApi() must be called with at least one API");
            }
            return new GoogleApiClient(this);
        }
    }
}
