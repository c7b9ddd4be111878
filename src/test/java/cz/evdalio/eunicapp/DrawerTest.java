/*
 * Drives the main screen's navigation drawer through AppRunner against the local API server. Rows
 * are picked by position: 0 starts My Events, 1 loads the nearby events, 2 is the city row with
 * its chooser dialog, and 3 is the first institute. Each step waits for the request to reach the
 * server and then for the list's event titles. Expected titles are computed from the server's own
 * event JSON, so they follow whatever data it serves.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The drawer's rows, the city chooser of the city row, and back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Each test sets this so that tearDown can stop the activity and the server.
     */
    private AppRunner runner;

    @After
    public void tearDown() {
        runner.stop();
    }

    static View row(Activity activity, int position) {
        // getChildAt counts the children on screen, so a position matches an adapter position only
        // while the drawer is not scrolled.
        return ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getChildAt(position);
    }

    /**
     * Runs the list's item click handling for this row as a tap on it would.
     */
    static void clickRow(Activity activity, int position) {
        ((ExpandableListView) activity.findViewById(R.id.left_drawer)).performItemClick(row(activity, position), position, 0);
    }

    /** The city row's settings button, then the city's entry in the chooser. */
    static void chooseCity(Activity activity, String city) {
        // The city row's settings button opens the chooser as an alert dialog, and the latest
        // dialog's list is then searched.
        row(activity, 2).findViewById(R.id.drawer_settings_button).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).equals(city)) {
                // Every entry whose text equals the city is clicked, with no view passed.
                items.performItemClick(null, i, 0);
            }
        }
    }

    static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** The sorted names of the stand-in's events whose institute has this value under key. */
    static List<String> names(AppRunner runner, String key, long value) throws Exception {
        // The filter reads the nested institute, e.g. key "id" 1 for one institute's events or
        // "city_id" 2 for one city's events.
        List<String> names = new ArrayList<>();
        JSONArray events = runner.server.events();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getJSONObject("institute").getLong(key) == value) {
                names.add(events.getJSONObject(i).getString("name"));
            }
        }
        // Sorted so that the result compares equal to titles() whatever order the list shows.
        Collections.sort(names);
        return names;
    }

    /** The sorted titles of the list tab's event blocks. */
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Blocks read "title | day month | time", and the part before the first " | " is the
        // title.
        AppRunner.eventBlocks().forEach(block -> titles.add(block.split(" \\| ")[0]));
        Collections.sort(titles);
        return titles;
    }

    static void awaitTitles(List<String> expected) {
        AppRunner.waitUntil(() -> titles().equals(expected));
    }

    static void awaitPage(AppRunner runner, String title, String request) throws Exception {
        // The request must reach the server within 5 s before the screen is awaited.
        assertNotNull(runner.server.awaitRequest(request, 5000));
        // The screen must be loaded, carry the expected action bar title and hold exactly 20
        // blocks.
        AppRunner.waitUntil(() -> runner.loaded() && title(runner.controller.get()).equals(title) && titles().size() == 20);
    }

    private static int color(View view) {
        // Throws ClassCastException if the background is not a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void drawerRowsSwitchTheEvents() throws Exception {
        runner = new AppRunner();
        MainActivity activity = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        // The city row shows the city name followed by a no-break space, and the button text.
        assertEquals("[Prague\u00a0, Change]", AppRunner.texts(row(activity, 2)).toString());
        assertEquals("[ACI, Aurora Cultural Institute]", AppRunner.texts(row(activity, 3)).toString());
        int aci = Color.parseColor("#C62828");
        assertEquals(aci, ((TextView) row(activity, 3).findViewById(R.id.drawer_item_text_view)).getCurrentTextColor());

        // Institute row 3 loads page 1 of institute 1's events and colours the tab host in the
        // institute's colour.
        clickRow(activity, 3);
        assertNotNull(runner.server.awaitRequest("institutes/1/events.json?page=1", 5000));
        awaitTitles(names(runner, "id", 1));
        assertEquals("ACI", title(activity));
        assertEquals(aci, color(AppRunner.fragment().getRootView().findViewById(android.R.id.tabhost)));
        // the chosen institute's row is the highlighted one
        assertEquals(0xFFF7F7F7, color(row(activity, 3).findViewById(R.id.drawer_item_linear_layout)));
        assertEquals(Color.WHITE, color(row(activity, 4).findViewById(R.id.drawer_item_linear_layout)));

        // A tap on the city row's text, not on its settings button, goes back to the city's
        // events.
        row(activity, 2).findViewById(R.id.drawer_item_text_view).performClick();
        awaitPage(runner, "Prague", "cities/1/events.json?page=1");
        // Clearing the log means the nearby request awaited next must be a new one.
        runner.server.clearRequests();
        clickRow(activity, 1);
        // The nearby URL carries the device location that AppRunner set.
        awaitPage(runner, "Nearest", "events/nearby.json?latitude=50.08&longitude=14.42&page=1");

        clickRow(activity, 0);
        assertEquals(MyEventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cityChooserLoadsTheChosenCity() throws Exception {
        runner = new AppRunner();
        MainActivity activity = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        chooseCity(activity, "Brno");
        // Brno is city 2, so the list must show exactly the events of city 2's institutes.
        awaitTitles(names(runner, "city_id", 2));
        assertEquals("Brno", title(activity));
        assertEquals("[Brno\u00a0, Change]", AppRunner.texts(row(activity, 2)).toString());

        // "Nearest" is the nearest city's events, not the nearby ones
        chooseCity(activity, "Nearest");
        // The device is in city 1, so "Nearest" loads city 1's first page and the title returns to
        // Prague.
        awaitPage(runner, "Prague", "cities/1/events.json?page=1");
        assertEquals("[Prague\u00a0, Change]", AppRunner.texts(row(activity, 2)).toString());
    }

    @Test
    public void backLeavesTheInstituteThenCloses() throws Exception {
        runner = new AppRunner();
        MainActivity activity = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        clickRow(activity, 3);
        awaitTitles(names(runner, "id", 1));
        // scrolled to the end of the institute's events, which asks for their (empty) page 2
        AppRunner.fragment().getRootView().findViewById(R.id.scrollView1).scrollTo(0, 100000);
        // Page 2 is requested only after the scroll reaches the end.
        assertNotNull(runner.server.awaitRequest("institutes/1/events.json?page=2", 5000));
        // Lets the page-2 answer land before going back, so it cannot arrive after the city page.
        AppRunner.settle();

        // The first back leaves the institute for the city's events without finishing the
        // activity, and the second back finishes it.
        activity.onBackPressed();
        awaitPage(runner, "Prague", "cities/1/events.json?page=1");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
