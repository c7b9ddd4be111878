/*
 * Holds the shared names that key both the database cursor columns read by the cursor converters
 * and the ContentValues the converters write, plus three table names. Renaming one value changes
 * every lookup on both sides at once. Event and institute keys share several values, such as "id",
 * "name", "latitude" and "ZIP", but each converter fills a separate ContentValues or DTO per
 * table, so they do not collide.
 */
package cz.evdalio.eunicapp.constants;

public final class JSONStrings {

    private JSONStrings() {
    }

    /**
     * EVENT STRINGS
     */
    public static final String EVENT_ID = "id";
    public static final String EVENT_NAME = "name";
    public static final String EVENT_DESCRIPTION = "description";

    /**
     * Stored as an integer: the DTO converters read any nonzero value as true, and both
     * ContentValues converters always write 1.
     */
    public static final String EVENT_FAVORITE = "favorite";
    public static final String EVENT_START_TIME = "started_at";
    public static final String EVENT_END_TIME = "ended_at";
    public static final String EVENT_COVER = "cover_url";
    public static final String EVENT_LOCATION = "location";
    public static final String EVENT_LATITUDE = "latitude";
    public static final String EVENT_LONGITUDE = "longitude";
    public static final String EVENT_FB_ID = "facebook_id";
    public static final String EVENT_INSTITUTE_ID = "institute_id";
    public static final String EVENT_TIMEZONE = "timezone";
    public static final String EVENT_CITY = "city";
    public static final String EVENT_COUNTRY = "country";
    public static final String EVENT_STREET = "street";
    /**
     * Upper case, unlike the other keys; every converter looks the column up by this exact string.
     */
    public static final String EVENT_ZIP = "ZIP";

    public static final String EVENT_TABLE_NAME = "events_table";



    /**
     * INSTITUTE STRINGS
     */
    public static final String INSTITUTE_ID = "id";
    public static final String INSTITUTE_NAME = "name";
    public static final String INSTITUTE_INITIALS = "initials";
    public static final String INSTITUTE_EMAIL = "email";
    public static final String INSTITUTE_PICTURE = "picture_url";
    public static final String INSTITUTE_LOCATION = "location";
    /**
     * The institute converters read this from cursors as text and parse it to a double, while
     * event latitude is read directly with getDouble.
     */
    public static final String INSTITUTE_LATITUDE = "latitude";
    public static final String INSTITUTE_LONGITUDE = "longitude";
    public static final String INSTITUTE_FB_LINK = "facebook_page_url";
    public static final String INSTITUTE_FB_ID = "facebook_id";
    public static final String INSTITUTE_COVER = "cover_picture_url";
    public static final String INSTITUTE_COLOR_ONE = "color1";
    public static final String INSTITUTE_COLOR_TWO = "color2";
    public static final String INSTITUTE_DESCRIPTION = "description";

    public static final String INSTITUTE_WEBSITE = "website_url";
    public static final String INSTITUTE_STREET = "street";
    /**
     * The converters read and write the city id as a long.
     */
    public static final String INSTITUTE_CITY_ID = "city_id";
    public static final String INSTITUTE_ZIP = "ZIP";
    public static final String INSTITUTE_PHONE = "phone";
    /**
     * The single-institute ContentValues writer leaves this key out; only DTOToContentValues adds
     * it, taking it from its own argument.
     */
    public static final String INSTITUTE_CITY_NAME = "city_name";

    public static final String INSTITUTE_TABLE_NAME = "institute_table";

    /**
     * INFO EUNIC STRINGS
     */
    public static final String INSTITUTE_INFO_TABLE_NAME = "info_table";
}
