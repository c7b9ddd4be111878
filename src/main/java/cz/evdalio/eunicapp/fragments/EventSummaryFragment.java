/*
 * Shows one event's details, read from the hosting activity's intent, and lets the user save it as
 * a favourite. onCreateView must run first: it reads the event and institute extras, matches the
 * institute from MainActivity's fragment list, and prepares an alarm one hour before the start.
 * onCreateOptionsMenu checks the event content provider to decide whether the event is already
 * saved, and hands calendar and share intents to the share provider. onStart fills the views,
 * tints the bars, loads the cover image and sets up a static map preview. The favourites menu item
 * stores or deletes the event and institute rows and sets or cancels the alarm.
 */
package cz.evdalio.eunicapp.fragments;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import cz.evdalio.eunicapp.EventMapActivity;
import cz.evdalio.eunicapp.InfoActivity;
import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.converters.DTOToContentValuesConverter;
import cz.evdalio.eunicapp.customclasses.CustomShareActionProvider;
import cz.evdalio.eunicapp.customclasses.ScheduledService;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class EventSummaryFragment extends Fragment {

    /**
     * Extra keys for the map screen. The initials and colour keys are also read from this screen's
     * own intent, and so is the title key, which is never sent on.
     */
    public static final String EVENT_DTO_EXTRA = "event_dto";
    public static final String EVENT_MAP_INSTITUTE_INITIALS = "initials";
    public static final String EVENT_MAP_INSTITUTE_COLOR = "color";
    public static final String EVENT_MAP_INSTITUTE_TITLE = "title";


    /**
     * Starts false and is reset in onCreateOptionsMenu from whether the provider holds a row for
     * this event; afterwards only the favourites menu item flips it.
     */
    private boolean favorite = false;

    /**
     * This screen's event, from its own intent. The map and button listeners read it when
     * clicked, not when they were created.
     */
    private EventDTO EVENT_DTO = null;
    /**
     * First institute in MainActivity's list whose id equals the event's institute id. It stays
     * null when none matches and is then passed on as null, both when saving and when opening the
     * institute screen.
     */
    private InstituteDTO INSTITUTE_DTO = null;
    /**
     * When the intent lacks one of the extras, these defaults stay.
     */
    private String instituteColor = "#133d8d";
    /**
     * Empty unless the intent carries the title key. If that key is present but holds null, it
     * becomes "ERROR".
     */
    private String instituteTitle = "";
    private String instituteInitials = "";
    /**
     * Fetched through MainActivity's fragment's activity rather than this fragment's own.
     */
    private AlarmManager alarmManager;
    /**
     * Uses the event id cast to int as its request code, so each event gets its own PendingIntent
     * and cancelling on unfavourite hits the same one.
     */
    private PendingIntent pendingAlarmIntent;
    /**
     * Epoch millis one hour before the event start. It is the wake-up time set when the event is
     * favourited.
     */
    private long startingTime;
    private MenuItem favoriteButton;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private View rootView;
    /**
     * Set once in onStart. The null check there keeps later starts from re-adding the marker and
     * listeners.
     */
    private GoogleMap map;

    public EventSummaryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageLoader = ImageLoader.getInstance();

        // Caches in memory and on disk. RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4,
        // halving bitmap memory at the cost of alpha.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        rootView = inflater.inflate(R.layout.fragment_event_summary, container, false);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        // The event arrives under MainActivityFragment's key, not EVENT_DTO_EXTRA.
        EVENT_DTO = (EventDTO) getActivity().getIntent().getSerializableExtra(MainActivityFragment.EVENT_SUMMARY_ACTIVITY_EXTRA);
        // Without an event there is nothing to show, so the hosting activity is asked to finish.
        if (EVENT_DTO == null) {
            getActivity().finish();
        }
        // Each extra is applied only when its key is present; otherwise the field defaults stay.
        if (getActivity().getIntent().getExtras().containsKey(EVENT_MAP_INSTITUTE_INITIALS)) {
            instituteInitials = getActivity().getIntent().getExtras().getString(EVENT_MAP_INSTITUTE_INITIALS);
            if (instituteInitials == null) {
                instituteInitials = "ERROR";
            }
        }
        if (getActivity().getIntent().getExtras().containsKey(EVENT_MAP_INSTITUTE_COLOR)) {
            instituteColor = getActivity().getIntent().getExtras().getString(EVENT_MAP_INSTITUTE_COLOR);
            if (instituteColor == null) {
                instituteColor = "#133d8d";
            }
            // A colour that does not parse falls back the same way; an empty one stays empty.
            try {
                if (instituteColor.length() > 0) {
                    Color.parseColor(instituteColor);
                }
            } catch (IllegalArgumentException e) {
                instituteColor = "#133d8d";
            }
        }
        if (getActivity().getIntent().getExtras().containsKey(EVENT_MAP_INSTITUTE_TITLE)) {
            instituteTitle = getActivity().getIntent().getExtras().getString(EVENT_MAP_INSTITUTE_TITLE);
            if (instituteTitle == null) {
                instituteTitle = "ERROR";
            }
        }
        // Status bar tinting applies only from KitKat up. The institute colour replaces the system
        // colour unless it is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // set a custom tint color for status bar
            int color = getResources().getColor(R.color.eunicapp_system_color);
            if (instituteColor.length() > 0) {
                color = Color.parseColor(instituteColor);
            }
            tintManager.setStatusBarTintColor(color);
        }
        // Linear scan comparing ids with ==; the first match wins.
        ArrayList<InstituteDTO> instituteDTOs = MainActivity.getFragment().institutes;
        for (int i = 0; i < instituteDTOs.size(); i++) {
            InstituteDTO tmpInstituteDTO = instituteDTOs.get(i);
            if (tmpInstituteDTO.getId() == EVENT_DTO.getInstituteId()) {
                INSTITUTE_DTO = tmpInstituteDTO;
                break;
            }
        }
        // Parsed with the resource pattern in the US locale. On a parse failure the stack trace is
        // printed and the calendar keeps the current time, so the alarm time becomes an hour
        // before now.
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.simple_date_format), Locale.US);
        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        try {
            startCalendar.setTime(dateFormat.parse(EVENT_DTO.getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // One hour before the start; 00:30 becomes 23:30 of the day before.
        startCalendar.add(Calendar.HOUR_OF_DAY, -1);
        startingTime = startCalendar.getTimeInMillis();
        alarmManager = (AlarmManager) MainActivity.getFragment().getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getActivity(), ScheduledService.class);
        // Flags 0 means an existing matching PendingIntent is reused as is.
        pendingAlarmIntent = PendingIntent.getService(getActivity(), (int) EVENT_DTO.getId(), alarmIntent, 0);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_summary, menu);
        // Retrieve the share menu item
        MenuItem shareItem = menu.findItem(R.id.action_share);
        // Now get the ShareActionProvider from the item
        CustomShareActionProvider mShareActionProvider = (CustomShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // If the chosen target is the package named below, the intent's action is switched to
        // edit; every other target gets the intent unchanged.
        mShareActionProvider.setOnShareTargetSelectedListener((source, intent) -> {
            if (intent.getComponent()
                    .getPackageName()
                    .equalsIgnoreCase("com.google.android.calendar"))

                intent.setAction(Intent.ACTION_EDIT);
            return true;
        });
        // Get the favorite icon
        favoriteButton = menu.findItem(R.id.action_add_to_favorites);
        // The icon is first set from the field's current value, then set again after the query
        // below recomputes it.
        if (favorite) {
            favoriteButton.setIcon(R.drawable.ic_star_full);
        }
        // Any row with this event's id counts as a favourite; only the row count is used, not the
        // column's value.
        Cursor favoriteCursor = getActivity().getContentResolver().query(EventContentProvider.CONTENT_URI,
                new String[]{"favorite"}, "id = ?",
                new String[]{String.valueOf(EVENT_DTO.getId())}, null);
        favorite = favoriteCursor.getCount() > 0;
        favoriteCursor.close();
        // Both intents from getDefaultIntents go to the provider, calendar first.
        mShareActionProvider.setShareIntent(getDefaultIntents());
        if (favorite) {
            // Selected for favorites
            favoriteButton.setIcon(R.drawable.ic_star_full);
        } else {
            // Not selected for favorites
            favoriteButton.setIcon(R.drawable.ic_star_empty);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are refilled on every start, so they reflect the current fields each time the
        // fragment becomes visible.
        final TextView instituteLink = (TextView) rootView
                .findViewById(R.id.event_summary_goto_institution_button);
        instituteLink.setText(instituteInitials);

        final Typeface typeface = Typeface.createFromAsset(
                getActivity().getAssets(),
                "fonts/RobotoSlab-Light.ttf");
        instituteLink.setTypeface(typeface);
        TextView instituteTextView = (TextView) rootView
                .findViewById(R.id.event_summary_hosted_by);
        instituteTextView.setText(instituteTitle);

        // An empty institute colour falls back to the system colour for both the institute button
        // and the action bar.
        if (instituteColor.length() > 0) {
            instituteLink.setBackgroundColor(Color.parseColor(instituteColor));
            ((ActionBarActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(Color.parseColor(instituteColor)));
        } else {
            instituteLink.setBackgroundColor(getResources().getColor(R.color.eunicapp_system_color));
            ((ActionBarActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.eunicapp_system_color)));
        }

        double lat = EVENT_DTO.getLatitude();
        double lng = EVENT_DTO.getLongitude();

        getActivity().setTitle(EVENT_DTO.getName());

        // Start and end are parsed as in onCreateView. If the start fails to parse, the end is not
        // parsed either, and both keep the current time.
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.simple_date_format), Locale.US);
        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        try {
            startCalendar.setTime(dateFormat.parse(EVENT_DTO.getStartTime()));
            endCalendar.setTime(dateFormat.parse(EVENT_DTO.getEndTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final ImageView image = (ImageView) rootView.findViewById(R.id.event_summary_image);

        // The background shows the institute colour while the cover image loads, or if it never
        // loads.
        if (instituteColor.length() > 0) {
            image.setBackgroundColor(Color.parseColor(instituteColor));
        } else {
            image.setBackgroundColor(getResources().getColor(R.color.eunicapp_system_color));
        }

        imageLoader = ImageLoader.getInstance();
        // The cover string is handed to the image loader, which uses the caching options built in
        // onCreateView.
        imageLoader.displayImage(EVENT_DTO.getCover(), image, options);

        // Map setup runs only once per fragment instance and only if the map fragment yielded a
        // map.
        if (map == null) {
            map = getMapFragment().getMap();
            MapsInitializer.initialize(getActivity());
            // Check if we were successful in obtaining the map.
            if (map != null) {
                map.clear();
                map.setMyLocationEnabled(false);
                // With gestures and zoom controls off, the map is a fixed preview centred on the
                // event at zoom 15; a tap opens the full map screen.
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
                // Returning true consumes the marker click, so the map's default marker behaviour
                // does not run.
                map.setOnMarkerClickListener((Marker marker) -> {
                    Intent intent = new Intent(getActivity(), EventMapActivity.class);
                    // The event, initials and colour are sent to the map screen; the title is not.
                    intent.putExtra(EVENT_DTO_EXTRA, EVENT_DTO);
                    intent.putExtra(EVENT_MAP_INSTITUTE_INITIALS, instituteInitials);
                    intent.putExtra(EVENT_MAP_INSTITUTE_COLOR, instituteColor);
                    startActivity(intent);
                    return true;
                });
                map.setOnMapClickListener((LatLng latLng) -> {
                    Intent intent = new Intent(getActivity(), EventMapActivity.class);
                    intent.putExtra(EVENT_DTO_EXTRA, EVENT_DTO);
                    intent.putExtra(EVENT_MAP_INSTITUTE_INITIALS, instituteInitials);
                    intent.putExtra(EVENT_MAP_INSTITUTE_COLOR, instituteColor);
                    startActivity(intent);
                });
            }
        }

        // The country code decides the display pattern. CZ gets the numeric "d. M. yyyy, H:mm";
        // others get the weekday and month name. Both patterns are formatted in the default
        // locale.
        Locale current = getResources().getConfiguration().locale;
        String dateParseFormat = "EEEE, d LLLL yyyy, H:mm";
        if (current.getCountry().equalsIgnoreCase("CZ")) {
            dateParseFormat = "d. M. yyyy, H:mm";
        }
        SimpleDateFormat startDateFormat = new SimpleDateFormat(dateParseFormat);
        String time = startDateFormat.format(startCalendar.getTime());
        // The end is appended only when it is strictly after the start, so equal times show the
        // start alone. For CZ a line break follows the dash.
        if (startCalendar.before(endCalendar)) {
            SimpleDateFormat endDateFormat = new SimpleDateFormat(dateParseFormat);
            time += " - "+(current.getCountry().equalsIgnoreCase("CZ") ? "\n" : "")
                 + endDateFormat.format(endCalendar.getTime());
        }
        ((TextView) rootView.findViewById(R.id.event_summary_full_address))
                .setText(EVENT_DTO.getStreet());
        ((TextView) rootView.findViewById(R.id.event_summary_city_zone))
                .setText(EVENT_DTO.getCity());
        ((TextView) rootView.findViewById(R.id.event_summary_time))
                .setText(time);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.event_summary_title_text);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.event_summary_text);
        // The system colour is set first so it stays when the institute colour is empty.
        // parseColor then throws StringIndexOutOfBoundsException, a subclass of the caught type.
        descriptionTextView.setLinkTextColor(getResources().getColor(R.color.eunicapp_system_color));
        try {
            descriptionTextView.setLinkTextColor(Color.parseColor(instituteColor));
        } catch (IndexOutOfBoundsException e) {
            Log.e("EUNICAppEventSummary", "Cannot parse institute color");
        }
        descriptionTextView.setText(EVENT_DTO.getDescription());
        titleTextView.setText(EVENT_DTO.getName());
        // The title uses the institute colour with its HSV value cut by 10%. For the default
        // #133d8d, V = 141/255 ≈ 0.553, which becomes ≈ 0.498: the same hue, slightly darker.
        float[] hsv = new float[3];
        try {
            Color.colorToHSV(Color.parseColor(instituteColor), hsv);
        } catch (StringIndexOutOfBoundsException e) {
            // Reached when the colour string is empty.
            Color.colorToHSV(getResources().getColor(R.color.eunicapp_system_color), hsv);
        }
        hsv[2] *= 0.9f;
        titleTextView.setTextColor(Color.HSVToColor(hsv));

        // The institute is stored in MainActivity's fragment's shared SELECTED_INSTITUTE field
        // before InfoActivity starts with INFO_IS_EUNIC_EXTRA false.
        rootView.findViewById(R.id.event_summary_goto_institution_button).setOnClickListener((View v) -> {
            MainActivity.getFragment().SELECTED_INSTITUTE = INSTITUTE_DTO;
            Intent intent = new Intent(getActivity(), InfoActivity.class);
            intent.putExtra(MainActivity.INFO_IS_EUNIC_EXTRA, false);
            startActivity(intent);
        });
    }

    /**
     * Index 0 is the calendar insert intent, which the snackbar's Yes action also uses; index 1 is
     * a plain-text share.
     */
    private Intent[] getDefaultIntents() {
        DateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.simple_date_format), Locale.US);
        Calendar startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar endCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // As in onStart, a failed parse leaves the times at the current moment.
        try {
            startCalendar.setTime(dateFormat.parse(EVENT_DTO.getStartTime()));
            endCalendar.setTime(dateFormat.parse(EVENT_DTO.getEndTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Begin and end are epoch millis from the parsed calendars. The location is "street,
        // city".
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startCalendar.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endCalendar.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, EVENT_DTO.getName())
                .putExtra(CalendarContract.Events.DESCRIPTION, EVENT_DTO.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, EVENT_DTO.getStreet() + ", " +
                        EVENT_DTO.getCity());

        Intent messageIntent = new Intent(Intent.ACTION_SEND);
        messageIntent.putExtra(Intent.EXTRA_SUBJECT, EVENT_DTO.getName());
        // The shared text is a link built from the event's FbId, a newline, then the app link
        // string.
        messageIntent.putExtra(Intent.EXTRA_TEXT, "http://facebook.com/" + EVENT_DTO.getFbId() +
                "\n" + getResources().getString(R.string.my_events_share_eunicapp_link));
        messageIntent.setType("text/plain");

        return new Intent[]{calendarIntent, messageIntent};
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                // The up button simply closes the hosting activity.
                getActivity().finish();
                return true;
            case R.id.action_add_to_favorites:
                // Feedback is chosen from the old value: a toast when removing, the calendar
                // snackbar when adding. The flag flips only after that.
                if (favorite) {
                    favoriteButton.setIcon(R.drawable.ic_star_empty);
                    Toast.makeText(getActivity(), R.string.eventSummaryRemovedFromMyEvents, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    showSnackbar();
                    favoriteButton.setIcon(R.drawable.ic_star_full);
                }
                favorite = !favorite;
                EVENT_DTO.setFavorite(favorite);
                if (favorite) {
                    // RTC_WAKEUP uses wall-clock time and wakes the device. If startingTime has
                    // already passed, AlarmManager fires right away.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, startingTime, pendingAlarmIntent);
                    // The converter's result holds the event row at index 0 and the institute row
                    // at index 1. The city passed is element 0 of the citiesList entry at CITY_ID.
                    ContentValues[] contentValues = DTOToContentValuesConverter.DTOToContentValues(EVENT_DTO,
                            INSTITUTE_DTO,
                            MainActivity.getFragment().citiesList.get(MainActivity.getFragment().CITY_ID)[0]);
                    getActivity().getContentResolver().insert(EventContentProvider.CONTENT_URI,
                            contentValues[0]);
                    getActivity().getContentResolver().insert(InstituteContentProvider.CONTENT_URI,
                            contentValues[1]);
                } else {
                    // Cancels the same PendingIntent built for this event id.
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingAlarmIntent);
                    }
                    getActivity().getContentResolver().delete(EventContentProvider.CONTENT_URI,
                            "id = ?",
                            new String[]{String.valueOf(EVENT_DTO.getId())});
                    // Collects the distinct institute ids still referenced by the saved events
                    // that remain after the delete above.
                    Cursor eventsCursor = getActivity()
                            .getContentResolver()
                            .query(EventContentProvider.CONTENT_URI,
                                    new String[]{"institute_id"},
                                    null,
                                    null,
                                    null);
                    ArrayList<Long> instituteIds = new ArrayList<>();
                    while (eventsCursor.moveToNext()) {
                        long instituteId = eventsCursor.getLong(0);
                        if (!instituteIds.contains(instituteId)) {
                            instituteIds.add(instituteId);
                        }
                    }
                    eventsCursor.close();
                    // Builds a comma list with a trailing comma: ids 3 and 7 give "3,7,", trimmed
                    // to "3,7", so the selection is "id NOT IN (3,7)".
                    StringBuilder builder = new StringBuilder();
                    for (long instituteId : instituteIds) {
                        builder.append(instituteId)
                                .append(",");
                    }
                    // Remove institutes no longer referenced by any saved event
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                        getActivity().getContentResolver().delete(InstituteContentProvider.CONTENT_URI,
                                "id NOT IN (" +
                                        builder.toString() + ")",
                                null);
                    } else {
                        // No saved events remain, so a null selection deletes every institute row.
                        getActivity().getContentResolver().delete(InstituteContentProvider.CONTENT_URI,
                                null,
                                null);
                    }
                }
                return true;
            case R.id.action_share:
                // Shared Action Provider
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    /**
     * The snackbar takes the institute colour, or the system colour when the colour string is
     * empty. It stays until the user answers and cannot be swiped away. Yes opens a chooser for
     * the calendar insert intent; No only dismisses it.
     */
    private void showSnackbar(){
        int color = getResources().getColor(R.color.eunicapp_system_color);
        try{
            color = Color.parseColor(instituteColor);
        }catch (StringIndexOutOfBoundsException e){}

        Snackbar snackbar = Snackbar.with(getActivity().getApplicationContext())
                .text("Saved to My Events.\nAdd to calendar?")
                .type(SnackbarType.MULTI_LINE)
                .textColor(Color.WHITE)
                .color(color)
                .actionLabel("Yes").actionListener(clicked -> {
                    startActivity(Intent.createChooser(
                            getDefaultIntents()[0], "Select calendar app:"));
                })
                .dismissLabel("No")
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .swipeToDismiss(false);

        SnackbarManager.show(snackbar, getActivity());
    }

    /**
     * Below Lollipop the map fragment is looked up through the activity's fragment manager; from
     * Lollipop up, through this fragment's child manager. Both search by the R.id.map id.
     */
    private MapFragment getMapFragment() {
        FragmentManager fm;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }
        return (MapFragment) fm.findFragmentById(R.id.map);
    }
}
