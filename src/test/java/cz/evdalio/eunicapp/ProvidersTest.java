/*
 * Tests the event, institute and info content providers through the application's ContentResolver.
 * The helpers store rows the way the app does: JSON from ConvertersTest becomes DTOs, the DTOs
 * become ContentValues, and those are inserted. ids reads back only the id column of an event URI,
 * with an optional path suffix. The tests check four things: re-inserting a stored event keeps its
 * favourite flag, event queries filter by end day and match by id or title, institute inserts
 * upsert, and the info table ends with one row.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.converters.DTOToContentValuesConverter;
import cz.evdalio.eunicapp.converters.JSONToDTOConverter;
import cz.evdalio.eunicapp.converters.JsonToContentValuesConverter;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteInfoContentProvider;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tests expect each one to start with empty tables, since the asserted counts take in every
 * stored row.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Stores an event as the star does, on a day from today in UTC (the provider's 'now'). */
    private void star(long id, String name, int days) throws Exception {
        // For days = -1 the event runs from 00:00:00 to 00:00:01 yesterday, so it has already
        // ended.
        String day = LocalDate.now(ZoneOffset.UTC).plusDays(days).toString();
        // The one-element array takes the same JSON-to-DTO path as downloaded events, and get(0)
        // takes its only DTO.
        JSONArray events = new JSONArray().put(ConvertersTest.event(id, name, day + " 00:00:00", day + " 00:00:01"));
        resolver.insert(EventContentProvider.CONTENT_URI,
                DTOToContentValuesConverter.DTOToContentValue(JSONToDTOConverter.getEventDTOs(events).get(0)));
    }

    /**
     * The path is "" for the whole list, "/<id>" for one event, or "/<text>" for a title match;
     * ids come back in cursor order, so the assertions check order too.
     */
    private List<Long> ids(String path) {
        Cursor cursor = resolver.query(Uri.parse(EventContentProvider.CONTENT_URI + path), new String[]{"id"}, null, null, null);
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void eventInsertOfAStoredIdUpdatesItButKeepsItsFavouriteFlag() throws Exception {
        star(7, "Jazz Night", 1);
        ContentValues flag = new ContentValues();
        flag.put("favorite", 0);
        // Clears the flag through the single-event URI, so the second insert below must not set it
        // back.
        resolver.update(Uri.withAppendedPath(EventContentProvider.CONTENT_URI, "7"), flag, null, null);

        star(7, "Jazz Night, moved", 2);

        Cursor cursor = resolver.query(EventContentProvider.CONTENT_URI, new String[]{"name", "favorite"}, null, null, null);
        // One row means the second insert of id 7 replaced the stored event instead of adding
        // another.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Jazz Night, moved", cursor.getString(0));
        assertEquals(0, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void eventQueriesHideEndedEventsAndMatchIdOrTitle() throws Exception {
        star(1, "Old Fair", -1);
        star(2, "Late Jazz", 2);
        // Morning Talk ends at 00:00:01 today, usually already past, yet the expected list shows
        // it, so hiding goes by day.
        star(3, "Morning Talk", 0);
        // ended yesterday: hidden; ends today: shown; by start date
        assertEquals(Arrays.asList(3L, 2L), ids(""));
        assertEquals(Arrays.asList(2L), ids("/2"));
        // Event 1 ended yesterday, so even a match on its id returns nothing.
        assertEquals(Arrays.asList(), ids("/1"));
        // The lower-case "jazz" matches "Late Jazz".
        assertEquals(Arrays.asList(2L), ids("/jazz"));
    }

    /** Stores an institute as the star does, with the city name when given. */
    private void storeInstitute(long id, long cityId, double latitude, double longitude, String cityName) throws Exception {
        JSONArray institutes = new JSONArray().put(ConvertersTest.institute(id, cityId, latitude, longitude));
        ContentValues values = DTOToContentValuesConverter.DTOToContentValue(JSONToDTOConverter.getInstituteDTOs(institutes, null).get(0));
        // With null the values carry no city_name, so an upsert must keep the stored one.
        if (cityName != null) {
            values.put("city_name", cityName);
        }
        resolver.insert(InstituteContentProvider.CONTENT_URI, values);
    }

    /** NetworkManager.getCitiesOffline's query: one averaged row per city, nearest first. */
    private long nearestCity(double lat, double lng) {
        // Squared degree distance to each city's average position. For (50.0, 14.0), Prague after
        // the upsert averages (50.08, 14.42): 0.0064 + 0.1764 = 0.1828. Brno (49.19, 16.61) gives
        // 0.6561 + 6.8121 = 7.4682, so Prague comes first.
        Cursor cursor = resolver.query(InstituteContentProvider.CONTENT_URI, new String[]{
                "((" + lat + " - avg(latitude)) * (" + lat + " - avg(latitude))) + ((" + lng + " - avg(longitude)) * ("
                        + lng + " - avg(longitude))) as distance", "city_id"}, null, null, "distance ASC");
        // Three stored institutes yield two rows, one per city.
        assertEquals(2, cursor.getCount());
        cursor.moveToNext();
        long cityId = cursor.getLong(1);
        cursor.close();
        return cityId;
    }

    @Test
    public void instituteInsertUpsertsAndTheGroupedQueryFindsTheNearestCity() throws Exception {
        storeInstitute(1, 1, 50.08, 14.42, "Prague");
        storeInstitute(2, 1, 50.10, 14.40, "Prague");
        storeInstitute(4, 2, 49.19, 16.61, "Brno");
        // Same id 1 as the first call: the count below stays 3 and row 1 gets latitude 50.06 while
        // keeping "Prague".
        storeInstitute(1, 1, 50.06, 14.44, null);

        Cursor cursor = resolver.query(InstituteContentProvider.CONTENT_URI, new String[]{"latitude", "city_name"}, null, null, null);
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("50.06 Prague", cursor.getString(0) + " " + cursor.getString(1));
        cursor.close();

        assertEquals(1, nearestCity(50.0, 14.0));
        assertEquals(2, nearestCity(49.2, 16.6));
    }

    @Test
    public void infoRowIsReplacedAsGetCitiesStoresIt() throws Exception {
        // Each round deletes the info table before inserting, so only the second name should
        // remain.
        for (String name : new String[]{"EUNIC", "EUNIC Czech Republic"}) {
            JSONObject appInfo = ConvertersTest.institute(9, 1, 50.08, 14.42).put("name", name).put("city", "Prague");
            ContentValues values = JsonToContentValuesConverter.instituteJsonArrayToContentValues(new JSONArray().put(appInfo))[0];
            // The converter's values lack the city name; it is copied from the JSON's "city"
            // field.
            values.put("city_name", appInfo.getString("city"));
            resolver.delete(InstituteInfoContentProvider.CONTENT_URI, null, null);
            assertNotNull(resolver.insert(InstituteInfoContentProvider.CONTENT_URI, values));
        }
        // read back as InfoActivity does
        Cursor cursor = resolver.query(InstituteInfoContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(1, cursor.getCount());
        InstituteDTO info = CursorToDTOConverter.cursorToInstituteDTO(cursor);
        cursor.close();
        assertEquals("EUNIC Czech Republic Prague", info.getName() + " " + info.getCityName());
    }
}
