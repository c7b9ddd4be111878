/*
 * Fetches cities, institutes and events from the web API with Volley and hands them to the main
 * fragment, falling back on rows stored in content providers when there is no connection or a
 * request fails. getCities, loadEvents and loadNearbyEvents each put a spinner at the top of the
 * fragment layout, then either queue a GET request or, when MainActivityFragment.HAS_CONNECTION is
 * false, go straight to stored data or an empty list. Their callbacks remove the spinner and call
 * back into the fragment through getCityList or updateEvents. updateExisting brings stored events
 * in line with the server, deleting the ones it no longer returns and cancelling their alarms. All
 * methods share the one fragment given to the constructor.
 */
package cz.evdalio.eunicapp.util;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.constants.APIStrings;
import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.converters.JSONToDTOConverter;
import cz.evdalio.eunicapp.converters.JsonToContentValuesConverter;
import cz.evdalio.eunicapp.customclasses.ScheduledService;
import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteInfoContentProvider;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import io.fabric.sdk.android.services.network.UrlUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
    /**
     * Every method reads the activity, layout and callbacks through this fragment, and most cast
     * it to MainActivityFragment, so it must be that type.
     */
    private Fragment fragment;


    public NetworkManager(final Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Loads the city list for a position. Online, the server answers with cities, their
     * institutes, the nearest city, an in-radius flag and app info. Offline, or after a failed
     * request, getCitiesOffline rebuilds the list from stored institutes.
     */
    public void getCities(final double latitude, final double longitude) {
        final LinearLayout mainFragView = ((MainActivityFragment) fragment).getMainFragmentLayout();
        final LinearLayout progressBarLayout = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.loader, null);

        // Any spinner already present is removed before a fresh one is inserted at index 0, so
        // repeated calls do not stack loaders.
        if (mainFragView.findViewById(R.id.progressBar) != null) {
            mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
        }
        if (mainFragView.findViewById(R.id.progressBar) == null) {
            mainFragView.addView(progressBarLayout, 0);
        }

        String url = APIStrings.GET_CITY_URL(latitude, longitude);

        if (MainActivityFragment.HAS_CONNECTION) {
            RequestQueue queue = Volley.newRequestQueue(fragment.getActivity());
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response can arrive after the fragment is detached. Without an
                            // activity there is no content resolver or view to update, so the
                            // whole result is then dropped.
                            if (fragment != null && fragment.getActivity() != null) {
                                try {
                                    // A LinkedHashMap keeps cities in server order. A repeated id
                                    // overwrites the name and coordinates but keeps its first
                                    // position.
                                    LinkedHashMap<Long, String[]> citiesHashMap = new LinkedHashMap<>();
                                    ArrayList<InstituteDTO> institutes = new ArrayList<>();
                                    JSONArray cities = response.getJSONArray("cities");
                                    for (int i = 0; i < cities.length(); i++) {
                                        citiesHashMap.put(cities.getJSONObject(i).getLong("id"), new String[]{cities.getJSONObject(i).getString("name"), cities.getJSONObject(i).getString("latitude"),
                                                cities.getJSONObject(i).getString("longitude")});
                                        // Each city's institutes are converted with that city's
                                        // name and added to one flat list that goes to the
                                        // fragment together with the map.
                                        institutes.addAll(JSONToDTOConverter.getInstituteDTOs(cities.getJSONObject(i).getJSONArray("institutes"), cities.getJSONObject(i).getString("name")));
                                    }

                                    // The converter takes an array, so the single app_info object
                                    // is wrapped in a one-element array and only element 0 of the
                                    // result is used.
                                    JSONArray infoInstituteArray = new JSONArray();
                                    infoInstituteArray.put(response.getJSONObject("app_info"));
                                    // The id of nearest_city becomes the default selection. The
                                    // in_radius flag passed next tells the fragment whether that
                                    // city counts as close.
                                    long defaultCityId = response.getJSONObject("nearest_city").getLong("id");

                                    ((MainActivityFragment) fragment).getCityList(citiesHashMap, defaultCityId, response.getBoolean("in_radius"), institutes);

                                    ContentValues contentValues = JsonToContentValuesConverter.instituteJsonArrayToContentValues(infoInstituteArray)[0];
                                    contentValues.put("city_name", infoInstituteArray.getJSONObject(0).getString("city"));

                                    // Deleting before inserting keeps the info table at a single
                                    // row. A JSONException thrown after getCityList has run leaves
                                    // the list shown but this row unchanged.
                                    fragment.getActivity().getContentResolver().delete(InstituteInfoContentProvider.CONTENT_URI, null, null);
                                    fragment.getActivity().getContentResolver().insert(InstituteInfoContentProvider.CONTENT_URI, contentValues);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The spinner is removed after both success and a parse error,
                                // because the catch does not return.
                                mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (fragment != null && fragment.getActivity() != null) {
                        mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                        try {
                            // A NullPointerException from the toast or the offline reload is
                            // swallowed. The log line below is still written even when the
                            // fragment is gone.
                            Toast.makeText(fragment.getActivity(), "Network error. Please, reload data", Toast.LENGTH_SHORT).show();
                            getCitiesOffline();
                        } catch (NullPointerException e) {
                        }
                    }
                    Log.e("EUNICAppNetworkManager", "Cannot resolve data from the server");
                }
            });
            getRequest.setShouldCache(false);
            // Volley adds timeout × multiplier to the timeout on each retry, so 25 s with
            // multiplier 1.0 doubles: 25, 50, 100, 200, 400 and 800 s across the first try and
            // five retries before the error listener runs.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 5, 1.0f));
            queue.add(getRequest);
        } else {
            // With no connection no request is made, so the spinner added above is taken down at
            // once.
            mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
            getCitiesOffline();
        }
    }

    /**
     * Builds the same arguments getCityList gets online, using only stored institutes and the last
     * known location in MainActivity's fragment.
     */
    public void getCitiesOffline() {
        LinkedHashMap<Long, String[]> citiesHashMap = new LinkedHashMap<>();
        ArrayList<InstituteDTO> institutes = new ArrayList<>();
        Cursor institutesCursor = fragment.getActivity().getContentResolver().query(InstituteContentProvider.CONTENT_URI, null, null, null, null);

        if (institutesCursor != null) {
            institutes = CursorToDTOConverter.cursorToInstituteDTOArray(institutesCursor);

            for (InstituteDTO institute : institutes) {
                // Each institute writes its city's entry, so a city's stored name and coordinates
                // are those of its last institute in cursor order.
                citiesHashMap.put(institute.getCityId(), new String[]{institute.getCityName(), String.valueOf(institute.getLatitude()),
                        String.valueOf(institute.getLongitude())});
            }

            institutesCursor.close();

            // Nearest city by squared distance from the current location to the averaged coordinates
            LatLng gps = MainActivity.getFragment().LOCATION;
            Cursor nearestCityIdCursor = fragment.getActivity().getContentResolver().query(InstituteContentProvider.CONTENT_URI, new String[]{
                    "((" + gps.latitude + " - avg(latitude)) * (" + gps.latitude + " - avg(latitude))) + ((" +
                            gps.longitude + " - avg(longitude)) * (" +
                            gps.longitude + " - avg(longitude))) as distance",
                    "city_id"}, null, null, "distance ASC");
            // With nothing stored there is no row: city 0 and "not in radius", as with no cursor.
            boolean found = nearestCityIdCursor.moveToNext();
            // The squared distance is read as a whole number and compared with 100 below. For
            // example, location 50.0, 14.4 and averages 49.2, 16.6 give 0.64 + 4.84 = 5.48, read
            // as 5, which counts as in radius.
            long distance = found ? nearestCityIdCursor.getLong(0) : 100;
            long nearestCityId = found ? nearestCityIdCursor.getLong(1) : 0;
            nearestCityIdCursor.close();

            // isAdded guards the cast and callback, because this method also runs from error
            // listeners after the fragment may have been removed.
            if (fragment.isAdded()) {
                ((MainActivityFragment) fragment).getCityList(citiesHashMap, nearestCityId, distance < 100, institutes);
            }
        } else {
            if (fragment.isAdded()) {
                ((MainActivityFragment) fragment).getCityList(citiesHashMap, 0, false, institutes);
            }
        }
    }

    /**
     * Sends the ids of all stored events to the server and treats the events it returns as those
     * that still exist. Nothing is sent when offline or when no events are stored.
     */
    public void updateExisting() {
        if (MainActivityFragment.HAS_CONNECTION) {
            RequestQueue queue = Volley.newRequestQueue(fragment.getActivity());
            Cursor eventCursor = fragment.getActivity().getContentResolver().query(EventContentProvider.CONTENT_URI, new String[]{"id"}, null, null, null);
            if (eventCursor.getCount() > 0) {
                long[] storedEventIds = new long[eventCursor.getCount()];
                while (eventCursor.moveToNext()) {
                    // The cursor position is used as the array index, so the array is filled from
                    // 0 to getCount() - 1 in query order.
                    storedEventIds[eventCursor.getPosition()] = eventCursor.getLong(0);
                }
                String url = APIStrings.EVENTS_EXISTING_URL(storedEventIds);

                JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (fragment != null && fragment.getActivity() != null) {
                            try {
                                JSONArray events = response.getJSONArray("events");

                                ArrayList<Long> eventIds = new ArrayList<>();
                                JSONArray institutes = new JSONArray();
                                ArrayList<Long> instituteIds = new ArrayList<>();

                                for (int i = 0; i < events.length(); i++) {
                                    eventIds.add(events.getJSONObject(i).getLong("id"));
                                    // Institutes are collected once per id. Several events of one
                                    // institute add a single institute object to the batch.
                                    if (!instituteIds.contains(events.getJSONObject(i).getJSONObject("institute").getLong("id"))) {
                                        institutes.put(events.getJSONObject(i).getJSONObject("institute"));
                                        instituteIds.add(events.getJSONObject(i).getJSONObject("institute").getLong("id"));
                                    }
                                }

                                StringBuilder eventsNotContained = new StringBuilder();
                                AlarmManager alarmMgr = (AlarmManager) MainActivity.getFragment().getActivity().getSystemService(Context.ALARM_SERVICE);
                                // Stored ids missing from the response are removed locally. For
                                // stored 3, 7 and 9 with 3 and 9 returned, the builder holds "7,"
                                // and the delete below runs with "id IN (7)".
                                for (long id : storedEventIds) {
                                    if (!eventIds.contains(id)) {
                                        eventsNotContained.append(id).append(",");

                                        Intent alarmIntent = new Intent(fragment.getActivity(), ScheduledService.class);

                                        // cancel only finds an alarm whose PendingIntent matches:
                                        // same ScheduledService component and request code (int)
                                        // id. Scheduling must use the same pair.
                                        PendingIntent alarmPendingIntent = PendingIntent.getService(fragment.getActivity(), (int) id, alarmIntent, 0);
                                        alarmMgr.cancel(alarmPendingIntent);
                                    }
                                }

                                if (eventsNotContained.length() > 0) {
                                    // The trailing comma is dropped so the list is valid inside IN
                                    // (...).
                                    eventsNotContained.deleteCharAt(eventsNotContained.length() - 1);
                                    fragment.getActivity().getContentResolver().delete(EventContentProvider.CONTENT_URI, "id IN (" + eventsNotContained.toString() + ")", null);
                                }


                                ContentValues[] eventContentValues = JsonToContentValuesConverter.eventJsonArrayToContentValues(events);
                                ContentValues[] instituteContentValues = JsonToContentValuesConverter.instituteJsonArrayToContentValues(institutes);

                                ArrayList<ContentProviderOperation> eventContentProviderOPs = new ArrayList<>();
                                ArrayList<ContentProviderOperation> instituteContentProviderOPs = new ArrayList<>();

                                for (ContentValues contentValues : eventContentValues) {
                                    // Returned events are already stored, so each row is updated
                                    // in place by id rather than inserted. Rows for ids the server
                                    // did not return stay as they are.
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(EventContentProvider.CONTENT_URI);
                                    builder.withSelection("id = ?", new String[]{contentValues.getAsString("id")});
                                    builder.withValues(contentValues);
                                    eventContentProviderOPs.add(builder.build());
                                }

                                for (ContentValues contentValues : instituteContentValues) {
                                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(InstituteContentProvider.CONTENT_URI);
                                    builder.withSelection("id = ?", new String[]{contentValues.getAsString("id")});
                                    builder.withValues(contentValues);
                                    instituteContentProviderOPs.add(builder.build());
                                }

                                // The two batches go to separate authorities and are applied one
                                // after the other. If the institute batch fails, the event updates
                                // already applied remain.
                                fragment.getActivity().getContentResolver().applyBatch(EventContentProvider.AUTHORITY, eventContentProviderOPs);
                                fragment.getActivity().getContentResolver().applyBatch(InstituteContentProvider.AUTHORITY, instituteContentProviderOPs);

                            } catch (JSONException | RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("EUNICAppNetworkManager", "Cannot resolve data from the server");
                    }
                });

                getRequest.setShouldCache(false);
                getRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 5, 1.0f));
                queue.add(getRequest);
            }
            // The cursor is closed whether or not a request was queued. The request only captured
            // the id array, not the cursor.
            eventCursor.close();
        }
    }

    /**
     * Loads one page of events for a city (cityOrInstitute true) or a single institute (false),
     * filtered by search text and date range. A network error falls back to stored events.
     */
    public void loadEvents(final long locationId, final String searchString, final String startAt, final String endAt, final int page, final int eventsPerPage, final int offset, final boolean cityOrInstitute) {
        final LinearLayout mainFragView = ((MainActivityFragment) fragment).getMainFragmentLayout();
        // Unlike getCities, an existing spinner is kept and no second one is added.
        final LinearLayout progressBarLayout = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.loader, null);

        if (mainFragView.findViewById(R.id.progressBar) == null) {
            mainFragView.addView(progressBarLayout, 0);
        }

        if (MainActivityFragment.HAS_CONNECTION) {
            String url;
            if (cityOrInstitute) {
                // The search text is percent-encoded before it goes into the query string, so
                // spaces and symbols survive the URL.
                url = APIStrings.GET_CITY_EVENTS_URL(locationId, UrlUtils.percentEncode(searchString), startAt, endAt, page, eventsPerPage, offset);
            } else {
                url = APIStrings.GET_INSTITUTE_EVENTS_URL(locationId, UrlUtils.percentEncode(searchString), startAt, endAt, page, eventsPerPage, offset);
            }
            RequestQueue queue = Volley.newRequestQueue(fragment.getActivity());
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (fragment != null && fragment.getActivity() != null) {
                                try {
                                    JSONArray events = response.getJSONArray("events");
                                    ArrayList<EventDTO> eventDTOs = JSONToDTOConverter.getEventDTOs(events);
                                    Log.e("EUNICAppAPIStrings", "events.size(): " + eventDTOs.size());
                                    if (fragment.isAdded()) {
                                        ((MainActivityFragment) fragment).updateEvents(eventDTOs);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (fragment != null && fragment.getActivity() != null) {
                        mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                        // The offline result is shown first, then the toast if the fragment is
                        // still attached.
                        loadEventsOffline(locationId, page, cityOrInstitute);
                        if (fragment.isAdded()) {
                            Toast.makeText(fragment.getActivity(), "Network error. Please, reload data", Toast.LENGTH_SHORT).show();
                        }
                    }
                    Log.e("EUNICAppNetworkManager", "Cannot resolve data from the server");
                }
            });
            getRequest.setShouldCache(false);
            getRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 5, 1.0f));
            queue.add(getRequest);
        } else {
            mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
            loadEventsOffline(locationId, page, cityOrInstitute);
        }
    }

    /**
     * Stored events are not paged. The whole matching set is returned as page 1 or below, and any
     * later page gets an empty list, so scrolling does not repeat the cached events.
     */
    private void loadEventsOffline(final long locationId, final int page, final boolean cityOrInstitute) {
        if (page <= 1) {
            // For a city, every institute with that city_id is collected. For an institute, the id
            // itself is matched, giving at most that one institute.
            String where = cityOrInstitute ? "city_id = ?" : "id = ?";
            Cursor institutesCursor = fragment.getActivity().getContentResolver().query(InstituteContentProvider.CONTENT_URI,
                    new String[]{"id"}, where, new String[]{String.valueOf(locationId)}, null);

            if (institutesCursor != null && institutesCursor.getCount() > 0) {
                ArrayList<Long> instituteIds = new ArrayList<>();
                while (institutesCursor.moveToNext()) {
                    instituteIds.add(institutesCursor.getLong(0));
                }
                institutesCursor.close();

                StringBuilder instituteIdsString = new StringBuilder();
                for (Long id : instituteIds) {
                    instituteIdsString.append(id).append(",");
                }
                // The count check above guarantees at least one id, so removing the last comma is
                // safe. Ids 4 and 5 give "4,5".
                instituteIdsString.deleteCharAt(instituteIdsString.length() - 1);

                if (fragment.isAdded()) {
                    Cursor eventCursor = fragment.getActivity().getContentResolver().query(EventContentProvider.CONTENT_URI, null,
                            "institute_id IN (" + instituteIdsString.toString() + ")", null, null);
                    ((MainActivityFragment) fragment).updateEvents(CursorToDTOConverter.cursorToEventDTOArray(eventCursor));

                    eventCursor.close();
                }

            } else {
                // No stored institute matches, so the fragment is given an empty list instead of
                // old content.
                if (institutesCursor != null) {
                    institutesCursor.close();
                }
                if (fragment.isAdded()) {
                    ((MainActivityFragment) fragment).updateEvents(new ArrayList<EventDTO>());
                }
            }
        } else {
            if (fragment.isAdded()) {
                ((MainActivityFragment) fragment).updateEvents(new ArrayList<EventDTO>());
            }

        }

    }

    /**
     * Loads events near a coordinate with the same search, date and paging parameters as
     * loadEvents. There is no stored fallback: a failure or missing connection yields an empty
     * list.
     */
    public void loadNearbyEvents(final double latitude, final double longitude, final String searchString, final String startAt, final String endAt, final int page, final int eventsPerPage, final int offset) {
        final LinearLayout mainFragView = ((MainActivityFragment) fragment).getMainFragmentLayout();
        final LinearLayout progressBarLayout = (LinearLayout) fragment.getActivity().getLayoutInflater().inflate(R.layout.loader, null);

        if (mainFragView.findViewById(R.id.progressBar) == null) {
            mainFragView.addView(progressBarLayout, 0);
        }

        if (MainActivityFragment.HAS_CONNECTION) {
            String url = APIStrings.GET_NEARBY_EVENTS_URL(latitude, longitude, UrlUtils.percentEncode(searchString), startAt, endAt, page, eventsPerPage, offset);
            RequestQueue queue = Volley.newRequestQueue(fragment.getActivity());
            JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (fragment != null && fragment.getActivity() != null) {
                                try {
                                    JSONArray events = response.getJSONArray("events");
                                    ArrayList<EventDTO> eventDTOs = JSONToDTOConverter.getEventDTOs(events);
                                    if (fragment.isAdded()) {
                                        ((MainActivityFragment) fragment).updateEvents(eventDTOs);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (fragment != null && fragment.getActivity() != null) {
                        mainFragView.removeView(mainFragView.findViewById(R.id.progressBar));
                        ((MainActivityFragment) fragment).updateEvents(new ArrayList<EventDTO>());
                        if (fragment.isAdded()) {
                            Toast.makeText(fragment.getActivity(), "Network error. Please, reload data", Toast.LENGTH_SHORT).show();
                        }
                    }
                    Log.e("EUNICAppNetworkManager", "Cannot resolve data from the server");
                }
            });
            getRequest.setShouldCache(false);
            getRequest.setRetryPolicy(new DefaultRetryPolicy(25 * 1000, 5, 1.0f));
            queue.add(getRequest);
        } else {
            // With no connection the spinner added above is not removed here; only the empty list
            // is delivered.
            if (fragment.isAdded()) {
                ((MainActivityFragment) fragment).updateEvents(new ArrayList<EventDTO>());
            }
        }
    }
}
