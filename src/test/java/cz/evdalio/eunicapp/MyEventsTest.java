/*
 * These tests exercise the My events screen using favourites created through the real UI. star
 * opens each event's summary from its block on the main screen, taps the favourites action, and
 * tears the summary down before the next one. openMyEvents clicks drawer row 0, builds
 * MyEventsActivity from the captured intent, and waits until the list has an adapter or is hidden.
 * titles reads only the rows the ListView has laid out. The tests then check ordering and live
 * updates, the empty placeholder, deletion with its alarms and institutes, sharing, and the
 * drawer's routes back to the main screen.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dto.EventDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My events, opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class MyEventsTest {

    private AppRunner runner;
    private MainActivity main;
    private MyEventsActivity my;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        // Every test starts on the main screen at the fixed coordinates, because both star and
        // openMyEvents act through it.
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Stars events as a user does: the block on the main screen, then the summary's star. */
    private void star(String... titles) {
        for (String title : titles) {
            ActivityController<EventSummaryActivity> summary = Robolectric.buildActivity(EventSummaryActivity.class,
                    EventSummaryTest.clickBlock(main, title)).setup();
            tap(summary.get(), R.id.action_add_to_favorites);
            // Running the summary through pause, stop and destroy ends it before the next block is
            // clicked, so only one summary is alive at a time.
            summary.pause().stop().destroy();
        }
    }

    /** Taps the first view with the id once it shows. */
    private static void tap(Activity activity, int id) {
        View decor = activity.getWindow().getDecorView();
        AppRunner.waitUntil(() -> !AppRunner.viewsWithId(decor, id).isEmpty());
        // The list of views is fetched again after the wait, because the target can appear later,
        // for example in the action bar, and was absent at the first look.
        AppRunner.viewsWithId(decor, id).get(0).performClick();
    }

    /** Opens My events from the main screen's drawer; waits for its list or placeholder. */
    private ListView openMyEvents() {
        DrawerTest.clickRow(main, 0);
        my = Robolectric.buildActivity(MyEventsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) my.findViewById(R.id.my_events_list_view);
        // Loading ends either in an adapter on the list or in a hidden list with a placeholder.
        // Waiting for one of the two keeps tests from reading a list that is still empty.
        AppRunner.waitUntil(() -> list.getAdapter() != null || list.getVisibility() == View.GONE);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only children the ListView has created are found, so the result covers the visible rows,
        // in screen order.
        for (View v : AppRunner.viewsWithId(list, R.id.my_events_item_title)) {
            titles.add(((TextView) v).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsFavouritesInLoaderOrderAndOpensTheSummary() {
        star("Poetry Reading", "Mosaic Exhibition", "Jazz Quartet Concert");
        ListView list = openMyEvents();

        // Same-day events by their start, a multi-day one by its end.
        assertEquals(Arrays.asList("Poetry Reading", "Jazz Quartet Concert", "Mosaic Exhibition"), titles(list));
        View poetry = list.getChildAt(0), mosaic = list.getChildAt(2);
        assertEquals(0xFFFFCDD2, ((ColorDrawable) poetry.findViewById(R.id.my_events_item_thumbnail).getBackground()).getColor());
        // A same-day event shows a single time such as 18:00. A multi-day one instead shows a
        // start line that begins with "From: ".
        assertEquals("18:00", AppRunner.text(poetry, R.id.my_events_item_time));
        assertTrue(AppRunner.text(mosaic, R.id.my_events_item_start_time).startsWith("From: "));

        // Passing the child view, its position and its item id together matches what a real tap
        // delivers to the list's click listener.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent summary = shadowOf(my).getNextStartedActivity();
        // The summary intent carries the whole EventDTO under "event_id", plus the institute's
        // initials, colour and title as separate string extras.
        assertEquals("Jazz Quartet Concert", ((EventDTO) summary.getSerializableExtra("event_id")).getName());
        assertEquals("LHI #1565C0 Lindenhof Institute", summary.getStringExtra("initials") + " "
                + summary.getStringExtra("color") + " " + summary.getStringExtra("title"));

        // A favourite updated while the list shows (as the sync does) shows updated.
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Poetry Evening");
        // The row is renamed through the content resolver and not through the screen. The wait
        // below passes only if the list reloads when the provider reports the change.
        my.getContentResolver().update(EventContentProvider.CONTENT_URI, renamed, "name = ?", new String[]{"Poetry Reading"});
        AppRunner.waitUntil(() -> titles(list).contains("Poetry Evening"));
    }

    @Test
    public void withNothingStoredThePlaceholderOpensTheMainScreen() {
        openMyEvents();
        tap(my, R.id.no_events_placeholder_button);
        assertEquals(MainActivity.class.getName(), shadowOf(my).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheSelectionItsAlarmsAndUnneededInstitutes() {
        star("Poetry Reading", "Photography Workshop", "Jazz Quartet Concert");
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        // Three events were starred, and three alarms are scheduled.
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        ListView list = openMyEvents();

        list.setItemChecked(0, true); // as a long press does
        list.setItemChecked(1, true);
        tap(my, R.id.action_delete);
        // The wait targets the final titles because the list refreshes asynchronously after the
        // delete action.
        AppRunner.waitUntil(() -> titles(list).equals(Arrays.asList("Photography Workshop")));

        // Deleting two of the three selected favourites leaves a single alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(8, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getRequestCode());
        // Poetry's institute 1 stays, as Photography needs it.
        try (Cursor c = my.getContentResolver().query(InstituteContentProvider.CONTENT_URI, new String[]{"id"}, null, null, null)) {
            // The one remaining institute row shows that the institute the deleted Jazz Quartet
            // Concert needed, and no remaining favourite uses, was removed.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getLong(0));
        }
    }

    @Test
    public void shareSendsTheSelectionAsText() throws Exception {
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chat);
        // An activity registered for ACTION_SEND with text/plain gives the share item a target,
        // which the default activity button then launches directly.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chat, filter);
        star("Poetry Reading", "Mosaic Exhibition");
        ListView list = openMyEvents();

        list.setItemChecked(0, true);
        tap(my, R.id.default_activity_button); // the app shown by the share item
        Intent sent = shadowOf(my).getNextStartedActivity();
        assertEquals(chat, sent.getComponent());
        // With one event checked, the subject is that event's name. The text is its link followed
        // by the app's link, separated by newlines.
        assertEquals("Poetry Reading", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://facebook.com/200000000000004\nhttps://app.example/eunicapp", sent.getStringExtra(Intent.EXTRA_TEXT));

        list.setItemChecked(1, true);
        tap(my, R.id.default_activity_button);
        sent = shadowOf(my).getNextStartedActivity();
        // With two events checked, the subject counts them. The text lists their links in list
        // order, then the app's link.
        assertEquals("My 2 shared events", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://facebook.com/200000000000004\nhttp://facebook.com/200000000000003\nhttps://app.example/eunicapp",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerRowsSwitchTheMainScreenAndClose() throws Exception {
        openMyEvents();
        DrawerTest.clickRow(my, 3); // Aurora Cultural Institute
        assertTrue(my.isFinishing());
        // The main screen's title shows which mode the drawer row switched it to: institute
        // initials here, then "Nearest", then a city name.
        AppRunner.waitUntil(() -> "ACI".equals(String.valueOf(main.getSupportActionBar().getTitle())));

        openMyEvents();
        DrawerTest.clickRow(my, 1); // Nearest events
        assertTrue(my.isFinishing());
        AppRunner.waitUntil(() -> "Nearest".equals(String.valueOf(main.getSupportActionBar().getTitle())));

        // The city chooser from nearby mode: that city's events, not the nearby ones.
        openMyEvents();
        DrawerTest.chooseCity(my, "Brno");
        assertTrue(my.isFinishing());
        AppRunner.waitUntil(() -> "Brno".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        // The events shown must be those of city 2 and not the nearby ones that were on screen
        // before.
        DrawerTest.awaitTitles(DrawerTest.names(runner, "city_id", 2));
    }
}
