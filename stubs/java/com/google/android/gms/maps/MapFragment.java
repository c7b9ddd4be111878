// Stand-in for Google Play services' MapFragment (maps), written for this app's build; not the real library.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A framework Fragment showing a GoogleMap. Usable from a layout as
 * {@code <fragment class="com.google.android.gms.maps.MapFragment" .../>}. Its view is the map's
 * RelativeLayout described in {@link GoogleMap}. The fragment keeps one GoogleMap for its whole
 * life; getMap and getMapAsync hand out that same instance.
 */
@SuppressWarnings("deprecation")
public class MapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Callbacks waiting for the fragment's view; touched on the main thread only. */
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        View view = map.createView(inflater.getContext());
        if (!waiting.isEmpty()) {
            List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
            waiting.clear();
            for (OnMapReadyCallback callback : ready) {
                mainHandler.post(() -> deliver(callback));
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) {
            map.destroyView();
        }
    }

    /** The map, or null while the fragment has no view yet (before onCreateView). */
    public GoogleMap getMap() {
        return map != null && map.hasView() ? map : null;
    }

    /**
     * Calls back onMapReady on the main thread with the map: posted to the main looper, and once
     * the fragment has its view if it does not have one yet.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        mainHandler.post(() -> deliver(callback));
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap ready = getMap();
        if (ready != null) {
            callback.onMapReady(ready);
        } else {
            waiting.add(callback);
        }
    }
}
