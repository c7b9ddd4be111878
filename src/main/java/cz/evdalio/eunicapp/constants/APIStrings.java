/*
 * Builds the request URLs for the server API as strings. Each of the three event-list builders
 * appends a fixed path, then adds every optional filter as "key=value&" only when it is present,
 * then uses one deleteCharAt to drop the last separator. API_BASE_URL is concatenated on every
 * call, so changing it affects every later URL from the first five builders, while the constants
 * and builders from GET_ALL_EVENTS onward carry their own fixed hosts.
 */
package cz.evdalio.eunicapp.constants;

import android.util.Log;

public final class APIStrings {

    private APIStrings() {
    }

    /** Base of the five API builders below; tests and local runs point it at a stand-in server. */
    public static String API_BASE_URL = "https://api.example:443/api/v1/";

    public static String EVENTS_EXISTING_URL(long[] eventIds) {
        // Joins the ids with commas after "ids=": for {3, 5} the loop yields "...ids=3,5," and the
        // deleteCharAt below leaves "...ids=3,5".
        StringBuilder eventIdString = new StringBuilder(API_BASE_URL + "events/existing.json?ids=");
        for (long id : eventIds) {
            eventIdString.append(id).append(",");
        }
        // drop the trailing separator
        eventIdString.deleteCharAt(eventIdString.length() - 1);
        return eventIdString.toString();
    }

    /**
     * The search term may be null or empty and is then left out, startAt and endAt are left out
     * when empty, and page, perPage and offset are left out when negative, so -1 means omit.
     */
    public static String GET_INSTITUTE_EVENTS_URL(long instituteId, String searchTerm, String startAt, String endAt, int page, int perPage, int offset) {
        StringBuilder url = new StringBuilder(API_BASE_URL + "institutes/")
                .append(instituteId).append("/events.json?");
        if (searchTerm != null && searchTerm.length() > 0)
            url.append("search=").append(searchTerm).append("&");

        if (startAt.length() > 0)
            url.append("interval_start_at=").append(startAt).append("&");
        if (endAt.length() > 0)
            url.append("interval_end_at=").append(endAt).append("&");

        if (page > -1)
            url.append("page=").append(page).append("&");
        if (perPage > -1)
            url.append("per_page=").append(perPage).append("&");
        if (offset > -1)
            url.append("offset=").append(offset).append("&");

        // The last character is always either the "&" after the last filter or, when no filter was
        // added, the "?" itself. For example, id 7 with search "jazz", page 2 and perPage 20 gives
        // "institutes/7/events.json?search=jazz&page=2&per_page=20", and with nothing added it
        // gives "institutes/7/events.json".
        url.deleteCharAt(url.length() - 1);
        Log.e("EUNICAppAPIStrings", "GET_INSTITUTE_EVENTS_URL: " + url.toString());
        return url.toString();
    }

    public static String GET_CITY_URL(double latitude, double longitude) {
        return API_BASE_URL + "cities.json?latitude=" + latitude + "&longitude=" + longitude;
    }

    /**
     * Uses the same filters and omission rules as the institute builder, under the cities path;
     * for int values the >= 0 tests here match the > -1 tests there.
     */
    public static String GET_CITY_EVENTS_URL(long cityId, String searchTerm, String startAt, String endAt, int page, int perPage, int offset) {
        StringBuilder url = new StringBuilder(API_BASE_URL + "cities/")
                .append(cityId).append("/events.json?");

        if (searchTerm != null && searchTerm.length() > 0)
            url.append("search=").append(searchTerm).append("&");

        if (startAt.length() > 0)
            url.append("interval_start_at=").append(startAt).append("&");
        if (endAt.length() > 0)
            url.append("interval_end_at=").append(endAt).append("&");

        if (page >= 0)
            url.append("page=").append(page).append("&");
        if (perPage >= 0)
            url.append("per_page=").append(perPage).append("&");
        if (offset >= 0)
            url.append("offset=").append(offset).append("&");

        url.deleteCharAt(url.length() - 1);
        Log.e("EUNICAppAPIStrings", "GET_CITY_EVENTS_URL: " + url.toString());
        return url.toString();
    }

    public static String GET_NEARBY_EVENTS_URL(double latCurrentLocation, double lngCurrentLocation, String searchTerm, String startAt, String endAt, int page, int perPage, int offset) {
        // The coordinates are always sent and end with "&", so the closing deleteCharAt only ever
        // removes an "&": 50.08 and 14.42 with no filters give
        // "events/nearby.json?latitude=50.08&longitude=14.42".
        StringBuilder url = new StringBuilder(API_BASE_URL + "events/nearby.json?latitude=")
                .append(latCurrentLocation).append("&longitude=").append(lngCurrentLocation).append("&");

        if (searchTerm != null && searchTerm.length() > 0)
            url.append("search=").append(searchTerm).append("&");

        if (startAt.length() > 0)
            url.append("interval_start_at=").append(startAt).append("&");
        if (endAt.length() > 0)
            url.append("interval_end_at=").append(endAt).append("&");

        if (page >= 0)
            url.append("page=").append(page).append("&");
        if (perPage >= 0)
            url.append("per_page=").append(perPage).append("&");
        if (offset >= 0)
            url.append("offset=").append(offset).append("&");

        url.deleteCharAt(url.length() - 1);
        Log.e("EUNICAppAPIStrings", "GET_NEARBY_EVENTS_URL: " + url.toString());
        return url.toString();
    }

    /**
     * This address and the builders and constants after it do not read API_BASE_URL, so changing
     * the base leaves them unchanged.
     */
    public static final String GET_ALL_EVENTS = "http://app.example/api/events/all";

    public static String GET_EVENTS_BY_INSTITUTE_ID(long id) {
        return "";
    }

    public static String GET_EVENT_BY_ID(long id) {
        return "http://legacy.example/event/" + id;
    }

    public static String GET_EVENTS_BY_SEARCH_QUERY_BY_INSTITUTE_ID(long id, String query) {
        // The id and the query are joined into the path exactly as given.
        return "http://legacy.example/events/" + id + "/" + query;
    }

    public static String GET_EVENTS_BY_SEARCH_QUERY(String query) {
        return "http://legacy.example/events/all/" + query;
    }

    public static String GET_ALL_EVENTS_TODAY_BY_INSTITUTE_ID(long id) {
        return "http://legacy.example/events/today/" + id;
    }

    public static String GET_ALL_EVENTS_WEEK_BY_INSTITUTE_ID(long id) {
        return "http://legacy.example/events/week/" + id;
    }

    public static String GET_ALL_EVENTS_MONTH_BY_INSTITUTE_ID(long id) {
        return "http://legacy.example/events/month/" + id;
    }

    public static final String GET_ALL_INSTITUTES = "http://app.example/api/institutes";
    public static final String GET_EUNIC_INFO = "http://app.example/api/about";
}
