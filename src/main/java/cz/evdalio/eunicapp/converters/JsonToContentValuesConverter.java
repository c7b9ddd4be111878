/*
 * Converts JSONArray responses for events and institutes into ContentValues arrays for bulk
 * database insertion, with one entry per array index keyed by column name. Most keys mirror the
 * JSON keys. The nested institute id is flattened into institute_id, and favorite and location get
 * constant values. An element that throws JSONException leaves its slot null, so the array always
 * matches the input's length but callers must handle null entries.
 */
package cz.evdalio.eunicapp.converters;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is used for converting the parsed JSONArray to ContentValues
 * for inserting the records to DB.
 */
public class JsonToContentValuesConverter {

    /**
     * The method converts the events to ContentValues.
     * @param array The JSONArray to be converted.
     * @return ContentValues[] the ContentValues to be inserted to DB.
     */
    public static ContentValues[] eventJsonArrayToContentValues(JSONArray array) {
        // The array is sized to the input first, so index i of the result always belongs to
        // element i of the JSON array.
        ContentValues[] values = new ContentValues[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                ContentValues c = new ContentValues();
                JSONObject o = array.getJSONObject(i);
                c.put("id", o.getLong("id"));
                    // Flattens the nested institute object to its id, and an event with no
                    // institute object is dropped as a whole.
                    c.put("institute_id", o.getJSONObject("institute").getLong("id"));
                c.put("name", o.getString("name"));
                c.put("started_at", o.getString("started_at"));
                c.put("ended_at", o.getString("ended_at"));
                c.put("timezone", o.getString("timezone"));
                c.put("location", o.getString("location"));
                c.put("facebook_id", o.getString("facebook_id"));
                c.put("cover_url", o.getString("cover_url"));
                c.put("description", o.getString("description"));
                c.put("city", o.getString("city"));
                c.put("country", o.getString("country"));
                c.put("latitude", o.getDouble("latitude"));
                c.put("longitude", o.getDouble("longitude"));
                c.put("street", o.getString("street"));
                c.put("ZIP", o.getString("ZIP"));
                // Every event converted here is stored with favorite set to 1, while the DTO
                // converter marks parsed events as not favourite.
                c.put("favorite", 1);
                values[i] = c;
            } catch (JSONException e) {
                // The message is discarded and values[i] stays null for this element.
                e.getMessage();
            }
        }
        return values;
    }

    /**
     * The method converts the institutes to ContentValues.
     * @param array The JSONArray to be converted.
     * @return ContentValues[] the ContentValues to be inserted to DB.
     */
    public static ContentValues[] instituteJsonArrayToContentValues(JSONArray array) {
        ContentValues[] values = new ContentValues[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                ContentValues c = new ContentValues();
                JSONObject o = array.getJSONObject(i);
                c.put("id", o.getLong("id"));
                c.put("name", o.getString("name"));
                c.put("initials", o.getString("initials"));
                c.put("email", o.getString("email"));
                c.put("picture_url", o.getString("picture_url"));
                c.put("facebook_id", o.getString("facebook_id"));
                c.put("facebook_page_url", o.getString("facebook_page_url"));
                c.put("cover_picture_url", o.getString("cover_picture_url"));
                c.put("color1", o.getString("color1"));
                c.put("color2", o.getString("color2"));
                // Location is stored as an empty string rather than read from the JSON.
                c.put("location", "");
                c.put("street", o.getString("street"));
                // The inner catch makes city_id optional: a missing or non-numeric value stores -1
                // and the rest of the row still converts.
                try {
                    c.put("city_id", o.getLong("city_id"));
                } catch (JSONException e) {
                    c.put("city_id", -1);
                }
                c.put("website_url", o.getString("website_url"));
                c.put("ZIP", o.getString("ZIP"));
                c.put("phone", o.getString("phone"));
                c.put("description", o.getString("description"));
                c.put("latitude", o.getDouble("latitude"));
                c.put("longitude", o.getDouble("longitude"));
                values[i] = c;
            } catch (JSONException e) {
                // Any other missing key prints the stack trace and leaves values[i] null.
                e.printStackTrace();
            }
        }
        return values;
    }


}
