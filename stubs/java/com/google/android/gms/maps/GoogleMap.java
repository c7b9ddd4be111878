// Stand-in for Google Play services' GoogleMap (maps), written for this app's build; not the real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.internal.LocationAccess;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a MapFragment. No tiles are drawn: the fragment's view is a RelativeLayout
 * (the "map area") holding
 * <ul>
 * <li>one clickable TextView row per marker, text "title\nsnippet", content description the title
 * and tag the {@link Marker} itself; clicking it acts as a tap on the marker;</li>
 * <li>the info window, when open: a FrameLayout tagged {@code "info_window"} whose only child is
 * the view built for the marker; clicking either fires the OnInfoWindowClickListener;</li>
 * <li>the zoom controls (view id 1), the my-location button (view id 2) and an empty map toolbar
 * (view id 4), all direct children of the RelativeLayout.</li>
 * </ul>
 * Clicking the RelativeLayout itself is a tap on empty map: it closes the info window and fires
 * the OnMapClickListener with the camera target.
 */
public final class GoogleMap {

    /** Builds the view for a marker's info window. */
    public interface InfoWindowAdapter {
        /** The whole info window, or null to try getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of a default info window, or null for the default title/snippet text. */
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** Return true to consume the tap; false lets the info window open as usual. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    static final int ZOOM_CONTROLS_ID = 1;
    static final int MY_LOCATION_BUTTON_ID = 2;
    static final int TOOLBAR_ID = 4;
    static final String INFO_WINDOW_TAG = "info_window";

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private Context context;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;

    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    // Views; all null while the owning fragment has no view.
    private RelativeLayout root;
    private LinearLayout markerRows;
    private FrameLayout infoWindowHolder;
    private View zoomControls;
    private View myLocationButton;
    private Marker infoWindowMarker;

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Turns the my-location layer on or off. Turning it on needs ACCESS_COARSE_LOCATION or
     * ACCESS_FINE_LOCATION; without either a SecurityException is thrown and nothing changes.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !LocationAccess.hasLocationPermission(context)) {
            throw new SecurityException(
                    "my-location layer needs ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateControls();
    }

    /**
     * The device's last known location (newest of the LocationManager providers), or null when
     * none is known. Throws IllegalStateException while the my-location layer is off.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("my-location layer is not enabled");
        }
        try {
            return LocationAccess.lastKnownLocation(context);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Adds the marker and its clickable row. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (markerRows != null) {
            markerRows.addView(createRow(marker));
        }
        return marker;
    }

    /** Removes every marker (and its row) and closes the info window. */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        if (markerRows != null) {
            markerRows.removeAllViews();
        }
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = clampZoom(update.zoom);
        }
    }

    /** Moves the camera at once; there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    // ---- used by MapFragment and UiSettings ----

    boolean hasView() {
        return root != null;
    }

    View createView(Context viewContext) {
        context = viewContext;
        root = new RelativeLayout(viewContext);
        root.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE0));
        root.setContentDescription("Google Map");
        root.setOnClickListener(v -> onMapAreaClicked());

        markerRows = new LinearLayout(viewContext);
        markerRows.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rowsParams = wrapParams();
        rowsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rowsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        root.addView(markerRows, rowsParams);

        LinearLayout zoom = new LinearLayout(viewContext);
        zoom.setId(ZOOM_CONTROLS_ID);
        zoom.setSaveEnabled(false);
        zoom.setOrientation(LinearLayout.VERTICAL);
        zoom.addView(controlButton(viewContext, "+", "Zoom in", v -> changeZoom(1.0f)));
        zoom.addView(controlButton(viewContext, "\u2212", "Zoom out", v -> changeZoom(-1.0f)));
        RelativeLayout.LayoutParams zoomParams = wrapParams();
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(zoom, zoomParams);
        zoomControls = zoom;

        ImageButton myLocation = new ImageButton(viewContext);
        myLocation.setId(MY_LOCATION_BUTTON_ID);
        myLocation.setSaveEnabled(false);
        myLocation.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocation.setContentDescription("My Location");
        myLocation.setOnClickListener(v -> onMyLocationButtonClicked());
        RelativeLayout.LayoutParams myLocationParams = wrapParams();
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        myLocationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(myLocation, myLocationParams);
        myLocationButton = myLocation;

        LinearLayout toolbar = new LinearLayout(viewContext);
        toolbar.setId(TOOLBAR_ID);
        toolbar.setSaveEnabled(false);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams toolbarParams = wrapParams();
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        root.addView(toolbar, toolbarParams);

        infoWindowHolder = new FrameLayout(viewContext);
        infoWindowHolder.setTag(INFO_WINDOW_TAG);
        infoWindowHolder.setVisibility(View.GONE);
        infoWindowHolder.setOnClickListener(v -> onInfoWindowClicked());
        RelativeLayout.LayoutParams infoParams = wrapParams();
        infoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(infoWindowHolder, infoParams);

        for (Marker marker : markers) {
            markerRows.addView(createRow(marker));
        }
        infoWindowMarker = null;
        updateControls();
        return root;
    }

    void destroyView() {
        root = null;
        markerRows = null;
        infoWindowHolder = null;
        zoomControls = null;
        myLocationButton = null;
        infoWindowMarker = null;
    }

    void updateControls() {
        if (zoomControls != null) {
            zoomControls.setVisibility(uiSettings.zoomControlsEnabled ? View.VISIBLE : View.GONE);
        }
        if (myLocationButton != null) {
            boolean shown = myLocationEnabled && uiSettings.myLocationButtonEnabled;
            myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    // ---- internals ----

    private View createRow(Marker marker) {
        TextView row = new TextView(context);
        StringBuilder label = new StringBuilder();
        if (marker.getTitle() != null) {
            label.append(marker.getTitle());
        }
        if (marker.getSnippet() != null) {
            if (label.length() > 0) {
                label.append('\n');
            }
            label.append(marker.getSnippet());
        }
        if (label.length() == 0) {
            label.append(marker.getPosition().latitude).append(", ")
                    .append(marker.getPosition().longitude);
        }
        row.setText(label);
        row.setContentDescription(marker.getTitle());
        row.setTag(marker);
        row.setSaveEnabled(false);
        row.setPadding(16, 8, 16, 8);
        row.setOnClickListener(v -> onMarkerTapped(marker));
        return row;
    }

    private void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        cameraTarget = marker.getPosition();
        showInfoWindow(marker);
    }

    private void showInfoWindow(Marker marker) {
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null) {
            if (marker.getTitle() == null) {
                hideInfoWindow();
                return;
            }
            TextView text = new TextView(context);
            text.setText(marker.getSnippet() == null
                    ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            text.setBackgroundColor(Color.WHITE);
            text.setPadding(16, 16, 16, 16);
            content = text;
        }
        if (infoWindowHolder == null) {
            return;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        infoWindowHolder.removeAllViews();
        infoWindowHolder.addView(content);
        content.setOnClickListener(v -> onInfoWindowClicked());
        infoWindowHolder.setVisibility(View.VISIBLE);
        infoWindowMarker = marker;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        if (infoWindowHolder != null) {
            infoWindowHolder.removeAllViews();
            infoWindowHolder.setVisibility(View.GONE);
        }
    }

    private void onInfoWindowClicked() {
        Marker marker = infoWindowMarker;
        if (marker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void onMapAreaClicked() {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(cameraTarget);
        }
    }

    private void onMyLocationButtonClicked() {
        if (!myLocationEnabled) {
            return;
        }
        Location location = getMyLocation();
        if (location != null) {
            cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    private void changeZoom(float delta) {
        zoom = clampZoom(zoom + delta);
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private static RelativeLayout.LayoutParams wrapParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static Button controlButton(Context context, String label, String description,
            View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(label);
        button.setContentDescription(description);
        button.setSaveEnabled(false);
        button.setOnClickListener(listener);
        return button;
    }
}
