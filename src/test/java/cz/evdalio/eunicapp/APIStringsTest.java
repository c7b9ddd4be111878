/*
 * Checks the URL builders of APIStrings: text parameters given as null or "" and numbers given as
 * -1 are left out of the query, while 0 counts as a set value. No separator is left after the last
 * parameter, so a URL with no parameters loses its "?" as well.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;

import cz.evdalio.eunicapp.constants.APIStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIStringsTest {

    @Test
    public void urlsLeaveOutUnsetPartsAndDropOnlyTheLastSeparator() {
        // Expected URLs are built on the base URL as it currently stands, whatever another setup
        // pointed it at.
        String b = APIStrings.API_BASE_URL;
        // nothing set: the "?" goes
        assertEquals(b + "institutes/5/events.json", APIStrings.GET_INSTITUTE_EVENTS_URL(5, null, "", "", -1, -1, -1));
        // Only page is set here, so a lone "page=2" follows the "?" with no "&" after it.
        assertEquals(b + "institutes/5/events.json?page=2", APIStrings.GET_INSTITUTE_EVENTS_URL(5, "", "", "", 2, -1, -1));
        // everything set; 0 is a value, not "left out"
        assertEquals(b + "cities/1/events.json?search=jazz&interval_start_at=s&interval_end_at=e&page=0&per_page=20&offset=0",
                APIStrings.GET_CITY_EVENTS_URL(1, "jazz", "s", "e", 0, 20, 0));
        // the coordinates always stay
        assertEquals(b + "events/nearby.json?latitude=50.08&longitude=14.42",
                APIStrings.GET_NEARBY_EVENTS_URL(50.08, 14.42, "", "", "", -1, -1, -1));
        // Only the interval end and per_page are set, and they follow the coordinates.
        assertEquals(b + "events/nearby.json?latitude=50.08&longitude=14.42&interval_end_at=e&per_page=20",
                APIStrings.GET_NEARBY_EVENTS_URL(50.08, 14.42, null, "", "e", -1, 20, -1));
        // The ids are joined with commas into one parameter.
        assertEquals(b + "events/existing.json?ids=4,7", APIStrings.EVENTS_EXISTING_URL(new long[]{4, 7}));
    }
}
