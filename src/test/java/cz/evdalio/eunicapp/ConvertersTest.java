/*
 * Tests the converters between the API's JSON, DTOs, ContentValues and content-provider cursors,
 * on JSON built by institute() and event(). A faulty item is dropped from the DTO lists but keeps
 * its slot in the ContentValues arrays, either as null or with city_id -1. Institutes keep only
 * the first DTO for each id. Stored institutes are read from the cursor's first row wherever the
 * cursor stands.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import cz.evdalio.eunicapp.converters.CursorToContentValuesConverter;
import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.converters.JSONToDTOConverter;
import cz.evdalio.eunicapp.converters.JsonToContentValuesConverter;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertersTest {

    /** The API's institute object. */
    static JSONObject institute(long id, long cityId, double latitude, double longitude) throws JSONException {
        // Each text field holds its key plus the id, e.g. "name5" for id 5, so the fields of
        // different institutes differ.
        JSONObject o = new JSONObject();
        for (String key : "name initials email picture_url facebook_page_url facebook_id cover_picture_url color1 color2 street ZIP phone description website_url".split(" ")) {
            o.put(key, key + id);
        }
        // put returns the same object, so the numeric fields are chained on at the end.
        return o.put("id", id).put("city_id", cityId).put("latitude", latitude).put("longitude", longitude);
    }

    /** The API's event object, of institute 3. */
    static JSONObject event(long id, String name, String startedAt, String endedAt) throws JSONException {
        JSONObject o = new JSONObject();
        // Text fields hold their own key name as their value.
        for (String key : "timezone location facebook_id cover_url description city country street ZIP".split(" ")) {
            o.put(key, key);
        }
        // Every event nests institute 3 of city 1, at the same coordinates as the event.
        return o.put("id", id).put("institute", institute(3, 1, 50.08, 14.42)).put("name", name)
                .put("started_at", startedAt).put("ended_at", endedAt).put("latitude", 50.08).put("longitude", 14.42);
    }

    @Test
    public void badEventIsSkippedAsDTOAndLeftNullAsRow() throws Exception {
        JSONObject noInstitute = event(2, "B", "s", "e");
        // This event fails conversion because it has no nested institute.
        noInstitute.remove("institute");
        JSONArray events = new JSONArray().put(event(1, "A", "s", "e")).put(noInstitute).put(event(3, "C", "s", "e"));

        // The event without an institute is skipped, so C moves up to index 1.
        List<EventDTO> dtos = JSONToDTOConverter.getEventDTOs(events);
        assertEquals(2, dtos.size());
        assertEquals(3, dtos.get(1).getId());

        // Unlike the DTO list, the row array keeps one slot for each input, with null where the
        // event failed.
        ContentValues[] rows = JsonToContentValuesConverter.eventJsonArrayToContentValues(events);
        assertEquals(3, rows.length);
        assertNull(rows[1]);
        // institute_id comes from the nested institute's id, 3.
        assertEquals(3L, (long) rows[2].getAsLong("institute_id"));
        // The converted row is marked favorite 1.
        assertEquals(1, (int) rows[2].getAsInteger("favorite"));
    }

    @Test
    public void institutesKeepTheFirstOfAnIdAndAMissingCityIdDropsOnlyTheDTO() throws Exception {
        JSONObject noCity = institute(7, 1, 50.08, 14.42);
        // The array holds 7 without city_id, then 5 and 7 of city 1, then 5 again in city 2.
        noCity.remove("city_id");
        JSONArray institutes = new JSONArray().put(noCity).put(institute(5, 1, 50.08, 14.42))
                .put(institute(7, 2, 49.19, 16.61)).put(institute(5, 2, 49.19, 16.61));

        // The city name passed here is set on every DTO.
        List<InstituteDTO> dtos = JSONToDTOConverter.getInstituteDTOs(institutes, "Prague");
        // Two DTOs remain: 5 of city 1 and the later 7, because the first 7 failed and the second
        // 5 repeats an id.
        assertEquals(2, dtos.size());
        assertEquals(1, dtos.get(0).getCityId());
        assertEquals("Prague", dtos.get(0).getCityName());
        // the failed 7 did not block the later 7
        assertEquals(7, dtos.get(1).getId());

        ContentValues[] rows = JsonToContentValuesConverter.instituteJsonArrayToContentValues(institutes);
        // The row side still converts the institute that has no city_id and writes -1 in its
        // place.
        assertEquals(-1L, (long) rows[0].getAsLong("city_id"));
    }

    @Test
    public void storedInstitutesAreReadFromTheFirstRowAndZeroCoordinatesAreZero() {
        // Two rows go in: id 1 with coordinates "0" and id 5 with "50.08", the id being the length
        // of the string.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String coordinate : new String[]{"0", "50.08"}) {
            ContentValues v = new ContentValues();
            v.put("id", coordinate.length());
            v.put("latitude", coordinate);
            v.put("longitude", coordinate);
            v.put("city_name", "Prague");
            resolver.insert(InstituteContentProvider.CONTENT_URI, v);
        }
        Cursor cursor = resolver.query(InstituteContentProvider.CONTENT_URI, null, null, null, null);
        // The cursor is left on its last row, so reading both institutes shows that the converter
        // starts from the first row.
        cursor.moveToLast();
        List<InstituteDTO> institutes = CursorToDTOConverter.cursorToInstituteDTOArray(cursor);
        assertEquals(2, institutes.size());
        // A stored 0 is read as latitude 0, not treated as missing.
        assertEquals(0, institutes.get(0).getLatitude(), 0);
        assertEquals(50.08, institutes.get(1).getLongitude(), 1e-9);
        assertEquals("Prague", CursorToContentValuesConverter.cursorToInstituteContentValuesArray(cursor)[1].getAsString("city_name"));
        cursor.close();

        // No row has id 9, so the single-institute converter gives null for the empty cursor.
        cursor = resolver.query(InstituteContentProvider.CONTENT_URI, null, "id = ?", new String[]{"9"}, null);
        assertNull(CursorToDTOConverter.cursorToInstituteDTO(cursor));
        cursor.close();
    }
}
