/*
 * Checks that UtilityClass.getNearestEvent weighs a longitude difference by the cosine of the
 * latitude, using events that have only a name and coordinates.
 */
package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.util.UtilityClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilityClassTest {

    /**
     * Sets only the name and coordinates; the other fields keep their defaults.
     */
    private static EventDTO event(String name, double latitude, double longitude) {
        EventDTO event = new EventDTO();
        event.setName(name);
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        return event;
    }

    /** At 60 degrees north a longitude degree is half as long: 0.8 degrees east (44 km) beats 0.5 north (56 km). */
    @Test
    public void nearestEventScalesLongitudeByLatitude() {
        Location me = new Location("gps");
        me.setLatitude(60);
        me.setLongitude(10);
        ArrayList<EventDTO> events = new ArrayList<>(Arrays.asList(event("north", 60.5, 10), event("east", 60, 10.8)));
        // With plain degree differences "north" would win, 0.5 against 0.8. Scaled by cos 60° =
        // 0.5, east is 0.8 × 111 × 0.5 ≈ 44 km, less than 56 km.
        assertEquals("east", UtilityClass.getNearestEvent(events, me).getName());
    }
}
