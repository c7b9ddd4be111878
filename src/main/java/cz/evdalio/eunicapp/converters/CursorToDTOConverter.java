/*
 * Turns database cursor rows into EventDTO and InstituteDTO objects, either the first row alone or
 * every row as an ArrayList. The single-row methods return null for an empty cursor and otherwise
 * read only the first row. The list methods rewind to before the first row, walk all rows in
 * order, and return an empty list for an empty cursor, never null. Columns are found by name
 * through JSONStrings, so the cursor must carry each column read here. Favorite is read as a
 * nonzero test, and institute coordinates are parsed from text.
 */
package cz.evdalio.eunicapp.converters;

import android.database.Cursor;

import cz.evdalio.eunicapp.constants.JSONStrings;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import java.util.ArrayList;

public final class CursorToDTOConverter {

    private CursorToDTOConverter() {
    }

    /**
     * Returns null instead of an empty DTO when there are no rows; otherwise it reads the first
     * row and ignores any others.
     */
    public static EventDTO cursorToEventDTO(Cursor data) {
        EventDTO event = null;
        if (data.getCount() > 0) {
            event = new EventDTO();
            // Positions the cursor on row 0 whatever position it was passed in at, including
            // before the first row, where no row can be read.
            data.moveToFirst();
            event.setId(data.getLong(data.getColumnIndex(JSONStrings.EVENT_ID)));
            event.setInstituteId(data.getLong(data.getColumnIndex(JSONStrings.EVENT_INSTITUTE_ID)));
            event.setName(data.getString(data.getColumnIndex(JSONStrings.EVENT_NAME)));
            event.setStartTime(data.getString(data.getColumnIndex(JSONStrings.EVENT_START_TIME)));
            event.setEndTime(data.getString(data.getColumnIndex(JSONStrings.EVENT_END_TIME)));
            event.setTimezone(data.getString(data.getColumnIndex(JSONStrings.EVENT_TIMEZONE)));
            event.setLocation(data.getString(data.getColumnIndex(JSONStrings.EVENT_LOCATION)));
            event.setFbId(data.getString(data.getColumnIndex(JSONStrings.EVENT_FB_ID)));
            event.setCover(data.getString(data.getColumnIndex(JSONStrings.EVENT_COVER)));
            event.setDescription(data.getString(data.getColumnIndex(JSONStrings.EVENT_DESCRIPTION)));
            event.setCity(data.getString(data.getColumnIndex(JSONStrings.EVENT_CITY)));
            event.setCountry(data.getString(data.getColumnIndex(JSONStrings.EVENT_COUNTRY)));
            event.setLatitude(data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LATITUDE)));
            event.setLongitude(data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LONGITUDE)));
            event.setStreet(data.getString(data.getColumnIndex(JSONStrings.EVENT_STREET)));
            event.setZip(data.getString(data.getColumnIndex(JSONStrings.EVENT_ZIP)));
            // Any nonzero stored value becomes true, so both 1 and 2 read as favorite and only 0
            // reads as not.
            event.setFavorite(data.getInt(data.getColumnIndex(JSONStrings.EVENT_FAVORITE)) != 0);
        }
        return event;
    }

    /**
     * Builds one DTO per row with the same mapping as cursorToEventDTO and adds each in cursor
     * order.
     */
    public static ArrayList<EventDTO> cursorToEventDTOArray(Cursor data) {
        ArrayList<EventDTO> eventsArray = new ArrayList<>();
        // Rewinding to -1 makes the next moveToNext land on row 0 even if the cursor had already
        // been moved.
        if (data.getCount() > 0)
            data.moveToPosition(-1);
        while (data.moveToNext()) {
            EventDTO event = new EventDTO();
            event.setId(data.getLong(data.getColumnIndex(JSONStrings.EVENT_ID)));
            event.setInstituteId(data.getLong(data.getColumnIndex(JSONStrings.EVENT_INSTITUTE_ID)));
            event.setName(data.getString(data.getColumnIndex(JSONStrings.EVENT_NAME)));
            event.setStartTime(data.getString(data.getColumnIndex(JSONStrings.EVENT_START_TIME)));
            event.setEndTime(data.getString(data.getColumnIndex(JSONStrings.EVENT_END_TIME)));
            event.setTimezone(data.getString(data.getColumnIndex(JSONStrings.EVENT_TIMEZONE)));
            event.setLocation(data.getString(data.getColumnIndex(JSONStrings.EVENT_LOCATION)));
            event.setFbId(data.getString(data.getColumnIndex(JSONStrings.EVENT_FB_ID)));
            event.setCover(data.getString(data.getColumnIndex(JSONStrings.EVENT_COVER)));
            event.setDescription(data.getString(data.getColumnIndex(JSONStrings.EVENT_DESCRIPTION)));
            event.setCity(data.getString(data.getColumnIndex(JSONStrings.EVENT_CITY)));
            event.setCountry(data.getString(data.getColumnIndex(JSONStrings.EVENT_COUNTRY)));
            event.setLatitude(data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LATITUDE)));
            event.setLongitude(data.getDouble(data.getColumnIndex(JSONStrings.EVENT_LONGITUDE)));
            event.setStreet(data.getString(data.getColumnIndex(JSONStrings.EVENT_STREET)));
            event.setZip(data.getString(data.getColumnIndex(JSONStrings.EVENT_ZIP)));
            event.setFavorite(data.getInt(data.getColumnIndex(JSONStrings.EVENT_FAVORITE)) != 0);
            eventsArray.add(event);
        }
        return eventsArray;
    }

/**
 * Follows the single-row rule of cursorToEventDTO: null for an empty cursor, otherwise the first
 * row only.
 */
public static InstituteDTO cursorToInstituteDTO(Cursor data) {
    InstituteDTO institute = null;
    if (data.getCount() > 0) {
        institute = new InstituteDTO();
        data.moveToFirst();
        institute.setId(data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_ID)));
        institute.setName(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_NAME)));
        institute.setInitials(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_INITIALS)));
        institute.setEmail(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_EMAIL)));
        institute.setPicture(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PICTURE)));
        institute.setFbLink(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_LINK)));
        institute.setFbId(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_ID)));
        institute.setCover(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COVER)));
        institute.setColorOne(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_ONE)));
        institute.setColorTwo(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_TWO)));
        // Location is always set to an empty string rather than read, matching the ContentValues
        // converters.
        institute.setLocation("");
        institute.setStreet(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_STREET)));
        institute.setCityId(data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_ID)));
        institute.setZip(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_ZIP)));
        institute.setPhone(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PHONE)));
        institute.setDescription(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_DESCRIPTION)));
        institute.setWebsite(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_WEBSITE)));
        // Latitude is stored as text. The exact string "0" gives 0 directly, and any other text
        // goes through Double.parseDouble, so "50.08" gives 50.08, while null or non-numeric text
        // throws.
        String latitude = data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LATITUDE));
        institute.setLatitude(latitude.equalsIgnoreCase("0") ? 0 : Double.parseDouble(latitude));
        // Longitude follows the same rule as latitude: "0" maps straight to 0, and anything else
        // is parsed.
        String longitude = data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LONGITUDE));
        institute.setLongitude(longitude.equalsIgnoreCase("0") ? 0 : Double.parseDouble(longitude));
        institute.setCityName(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_NAME)));
    }
    return institute;
}

    /**
     * Gives the list form of cursorToInstituteDTO with the same column mapping and coordinate
     * parsing, one DTO per row in cursor order.
     */
    public static ArrayList<InstituteDTO> cursorToInstituteDTOArray(Cursor data) {
        ArrayList<InstituteDTO> institutesArray = new ArrayList<>();
        // Skipped on an empty cursor, where the loop then runs zero times and the empty list is
        // returned.
        if (data.getCount() > 0)
            data.moveToPosition(-1);
        while (data.moveToNext()) {
            InstituteDTO institute = new InstituteDTO();
            institute.setId(data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_ID)));
            institute.setName(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_NAME)));
            institute.setInitials(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_INITIALS)));
            institute.setEmail(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_EMAIL)));
            institute.setPicture(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PICTURE)));
            institute.setFbLink(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_LINK)));
            institute.setFbId(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_FB_ID)));
            institute.setCover(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COVER)));
            institute.setColorOne(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_ONE)));
            institute.setColorTwo(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_COLOR_TWO)));
            institute.setLocation("");
            institute.setStreet(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_STREET)));
            institute.setCityId(data.getLong(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_ID)));
            institute.setZip(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_ZIP)));
            institute.setPhone(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_PHONE)));
            institute.setDescription(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_DESCRIPTION)));
            institute.setWebsite(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_WEBSITE)));
            String latitude = data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LATITUDE));
            institute.setLatitude(latitude.equalsIgnoreCase("0") ? 0 : Double.parseDouble(latitude));
            String longitude = data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_LONGITUDE));
            institute.setLongitude(longitude.equalsIgnoreCase("0") ? 0 : Double.parseDouble(longitude));
            institute.setCityName(data.getString(data.getColumnIndex(JSONStrings.INSTITUTE_CITY_NAME)));
            institutesArray.add(institute);
        }
        return institutesArray;
    }
}
