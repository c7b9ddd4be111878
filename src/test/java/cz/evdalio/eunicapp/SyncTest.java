/*
 * Checks that starting the main screen online syncs stored favourites with the server's events.
 * Two favourites are stored the way the star stores them, each with an alarm whose PendingIntent
 * request code is its event id. Event 16 is stored under old names and the server still has it; id
 * 999 is absent from the server. After start, the test waits until fewer than two alarms remain.
 * It then expects only event 16's alarm, event 16 refreshed from the server with its flag set, and
 * institute 2 refreshed. The event helper copies a server event; rows reads columns back as text.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cz.evdalio.eunicapp.converters.DTOToContentValuesConverter;
import cz.evdalio.eunicapp.converters.JSONToDTOConverter;
import cz.evdalio.eunicapp.customclasses.ScheduledService;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The stored favourites are synced with events/existing.json when the main screen starts online. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void startOnlineRefreshesKeptFavouriteAndDropsGoneOne() throws Exception {
        // Created before start so the server's event list can be read to build the stored rows.
        AppRunner runner = new AppRunner();
        Context app = AppRunner.app();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Stored as the star stores them: event 16 (institute 2) under old names, which the server
        // still has, and an event 999 (institute 3) it does not have.
        JSONObject kept = event(runner, 16).put("name", "Old name");
        kept.getJSONObject("institute").put("name", "Old institute");
        // A copy of event 15 under an id the server lacks.
        JSONObject gone = event(runner, 15).put("id", 999);
        for (JSONObject event : new JSONObject[]{kept, gone}) {
            // Index 0 holds the event's values and index 1 its institute's, both under city
            // "Prague".
            ContentValues[] values = DTOToContentValuesConverter.DTOToContentValues(
                    JSONToDTOConverter.getEventDTOs(new JSONArray().put(event)).get(0),
                    JSONToDTOConverter.getInstituteDTOs(new JSONArray().put(event.getJSONObject("institute")), "Prague").get(0),
                    "Prague");
            app.getContentResolver().insert(EventContentProvider.CONTENT_URI, values[0]);
            app.getContentResolver().insert(InstituteContentProvider.CONTENT_URI, values[1]);
            // One day ahead (86400000 ms), keyed by event id as the request code, which later
            // tells which alarm survived.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000L,
                    PendingIntent.getService(app, event.getInt("id"), new Intent(app, ScheduledService.class), 0));
        }
        ShadowAlarmManager alarms = shadowOf(alarmManager);

        runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        // The sync cancels alarms asynchronously; the wait ends once at least one is gone.
        AppRunner.waitUntil(() -> alarms.getScheduledAlarms().size() < 2);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(16, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        // Event 999 is gone; event 16 has the server's name and favourite = 1.
        assertEquals(List.of("16 Opera Broadcast 1"), rows(EventContentProvider.CONTENT_URI, "id", "name", "favorite"));
        assertEquals("2 Lindenhof Institute 1 Prague",
                rows(InstituteContentProvider.CONTENT_URI, "id", "name", "city_id", "city_name").get(0));
        runner.stop();
    }

    private static JSONObject event(AppRunner runner, long id) throws Exception {
        JSONArray events = runner.server.events();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getLong("id") == id) {
                // Round-trips through a string, so the edits the test makes do not change the
                // server's data.
                return new JSONObject(events.getJSONObject(i).toString());
            }
        }
        // Fails the test when the server has no event with that id.
        throw new AssertionError("no event " + id);
    }

    /** The stored rows, ordered by id, as their columns joined by spaces. */
    private static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Sorted by id; each value is read as a string, so favourite 1 becomes "1".
        try (Cursor cursor = AppRunner.app().getContentResolver().query(uri, columns, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // A space goes before every column but the first.
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
