/*
 * These tests run the app with no active network, so its cities and events must come from
 * favourites stored in the event and institute content providers. setUp removes the network before
 * any test starts the app. The main test fills the providers from the server's event list, starts
 * at a position whose nearest city is Brno, and checks the offline messages. It then opens a city
 * and an institute from the drawer and scrolls for a second page. The test expects the event
 * titles to match the stored rows, and it checks that the server receives no requests.
 */
package cz.evdalio.eunicapp;

import static cz.evdalio.eunicapp.DrawerTest.awaitTitles;
import static cz.evdalio.eunicapp.DrawerTest.chooseCity;
import static cz.evdalio.eunicapp.DrawerTest.clickRow;
import static cz.evdalio.eunicapp.DrawerTest.names;
import static cz.evdalio.eunicapp.DrawerTest.row;
import static cz.evdalio.eunicapp.DrawerTest.title;
import static cz.evdalio.eunicapp.DrawerTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.ConnectivityManager;

import cz.evdalio.eunicapp.converters.JsonToContentValuesConverter;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** With no active network, cities and events come from the stored favourites. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Has to happen before runner.start, because start is where the app first checks
        // connectivity.
        shadowOf(AppRunner.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private List<String> screen() {
        // Collects every text on the running main activity, so the checks below can look for
        // messages anywhere on screen.
        return AppRunner.screenTexts(runner.controller.get());
    }

    @Test
    public void storedFavouritesServeCitiesAndEvents() throws Exception {
        // Every event of the stand-in stored as a favourite with its institute, Prague's first: a
        // nearest-city query without grouping or without its order would give Prague, not Brno.
        ContentResolver resolver = AppRunner.app().getContentResolver();
        JSONArray events = runner.server.events();
        for (int i = 0; i < events.length(); i++) {
            // The converters take JSON arrays, so each event is wrapped in a one-element array,
            // and [0] takes its single row of values.
            JSONArray event = new JSONArray().put(events.getJSONObject(i));
            resolver.insert(EventContentProvider.CONTENT_URI, JsonToContentValuesConverter.eventJsonArrayToContentValues(event)[0]);
            ContentValues institute = JsonToContentValuesConverter.instituteJsonArrayToContentValues(
                    new JSONArray().put(event.getJSONObject(0).getJSONObject("institute")))[0];
            // The institute is inserted once for each of its events, with a city name set from its
            // city id: 1 becomes Prague, any other becomes Brno.
            institute.put("city_name", institute.getAsLong("city_id") == 1 ? "Prague" : "Brno");
            resolver.insert(InstituteContentProvider.CONTENT_URI, institute);
        }

        MainActivity activity = runner.start(49.195, 16.61);
        // nearest city by its institutes' averaged coordinates, in radius: the offline snackbar stays
        assertEquals("[Brno\u00a0, Change]", AppRunner.texts(row(activity, 2)).toString());
        assertTrue(screen().contains("No internet connection.\nData may not be actual."));
        // nearby gives none offline
        assertTrue(screen().contains(activity.getString(R.string.all_events_connect_to_internet)));
        assertTrue(screen().contains(activity.getString(R.string.all_events_no_connection)));

        // Clicking the row's text, and not the Change action, opens the city's events directly.
        row(activity, 2).findViewById(R.id.drawer_item_text_view).performClick();
        awaitTitles(names(runner, "city_id", 2));
        assertEquals("Brno", title(activity));
        assertEquals("[NLH, Nordlys House]", AppRunner.texts(row(activity, 3)).toString());
        clickRow(activity, 3);
        // Drawer row 3 is now Brno's only stored institute, and clicking it shows the events of
        // institute 4.
        awaitTitles(names(runner, "id", 4));

        // all of a city's stored events come as page 1; page 2 gives none, so nothing is appended
        chooseCity(activity, "Prague");
        awaitTitles(names(runner, "city_id", 1));
        AppRunner.fragment().getRootView().findViewById(R.id.scrollView1).scrollTo(0, 100000);
        // Scrolling far past the end makes the fragment ask for page 2. Waiting for PAGE to reach
        // 2, then settling, lets that load finish before the titles are compared.
        AppRunner.waitUntil(() -> AppRunner.fragment().PAGE == 2);
        AppRunner.settle();
        assertEquals(names(runner, "city_id", 1), titles());
        // The empty request log shows that neither the city changes nor the page-2 load reached
        // the server.
        assertEquals("[]", runner.server.requests().toString());
    }

    @Test
    public void nothingStoredStillShowsTheMainScreen() {
        // Nothing is stored and there is no network, yet start must still reach the main screen
        // and show the connect-to-internet text.
        runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        assertTrue(screen().contains(AppRunner.app().getString(R.string.all_events_connect_to_internet)));
    }
}
