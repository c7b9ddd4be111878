/*
 * Tests the event summary screen reached from the main list or the main map. It covers the
 * summary's content after another summary was shown, the favourite star that stores the event and
 * its institute with a reminder an hour before the start, the calendar offer, the share menu's
 * apps and the reminder's service. setUp launches the main screen at AppRunner's location.
 * clickBlock, open and map are also used by EventMapTest. Intents carry the event as a serialized
 * EventDTO under the extra "event_id".
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;

import cz.evdalio.eunicapp.customclasses.ScheduledService;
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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Event summary, favourite star with its reminder, share. */
@RunWith(RobolectricTestRunner.class)
public class EventSummaryTest {

    private AppRunner runner;
    /**
     * The main screen launched in setUp, whose list and map each test clicks.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        main = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Clicks the main list's block of the event; returns the intent it starts. */
    static Intent clickBlock(MainActivity main, String title) {
        // Every block with a matching title is clicked, and the intent returned is the next one
        // recorded as started.
        for (View v : AppRunner.viewsWithId(AppRunner.fragment().getMainFragmentLayout(), R.id.event_base_layout_title)) {
            if (AppRunner.text((View) v.getParent(), R.id.event_base_layout_title).equals(title)) {
                ((View) v.getParent()).performClick();
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity, then one looper pass lets posted work
        // finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppRunner.waitUntil(() -> true);
        return activity;
    }

    static View find(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        // Throws IndexOutOfBoundsException when no view matches.
        return found.get(0);
    }

    /** The screen's map (the stand-in's view). */
    static View map(Activity activity) {
        // The map view is found by its content description, "Google Map".
        return find(activity.getWindow().getDecorView(), "Google Map", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    }

    private static ActionMenuItemView action(Activity activity, int id) {
        return (ActionMenuItemView) activity.getWindow().getDecorView().findViewById(id);
    }

    private static int star(Activity activity, boolean click) {
        if (click) {
            // A tap on the star toggles the favourite.
            action(activity, R.id.action_add_to_favorites).performClick();
        }
        // The star is reported as the drawable resource its icon was made from, so full and empty
        // stars can be told apart.
        return shadowOf(action(activity, R.id.action_add_to_favorites).getItemData().getIcon()).getCreatedFromResId();
    }

    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // Reads one column of every row, ordered by id, and closes the cursor afterwards.
        try (Cursor c = main.getContentResolver().query(uri, new String[]{column}, null, null, "id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static long start(Intent intent) throws Exception {
        String start = ((EventDTO) intent.getSerializableExtra("event_id")).getStartTime();
        // The start time is parsed in the default time zone to epoch milliseconds, the base for
        // the expected reminder time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(start).getTime();
    }

    @Test
    public void blockAndMapInfoWindowOpenSummary() {
        // Tapping the marker opens its info window, and tapping that starts the summary with the
        // event.
        AppRunner.markerRows(AppRunner.mainMap().getView()).stream()
                .filter(r -> "Poetry Reading".contentEquals(r.getContentDescription())).findFirst().get().performClick();
        AppRunner.mainMap().getView().findViewWithTag("info_window").performClick();
        assertEquals("Poetry Reading", ((EventDTO) shadowOf(main).getNextStartedActivity().getSerializableExtra("event_id")).getName());

        ActivityController<EventSummaryActivity> poetry = Robolectric.buildActivity(EventSummaryActivity.class, clickBlock(main, "Poetry Reading")).setup();
        AppRunner.waitUntil(() -> true);
        View root = poetry.get().findViewById(R.id.container);
        assertTrue(AppRunner.texts(root).containsAll(Arrays.asList("Poetry Reading", "Lipova 12", "Prague",
                "Poets read new work in two languages.", "ACI", "Aurora Cultural Institute")));
        // The time text must end with the start and end times, whatever comes before each of them.
        assertTrue(AppRunner.text(root, R.id.event_summary_time).matches(".*18:00 - .*20:00"));
        assertEquals(Color.parseColor("#C62828"),
                ((ColorDrawable) root.findViewById(R.id.event_summary_goto_institution_button).getBackground()).getColor());
        // The preview's marker row shows the event's coordinates.
        assertEquals("50.081, 14.428", AppRunner.markerRows(root).get(0).getText().toString());

        // Another event's screen, then back to this one: it still shows its own event and institute.
        open(EventSummaryActivity.class, clickBlock(main, "Choir Concert"));
        // The first summary goes through a full stop and restart, so it must show its own event
        // again rather than the one opened last.
        poetry.pause().stop().restart().start().resume();
        assertEquals("Poetry Reading", poetry.get().getTitle().toString());
        assertTrue(AppRunner.texts(root).containsAll(Arrays.asList("Poetry Reading", "ACI", "Aurora Cultural Institute")));
    }

    @Test
    public void starStoresWithReminderAndCalendarOfferStarringAgainRemoves() throws Exception {
        Intent intent = clickBlock(main, "Choir Concert");
        EventSummaryActivity summary = open(EventSummaryActivity.class, intent);
        // The first tap fills the star, stores event 23 with its institute and sets the reminder.
        assertEquals(R.drawable.ic_star_full, star(summary, true));
        assertEquals(Arrays.asList("23"), column(EventContentProvider.CONTENT_URI, "id"));
        assertEquals(Arrays.asList("Prague"), column(InstituteContentProvider.CONTENT_URI, "city_name"));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).getType());
        // The reminder is an RTC_WAKEUP alarm 3 600 000 ms, one hour, before the start.
        assertEquals(start(intent) - 3600000, alarms().get(0).getTriggerAtMs());

        View content = summary.findViewById(android.R.id.content);
        assertTrue(AppRunner.texts(content).contains("Saved to My Events.\nAdd to calendar?"));
        // "Yes" on the saved message starts a chooser that wraps a calendar insert holding the
        // event's description.
        find(content, "Yes", View.FIND_VIEWS_WITH_TEXT).performClick();
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        Intent insert = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_INSERT + " " + CalendarContract.Events.CONTENT_URI,
                chooser.getAction() + " " + insert.getAction() + " " + insert.getData());
        assertEquals(((EventDTO) intent.getSerializableExtra("event_id")).getDescription(),
                insert.getStringExtra(CalendarContract.Events.DESCRIPTION));

        // A second tap empties the star and removes the event, its institute and the alarm.
        assertEquals(R.drawable.ic_star_empty, star(summary, true));
        assertEquals("Removed from My Events", ShadowToast.getTextOfLatestToast());
        assertEquals("[] [] []", column(EventContentProvider.CONTENT_URI, "id") + " "
                + column(InstituteContentProvider.CONTENT_URI, "id") + " " + alarms());
    }

    @Test
    public void reminderAcrossMidnightReopenedStarAndInstitutesStillNeeded() throws Exception {
        // Both intents are taken from the main list before either summary opens.
        Intent choir = clickBlock(main, "Choir Concert"), studio = clickBlock(main, "Open Studio Day");
        star(open(EventSummaryActivity.class, choir), true);
        star(open(EventSummaryActivity.class, studio), true);
        // Each starred event stored its own institute, 1 and 2.
        assertEquals(Arrays.asList("1", "2"), column(InstituteContentProvider.CONTENT_URI, "id"));

        EventSummaryActivity reopened = open(EventSummaryActivity.class, choir);
        assertEquals(R.drawable.ic_star_full, star(reopened, false));
        star(reopened, true);
        // Unstarring Choir Concert removes its event and institute 2, while event 1 and its
        // institute 1 stay.
        assertEquals(Arrays.asList("1"), column(EventContentProvider.CONTENT_URI, "id"));
        assertEquals(Arrays.asList("1"), column(InstituteContentProvider.CONTENT_URI, "id"));
        // A fresh summary of the removed event reads the store and shows the empty star.
        assertEquals(R.drawable.ic_star_empty, star(open(EventSummaryActivity.class, choir), false));
        // Open Studio Day starts at 00:00: its reminder is at 23:00 the day before.
        assertEquals(1, alarms().size());
        // The one alarm left is Open Studio Day's, one hour before its start.
        assertEquals(start(studio) - 3600000, alarms().get(0).getTriggerAtMs());
    }

    private static void installApp(String pkg, IntentFilter filter) {
        // Registers an activity named after the package plus ".Main", labelled with the package
        // name and answering the filter.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = pkg;
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareOffersCalendarAndMessageAppsGoogleCalendarEdits() throws Exception {
        IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
        insert.addDataScheme("content");
        // Two calendar apps answer INSERT on content data, and a messaging app answers SEND of
        // plain text.
        installApp("com.google.android.calendar", insert);
        installApp("org.example.diary", insert);
        installApp("org.example.messages", new IntentFilter(Intent.ACTION_SEND, "text/plain"));

        EventSummaryActivity summary = open(EventSummaryActivity.class, clickBlock(main, "Poetry Reading"));
        action(summary, R.id.action_share).performClick();
        MenuBuilder apps = (MenuBuilder) action(summary, R.id.action_share).getItemData().getSubMenu();
        List<String> chosen = new ArrayList<>();
        // Each submenu item is run in turn, and the intent it starts is recorded with its title,
        // package, action, calendar title and text.
        for (int i = 0; i < apps.size(); i++) {
            apps.performItemAction(apps.getItem(i), 0);
            Intent started = shadowOf(summary).getNextStartedActivity();
            chosen.add(apps.getItem(i).getTitle() + " " + started.getComponent().getPackageName() + " " + started.getAction()
                    + " " + started.getStringExtra(CalendarContract.Events.TITLE) + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The Google Calendar package gets EDIT while the other calendar app gets INSERT, both
        // with the title; the messaging app gets the event's link and the app's link as text.
        assertEquals(Arrays.asList(
                "com.google.android.calendar com.google.android.calendar android.intent.action.EDIT Poetry Reading null",
                "org.example.diary org.example.diary android.intent.action.INSERT Poetry Reading null",
                "org.example.messages org.example.messages android.intent.action.SEND null "
                        + "http://facebook.com/200000000000004\nhttps://app.example/eunicapp"), chosen);
    }

    @Test
    public void reminderAlarmStartsScheduledServiceWhichLogs() {
        star(open(EventSummaryActivity.class, clickBlock(main, "Choir Concert")), true);
        // The reminder alarm's PendingIntent is a service intent aimed at ScheduledService.
        ShadowPendingIntent pending = shadowOf(alarms().get(0).operation);
        assertTrue(pending.isServiceIntent());
        assertEquals(ScheduledService.class.getName(), pending.getSavedIntent().getComponent().getClassName());

        // Starting the service with that intent must lead to its message under the "debug" log
        // tag, which is awaited on the looper.
        Robolectric.buildService(ScheduledService.class, pending.getSavedIntent()).create().startCommand(0, 1);
        AppRunner.waitUntil(() -> ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("Ring Rind !")));
    }
}
