/*
 * Copies every row of a database cursor into an array of ContentValues, one per row, for either
 * the event or the institute table. Each method rewinds the cursor to before its first row, walks
 * it with moveToNext, and stores each row at the index of its cursor position, so the array length
 * equals the row count and keeps cursor order. Afterwards the cursor sits past its last row, so a
 * caller that reads it again must move it first.
 */
package cz.evdalio.eunicapp.converters;

import android.content.ContentValues;
import android.database.Cursor;

import cz.evdalio.eunicapp.constants.JSONStrings;

public class CursorToContentValuesConverter {

    /**
     * Copies the sixteen event columns, each with the getter matching its stored type: long,
     * String or double.
     */
    public static ContentValues[] cursorToEventContentValuesArray(Cursor data) {
        ContentValues[] eventsArray = new ContentValues[data.getCount()];
        // Rewinds only when rows exist; for an empty cursor the array has length zero and
        // moveToNext returns false at once, so an empty array is returned.
        if (data.getCount() > 0)
            data.moveToPosition(-1);
        while (data.moveToNext()) {
            ContentValues events = new ContentValues();
            events.put(JSONStrings.EVENT_ID, data.getLong(data.getColumnIndex(JSONStrings.EVENT_ID)));
            events.put(JSONStrings.EVENT_INSTITUTE_ID, data.getLong(data.getColumnIndex(JSONStrings.EVENT_INSTITUTE_ID)));
            events.put(JSONStrings.EVENT_NAME, data.getString(data.getColumnIndex(JSONStrings.EVENT_NAME)));
            events.put(JSONStrings.EVENT_START_TIME, data.getString(data.getColumnIndex(JSONStrings.EVENT_START_TIME)));
            events.put(JSONStrings.EVENT_END_TIME, data.getString(data.getColumnIndex(JSONStrings.EVENT_END_TIME)));
            events.put(JSONStrings.EVENT_TIMEZONE, data.getString(data.getColumnIndex(JSONStrings.EVENT_TIMEZONE)));
            events.put(JSONStrings.EVENT_LOCATION, data.getString(data.getColumnIndex(JSONStrings.EVENT_LOCATION)));
            events.put(JSONStrings.EVENT_FB_ID, data.getString(data.getColumnIndex(JSONStrings.EVENT_FB_ID)));
            events.put(JSONStrings.EVENT_COVER, data.getString(data.getColumnIndex(JSONStrings.EVENT_COVER)));
            events.put(JSONStrings.EVENT_DESCRIPTION, data.getString(data.getColumnIndex(JSONStrings.EVENT_DESCRIPTION)));
            events.put(JSONStrings.EVENT_CITY, data.getString(data.getColumnIndex(JSONStrings.EVENT_CITY)));
            events.put(JSONStrings.EVENT_COUNTRY, data.getString(data.getColumnIndex(JSONStrings.EVENT_COUNTRY)));
            events.put(JSONStrings.EVENT_LATITUDE, data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LATITUDE)));
            events.put(JSONStrings.EVENT_LONGITUDE, data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LONGITUDE)));
            events.put(JSONStrings.EVENT_STREET, data.getString(data.getColumnIndex(JSONStrings.EVENT_STREET)));
            events.put(JSONStrings.EVENT_ZIP, data.getString(data.getColumnIndex(JSONStrings.EVENT_ZIP)));
            // Fixed at 1 instead of copied from the cursor, so every row built from this array is
            // marked as a favorite.
            events.put(JSONStrings.EVENT_FAVORITE, 1);
            // getPosition runs from 0 to count minus 1 inside this loop, so each slot is filled
            // exactly once.
            eventsArray[data.getPosition()] = events;
        }
        return eventsArray;
    }


/**
 * Follows the same walk as the event method for institute rows; location is not read but set to an
 * empty string, and the coordinates are read as text and parsed.
 */
public static ContentValues[] cursorToInstituteContentValuesArray(Cursor data) {
    ContentValues[] instituteArray = new ContentValues[data.getCount()];
    if (data.getCount() > 0)
        data.moveToPosition(-1);
    while (data.moveToNext()) {
        ContentValues institute = new ContentValues();
        institute.put(JSONStrings.INSTITUTE_ID, data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_ID)));
        institute.put(JSONStrings.INSTITUTE_NAME, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_NAME)));
        institute.put(JSONStrings.INSTITUTE_INITIALS, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_INITIALS)));
        institute.put(JSONStrings.INSTITUTE_EMAIL, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_EMAIL)));
        institute.put(JSONStrings.INSTITUTE_PICTURE, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PICTURE)));
        institute.put(JSONStrings.INSTITUTE_FB_ID, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_ID)));
        institute.put(JSONStrings.INSTITUTE_FB_LINK, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_LINK)));
        institute.put(JSONStrings.INSTITUTE_COVER, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COVER)));
        institute.put(JSONStrings.INSTITUTE_COLOR_ONE, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_ONE)));
        institute.put(JSONStrings.INSTITUTE_COLOR_TWO, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_TWO)));
        institute.put(JSONStrings.INSTITUTE_LOCATION, "");
        institute.put(JSONStrings.INSTITUTE_STREET, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_STREET)));
        institute.put(JSONStrings.INSTITUTE_CITY_ID, data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_ID)));
        institute.put(JSONStrings.INSTITUTE_WEBSITE, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_WEBSITE)));
        institute.put(JSONStrings.INSTITUTE_ZIP, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_ZIP)));
        institute.put(JSONStrings.INSTITUTE_PHONE, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PHONE)));
        institute.put(JSONStrings.INSTITUTE_DESCRIPTION, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_DESCRIPTION)));
        // Double.parseDouble turns "50.08" into 50.08 and throws NumberFormatException for text
        // that is not a number.
        institute.put(JSONStrings.INSTITUTE_LATITUDE, Double.parseDouble(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LATITUDE))));
        institute.put(JSONStrings.INSTITUTE_LONGITUDE, Double.parseDouble(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LONGITUDE))));
        // The city name is copied here, unlike in the single-institute DTO writer, which has no
        // city name key.
        institute.put(JSONStrings.INSTITUTE_CITY_NAME, data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_NAME)));


        instituteArray[data.getPosition()] = institute;
    }
    return instituteArray;
}
}
