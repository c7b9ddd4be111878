/*
 * These tests drive the info screen the way a user reaches it: each one starts the main screen
 * through AppRunner, picks the About menu item, and builds InfoActivity from the intent the main
 * activity started. openAbout also checks the boolean extra that tells the screen whether to show
 * the app's own row or the selected institute. From the info screen, a click on the address yields
 * the map's intent. route() presses the map's go-to-map item and reads the navigation URL that was
 * started, or null when nothing was started.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The info screen from the About item, and the institute map its address opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private AppRunner runner;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The app is only built here. Each test calls start itself, so a test can change device
        // state first, as aboutWithNothingStoredCloses removes the network before starting.
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** About with no institute selected: the app's own info row that getCities stored. */
    @Test
    public void aboutShowsTheAppInfo() {
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        InfoActivity info = openAbout(true);
        TextView picto = (TextView) info.findViewById(R.id.info_screen_institute_picto);
        assertEquals("CIC", picto.getText().toString());
        assertEquals(Color.parseColor("#37474F"), ((ColorDrawable) picto.getBackground()).getColor());
        assertEquals("Cultural Institutes Cluster", AppRunner.text(info.getWindow().getDecorView(), R.id.info_screen_institute_name));
        assertTrue(AppRunner.text(info.getWindow().getDecorView(), R.id.info_screen_institute_description).startsWith("A made-up network"));
        assertEquals("Ulmova 1\n110 00 Prague", AppRunner.text(info.getWindow().getDecorView(), R.id.info_screen_institute_address));
    }

    /** About with an institute selected in the drawer; its address opens its map: marker, info window, route. */
    @Test
    public void instituteInfoOpensItsMap() {
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        // Lets the drawer selection finish before About is opened. Otherwise openAbout could still
        // see no institute and send the app's row.
        AppRunner.settle();
        InfoActivity info = openAbout(false);
        assertEquals("ACI", AppRunner.text(info.getWindow().getDecorView(), R.id.info_screen_institute_picto));
        assertEquals("Lipova 12\n110 00 Prague", AppRunner.text(info.getWindow().getDecorView(), R.id.info_screen_institute_address));

        info.findViewById(R.id.info_screen_institute_address).performClick();
        // getNextStartedActivity hands back the intent the address click recorded. setup() then
        // runs the map through create, start and resume before its views are read.
        InstituteMapActivity map = Robolectric.buildActivity(InstituteMapActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        AppRunner.settle();
        assertEquals("Aurora Cultural Institute", map.getTitle().toString());
        View mapView = map.findViewById(R.id.map);
        TextView marker = AppRunner.markerRows(mapView).get(0);
        assertEquals("Aurora Cultural Institute\nLipova 12", marker.getText().toString());
        marker.performClick();
        View infoWindow = mapView.findViewWithTag("info_window");
        assertTrue(AppRunner.texts(infoWindow).contains("ACI"));

        // The route starts at the map's own fix, else at the main screen's location, else a toast.
        AppRunner.setLocation(50.1, 14.5);
        // With a fix of 50.1,14.5 set, saddr takes that fix and daddr takes the institute's
        // coordinates: saddr=50.1,14.5&daddr=50.081,14.428.
        assertEquals("http://maps.google.com/maps?saddr=50.1,14.5&daddr=50.081,14.428", route(map));
        // Clearing the GPS fix forces the second source. saddr changes to 50.08,14.42 while daddr
        // stays the same.
        shadowOf(AppRunner.app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("http://maps.google.com/maps?saddr=50.08,14.42&daddr=50.081,14.428", route(map));
        // With the main fragment's LOCATION cleared too, no source is left. No activity starts, so
        // route returns null and only the toast remains.
        AppRunner.fragment().LOCATION = null;
        assertEquals(null, route(map));
        assertEquals("Sorry, your location is unknown", ShadowToast.getTextOfLatestToast());

        infoWindow.performClick();
        // Clicking the info window ends the map activity instead of starting another one.
        assertTrue(map.isFinishing());

        // Without location permission the map has no location layer: the route asks for it.
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The map is rebuilt from the same intent so that onCreate runs again after the
        // permissions are denied.
        map = Robolectric.buildActivity(InstituteMapActivity.class, map.getIntent()).setup().get();
        assertEquals(null, route(map));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must enable location service"));
    }

    /** An institute colour that does not parse: its screens up to the map's info window use the fallback. */
    @Test
    public void unreadableInstituteColourFallsBackOnTheWayToItsMap() {
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        // The in-memory institute gets a colour string with no leading '#', and the drawer,
        // summary, info and map screens then all read that same object.
        AppRunner.fragment().institutes.stream().filter(i -> i.getInitials().equals("ACI")).findFirst().get().setColorOne("C62828");
        ((ExpandableListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
        AppRunner.settle();
        // Confirms the selection kept the changed colour, so every colour asserted below comes
        // from the fallback path and not from a fresh copy.
        assertEquals("C62828", AppRunner.fragment().SELECTED_INSTITUTE.getColorOne());
        View summary = EventSummaryTest.open(EventSummaryActivity.class, EventSummaryTest.clickBlock(main, "Poetry Reading")).findViewById(R.id.container);
        // #133d8d is the colour each screen is expected to use when the institute's own colour
        // cannot be parsed.
        assertEquals(Color.parseColor("#133d8d"), ((ColorDrawable) summary.findViewById(R.id.event_summary_goto_institution_button).getBackground()).getColor());

        InfoActivity info = openAbout(false);
        assertEquals(Color.parseColor("#133d8d"), ((ColorDrawable) info.findViewById(R.id.info_screen_institute_picto).getBackground()).getColor());
        info.findViewById(R.id.info_screen_institute_address).performClick();
        InstituteMapActivity map = Robolectric.buildActivity(InstituteMapActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        AppRunner.settle();
        View mapView = map.findViewById(R.id.map);
        AppRunner.markerRows(mapView).get(0).performClick();
        View picto = mapView.findViewWithTag("info_window").findViewById(R.id.info_window_picto);
        assertEquals(Color.parseColor("#133d8d"), ((ColorDrawable) picto.getBackground()).getColor());
    }

    /** About on a first start without network: no info row is stored, so the screen closes. */
    @Test
    public void aboutWithNothingStoredCloses() {
        // The network is removed before start, so getCities cannot fetch anything and no info row
        // ever reaches storage.
        shadowOf(AppRunner.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        assertTrue(openAbout(true).isFinishing());
    }

    private InfoActivity openAbout(boolean eunic) {
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The default is the opposite of the expected value, so a missing extra fails the check.
        // For example, with eunic true and no extra, the call returns false.
        assertEquals(eunic, intent.getBooleanExtra(MainActivity.INFO_IS_EUNIC_EXTRA, !eunic));
        return Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
    }

    private static String route(InstituteMapActivity map) {
        shadowOf(map).clickMenuItem(R.id.action_go_to_map);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // A null intent means the menu item started nothing, which in these tests goes with a
        // toast.
        return intent == null ? null : intent.getDataString();
    }
}
