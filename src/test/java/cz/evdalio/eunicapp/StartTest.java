/*
 * Drives MainActivity through AppRunner: launching, granting or denying location, setting a device
 * location, and waiting until the runner reports the main screen loaded. The assertions then check
 * the screen against the test server, whose recorded requests show which coordinates were sent.
 * The cases are the permission request followed by a grant, and a full load of cities, the info
 * row and the nearest events. Two more cases, a denied permission and a missing location, fall
 * back to coordinates 0.0 with a toast. The last case is a position outside every city's radius.
 */
package cz.evdalio.eunicapp;

import static cz.evdalio.eunicapp.AppRunner.LATITUDE;
import static cz.evdalio.eunicapp.AppRunner.LONGITUDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.widget.TextView;

import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.dao.InstituteInfoContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The start, and the main screen loading cities and the nearest events. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRunner runner;

    @After
    public void stop() {
        runner.stop();
    }

    @Test
    public void asksForLocationAndAddsMainScreenAfterGrant() throws Exception {
        runner = new AppRunner();
        MainActivity activity = runner.launch();
        // Robolectric's shadow records the request instead of showing a dialog, so the test
        // answers it itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_LOCATION, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        // No main fragment exists until the permission request is answered.
        assertNull(activity.getFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG));

        // The user grants both: the system grants them, then tells the activity.
        AppRunner.grantLocation();
        // A location is in place before the callback below, when the activity reacts to the grant.
        AppRunner.setLocation(LATITUDE, LONGITUDE);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Polls until the runner reports the screen loaded, since cities and events arrive
        // asynchronously.
        AppRunner.waitUntil(runner::loaded);
        assertEquals("Nearest", activity.getSupportActionBar().getTitle().toString());
        assertEquals(20, AppRunner.eventBlocks().size());
    }

    @Test
    public void mainScreenLoadsCitiesInfoRowAndNearestEvents() throws Exception {
        runner = new AppRunner();
        // The cities request asserted below carries these coordinates as 50.08 and 14.42.
        runner.start(LATITUDE, LONGITUDE);
        MainActivityFragment fragment = AppRunner.fragment();
        // citiesList maps a city id to an array whose first element is the city name.
        assertEquals("Prague", fragment.citiesList.get(1L)[0]);
        assertEquals("Brno", fragment.citiesList.get(2L)[0]);
        // Prague, city 1, is the nearest city to the start position.
        assertEquals(1, fragment.CITY_ID);
        assertTrue(runner.server.requests().contains("/api/v1/cities.json?latitude=50.08&longitude=14.42"));

        try (Cursor info = AppRunner.app().getContentResolver().query(InstituteInfoContentProvider.CONTENT_URI,
                new String[]{"id", "name", "city_name"}, null, null, null)) {
            assertEquals(1, info.getCount());
            info.moveToFirst();
            assertEquals("100 Cultural Institutes Cluster Prague", info.getLong(0) + " " + info.getString(1) + " " + info.getString(2));
        }

        // Nearest first: Choir Concert (in 21 days, 19:00) is 0.4 km away, then Aurora's events.
        LocalDate choir = runner.server.today().plusDays(21);
        List<String> blocks = AppRunner.eventBlocks();
        assertEquals(20, blocks.size());
        assertEquals("Choir Concert | " + choir.getDayOfMonth() + " "
                + choir.getMonth().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase(Locale.US)
                + " | 19:00", blocks.get(0));
        assertTrue(blocks.get(1).startsWith("Open Studio Day | "));
        // Map markers follow the same order as the blocks; each marker's text is its name, a
        // newline, then its address.
        List<TextView> markers = AppRunner.markerRows(AppRunner.mainMap().getView());
        assertEquals(20, markers.size());
        assertEquals("Choir Concert\nKastanova 3", markers.get(0).getText().toString());
    }

    @Test
    public void deniedLocationStillLoadsTheMainScreenForZero() throws Exception {
        runner = new AppRunner();
        MainActivity activity = runner.launch();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRunner.waitUntil(runner::loaded);
        assertEquals("Cannot get location", ShadowToast.getTextOfLatestToast());
        // Without a location the cities request falls back to 0.0 for both coordinates.
        assertTrue(runner.server.requests().contains("/api/v1/cities.json?latitude=0.0&longitude=0.0"));
    }

    @Test
    public void noLocationAsksCitiesForZeroAndSaysLocationServicesAreOff() throws Exception {
        runner = new AppRunner();
        // The permission is granted before launch but no location is set, so a location read finds
        // none.
        AppRunner.grantLocation();
        MainActivity activity = runner.launch();
        AppRunner.waitUntil(runner::loaded);
        assertEquals("Cannot get location", ShadowToast.getTextOfLatestToast());
        assertTrue(runner.server.requests().contains("/api/v1/cities.json?latitude=0.0&longitude=0.0"));
        assertTrue(AppRunner.screenTexts(activity).contains(
                "Your Location Services are off :(. You can either turn them on or manually select your city."));
    }

    @Test
    public void outsideEveryCityRadiusSaysNotInYourCityYet() throws Exception {
        runner = new AppRunner();
        // 76 km from Brno, the nearest city; its events are within the 100 km of "nearby".
        MainActivity activity = runner.start(49.4, 15.6);
        // Brno, city 2, is chosen as the nearest city even though it lies beyond its radius.
        assertEquals(2, AppRunner.fragment().CITY_ID);
        assertTrue(AppRunner.screenTexts(activity).contains("EUNIC is not in your city yet.\nThis is what\u00b4s on closest to you."));
        assertFalse(AppRunner.eventBlocks().isEmpty());
    }
}
