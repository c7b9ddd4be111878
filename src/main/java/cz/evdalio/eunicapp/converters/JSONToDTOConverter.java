/*
 * Turns JSONArray responses into lists of EventDTO and InstituteDTO objects by reading each
 * element's fields by key and passing them to setters. Both methods are static and share no state.
 * An element that is missing a required key, or has a value of the wrong type, throws
 * JSONException inside the loop and is left out, so the list can be shorter than the array.
 * Institutes are also deduplicated by id and given the caller's city name.
 */
package cz.evdalio.eunicapp.converters;

import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class provides static methods for converting the JSON to DTO.
 */
public class JSONToDTOConverter {

    /**
     * The method for converting the events to its DTO.
     * @param arr JSONArray of events.
     * @return ArrayList<EventDTO> list of event parsed from the JSON.
     */
    public static ArrayList<EventDTO> getEventDTOs(JSONArray arr){
        // Only elements that parsed completely are added, and an empty array yields an empty list
        // rather than null.
        ArrayList<EventDTO> events = new ArrayList<>();
        for(int i = 0; i<arr.length(); i++){
            try {
                EventDTO e = new EventDTO();
                JSONObject o = arr.getJSONObject(i);
                e.setId(o.getLong("id"));
                // The institute id comes from a nested institute object, so an event without one,
                // or whose institute has no id, is skipped as a whole.
                e.setInstituteId(o.getJSONObject("institute").getLong("id"));
                e.setName(o.getString("name"));
                e.setStartTime(o.getString("started_at"));
                e.setEndTime(o.getString("ended_at"));
                e.setTimezone(o.getString("timezone"));
                e.setLocation(o.getString("location"));
                e.setFbId(o.getString("facebook_id"));
                e.setCover(o.getString("cover_url"));
                e.setDescription(o.getString("description"));
                e.setCity(o.getString("city"));
                e.setCountry(o.getString("country"));
                e.setLatitude(o.getDouble("latitude"));
                e.setLongitude(o.getDouble("longitude"));
                e.setStreet(o.getString("street"));
                e.setZip(o.getString("ZIP"));
                // Newly parsed events always start as not favourite, because the JSON carries no
                // such flag.
                e.setFavorite(false);
                events.add(e);
            } catch (JSONException e) {
                // The message is read but not logged or rethrown, so the failing element is
                // dropped silently and the loop moves on to the next index.
                e.getMessage();
            }
        }
        return events;
    }

    /**
     * The method for converting the institutes to its DTO.
     * @param arr JSONArray of institutes.
     * @param cityName the name of the city of the institutes.
     * @return ArrayList<InstituteDTO> list of institutes parsed from the JSON.
     */
    public static ArrayList<InstituteDTO> getInstituteDTOs(JSONArray arr,
                                                           String cityName){
        ArrayList<InstituteDTO> institutes = new ArrayList<>();
        // Holds the ids already added. contains compares boxed Long values with equals, so for ids
        // 5, 7, 5 the third element is skipped and two institutes are returned.
        ArrayList<Long> ids = new ArrayList<>();
        for(int i = 0; i<arr.length(); i++) {
            try {
                if (!ids.contains(arr.getJSONObject(i).getLong("id"))) {
                    InstituteDTO ins = new InstituteDTO();
                    // Each field re-reads the element with getJSONObject(i), and the first missing
                    // key drops the whole institute before it is added or its id is recorded.
                    ins.setId(arr.getJSONObject(i).getLong("id"));
                    ins.setName(arr.getJSONObject(i).getString("name"));
                    ins.setInitials(arr.getJSONObject(i).getString("initials"));
                    ins.setEmail(arr.getJSONObject(i).getString("email"));
                    ins.setPicture(arr.getJSONObject(i).getString("picture_url"));
                    ins.setFbLink(arr.getJSONObject(i).getString("facebook_page_url"));
                    ins.setFbId(arr.getJSONObject(i).getString("facebook_id"));
                    ins.setCover(arr.getJSONObject(i).getString("cover_picture_url"));
                    ins.setColorOne(arr.getJSONObject(i).getString("color1"));
                    ins.setColorTwo(arr.getJSONObject(i).getString("color2"));
                    // Location is not read from the JSON and is always an empty string.
                    ins.setLocation("");
                    ins.setStreet(arr.getJSONObject(i).getString("street"));
                    // city_id is required here, so a missing or non-numeric value skips the
                    // institute, whereas the ContentValues converter stores -1 instead.
                    ins.setCityId(arr.getJSONObject(i).getLong("city_id"));
                    ins.setZip(arr.getJSONObject(i).getString("ZIP"));
                    ins.setPhone(arr.getJSONObject(i).getString("phone"));
                    ins.setDescription(arr.getJSONObject(i).getString("description"));
                    ins.setWebsite(arr.getJSONObject(i).getString("website_url"));
                    ins.setLatitude(arr.getJSONObject(i).getDouble("latitude"));
                    ins.setLongitude(arr.getJSONObject(i).getDouble("longitude"));
                    // The city name is not in the JSON, so every institute in this batch gets the
                    // same value from the caller.
                    ins.setCityName(cityName);
                    institutes.add(ins);
                    // The id is recorded only after a successful add, so a failed element does not
                    // block a later valid one with the same id.
                    ids.add(ins.getId());
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        }
        return institutes;
    }
}
