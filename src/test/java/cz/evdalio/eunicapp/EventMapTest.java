/*
 * Opens the event map from the summary of "Poetry Reading" and checks its marker, info window and
 * route action. setUp launches the main screen and that summary. openMap starts the intent the
 * summary last started, so each test clicks the summary's map first. route() taps the route menu
 * item and returns the action and data of the intent it started, or null if it started none.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The event map from the summary's preview, its marker, info window and route. */
@RunWith(RobolectricTestRunner.class)
public class EventMapTest {

    /**
     * The destination is fixed to the event's coordinates, and %s takes the start as
     * "latitude,longitude".
     */
    private static final String ROUTE = "http://maps.google.com/maps?saddr=%s&daddr=50.081,14.428";

    private AppRunner runner;
    private EventSummaryActivity summary;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        MainActivity main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        summary = EventSummaryTest.open(EventSummaryActivity.class, EventSummaryTest.clickBlock(main, "Poetry Reading"));
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private EventMapActivity openMap() {
        return EventSummaryTest.open(EventMapActivity.class, shadowOf(summary).getNextStartedActivity());
    }

    private static String route(EventMapActivity map) {
        // Cleared first, so null means this tap started nothing rather than that an older intent
        // was returned.
        shadowOf(map).clearNextStartedActivities();
        shadowOf(map).clickMenuItem(R.id.action_go_to_map);
        Intent intent = shadowOf(map).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void previewMarkerOpensMapWithInfoWindowAndRoute() {
        // The preview's marker is clicked, and that starts the map activity opened next.
        AppRunner.markerRows(EventSummaryTest.map(summary)).get(0).performClick();
        EventMapActivity map = openMap();
        View mapView = EventSummaryTest.map(map);
        // Tapping the map's marker shows an info window tagged "info_window" with the institute,
        // event name and street.
        AppRunner.markerRows(mapView).get(0).performClick();
        View info = mapView.findViewWithTag("info_window");
        assertEquals("[ACI, Poetry Reading, Lipova 12]", AppRunner.texts(info).toString());
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) info.findViewById(R.id.info_window_picto).getBackground()).getColor());

        // The location is changed after the map opened, so the route must read the device's
        // location at tap time.
        AppRunner.setLocation(50.1, 14.5);
        assertEquals(Intent.ACTION_VIEW + " " + String.format(ROUTE, "50.1,14.5"), route(map));
    }

    @Test
    public void routeFromMainScreenLocationElseUnknownToast() {
        EventSummaryTest.map(summary).performClick();
        EventMapActivity map = openMap();
        // With no device location, the route starts from the location the main screen holds.
        shadowOf(map.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals(Intent.ACTION_VIEW + " " + String.format(ROUTE, "50.08,14.42"), route(map));

        // (0, 0) is what the main screen holds while it knows no location.
        AppRunner.fragment().LOCATION = new LatLng(0, 0);
        // With neither location known, no intent starts and a toast explains why.
        assertNull(route(map));
        assertEquals("Sorry, your location is unknown", ShadowToast.getTextOfLatestToast());
    }
}
