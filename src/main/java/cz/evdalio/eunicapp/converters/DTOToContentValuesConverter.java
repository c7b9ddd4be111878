/*
 * Turns EventDTO and InstituteDTO objects into ContentValues keyed by the JSONStrings names, ready
 * for a database write. The two single-object overloads map fields one to one, with the event
 * favorite fixed at 1 and the institute location fixed at an empty string. DTOToContentValues
 * calls both overloads and adds the institute city name, which the institute overload leaves out.
 */
package cz.evdalio.eunicapp.converters;

import android.content.ContentValues;

import cz.evdalio.eunicapp.constants.JSONStrings;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

public final class DTOToContentValuesConverter {

    private DTOToContentValuesConverter() {
    }

    /**
     * Overloaded by parameter type, so the DTO's static type decides whether the event or the
     * institute mapping runs.
     */
    public static ContentValues DTOToContentValue(EventDTO event) {
        ContentValues events = new ContentValues();
        events.put(JSONStrings.EVENT_ID, event.getId());
        events.put(JSONStrings.EVENT_INSTITUTE_ID, event.getInstituteId());
        events.put(JSONStrings.EVENT_NAME, event.getName());
        events.put(JSONStrings.EVENT_START_TIME, event.getStartTime());
        events.put(JSONStrings.EVENT_END_TIME, event.getEndTime());
        events.put(JSONStrings.EVENT_TIMEZONE, event.getTimezone());
        events.put(JSONStrings.EVENT_LOCATION, event.getLocation());
        events.put(JSONStrings.EVENT_FB_ID, event.getFbId());
        events.put(JSONStrings.EVENT_COVER, event.getCover());
        events.put(JSONStrings.EVENT_DESCRIPTION, event.getDescription());
        events.put(JSONStrings.EVENT_CITY, event.getCity());
        events.put(JSONStrings.EVENT_COUNTRY, event.getCountry());
        events.put(JSONStrings.EVENT_LATITUDE, event.getLatitude());
        events.put(JSONStrings.EVENT_LONGITUDE, event.getLongitude());
        events.put(JSONStrings.EVENT_STREET, event.getStreet());
        events.put(JSONStrings.EVENT_ZIP, event.getZip());
        // Whatever the DTO's own favorite flag holds, the row is written with 1, so saving an
        // event through this method always marks it as a favorite.
        events.put(JSONStrings.EVENT_FAVORITE, 1);
        return events;
    }


    /**
     * Writes no city name key; a caller that needs one uses DTOToContentValues or adds
     * INSTITUTE_CITY_NAME itself.
     */
    public static ContentValues DTOToContentValue(InstituteDTO institute) {
        ContentValues institutes = new ContentValues();
        institutes.put(JSONStrings.INSTITUTE_ID, institute.getId());
        institutes.put(JSONStrings.INSTITUTE_NAME, institute.getName());
        institutes.put(JSONStrings.INSTITUTE_INITIALS, institute.getInitials());
        institutes.put(JSONStrings.INSTITUTE_EMAIL, institute.getEmail());
        institutes.put(JSONStrings.INSTITUTE_PICTURE, institute.getPicture());
        institutes.put(JSONStrings.INSTITUTE_FB_ID, institute.getFbId());
        institutes.put(JSONStrings.INSTITUTE_FB_LINK, institute.getFbLink());
        institutes.put(JSONStrings.INSTITUTE_COVER, institute.getCover());
        institutes.put(JSONStrings.INSTITUTE_COLOR_ONE, institute.getColorOne());
        institutes.put(JSONStrings.INSTITUTE_COLOR_TWO, institute.getColorTwo());
        // Written as an empty string regardless of the DTO, the same as in both cursor converters.
        institutes.put(JSONStrings.INSTITUTE_LOCATION, "");
        institutes.put(JSONStrings.INSTITUTE_STREET, institute.getStreet());
        institutes.put(JSONStrings.INSTITUTE_CITY_ID, institute.getCityId());
        institutes.put(JSONStrings.INSTITUTE_WEBSITE, institute.getWebsite());
        institutes.put(JSONStrings.INSTITUTE_ZIP, institute.getZip());
        institutes.put(JSONStrings.INSTITUTE_PHONE, institute.getPhone());
        institutes.put(JSONStrings.INSTITUTE_DESCRIPTION, institute.getDescription());
        institutes.put(JSONStrings.INSTITUTE_LATITUDE, institute.getLatitude());
        institutes.put(JSONStrings.INSTITUTE_LONGITUDE, institute.getLongitude());
        return institutes;
    }

    /**
     * Returns exactly two entries in fixed order: index 0 holds the event's values, and index 1
     * holds the institute's values with city_name set from cityName. The position is the only
     * thing in the array that marks which entry is which.
     */
    public static ContentValues[] DTOToContentValues(EventDTO event, InstituteDTO institute, String cityName) {
        ContentValues[] contentValues = new ContentValues[2];
        contentValues[0] = DTOToContentValue(event);
        ContentValues inst = DTOToContentValue(institute);
        inst.put(JSONStrings.INSTITUTE_CITY_NAME, cityName);
        contentValues[1] = inst;
        return contentValues;
    }


}
