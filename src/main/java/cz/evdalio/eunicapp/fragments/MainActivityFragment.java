/*
 * Runs the main event-browsing screen. It builds a list tab and a map tab, a date filter in the
 * action bar's list navigation, a search view and an expandable drawer of cities and institutes,
 * and keeps the current query in public fields: city, institute or nearby location, search text,
 * date window and page. Loading is chained: onConnected finds a location and asks the network
 * manager for cities, getCityList stores cities and institutes and starts a nearby load, and
 * updateEvents receives each page, rebuilds the drawer, fills the list and adds map markers. Every
 * action that changes the query sets PAGE to 1 and clears ALL_EVENTS before calling one of the
 * three load methods, so a first page replaces earlier results instead of adding to them.
 */
package cz.evdalio.eunicapp.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import cz.evdalio.eunicapp.EventSummaryActivity;
import cz.evdalio.eunicapp.InfoActivity;
import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.MyEventsActivity;
import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.customclasses.CustomSpinnerAdapter;
import cz.evdalio.eunicapp.customclasses.DrawerExpandableArrayAdapter;
import cz.evdalio.eunicapp.customclasses.ObservableScrollView;
import cz.evdalio.eunicapp.customclasses.ScreenSpecsClass;
import cz.evdalio.eunicapp.customclasses.TypefaceSpan;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;
import cz.evdalio.eunicapp.util.NetworkManager;
import cz.evdalio.eunicapp.util.PopulateLayoutTask;
import cz.evdalio.eunicapp.util.UtilityClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**A Fragment which handles the whole business logic*/
public class MainActivityFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Is used for for launching other activities on click on item
     */
    public final static String EVENT_SUMMARY_ACTIVITY_EXTRA = "event_id";
    /**
     * TAG for listTab
     */
    public final static String LIST_TAB_HOST_TAG = "listTag";
    /**
     * TAG for mapTab
     */
    public final static String MAP_TAB_HOST_TAG = "mapTag";
    /**
     * Request location TAG
     */
    public final static int REQUEST_LOCATION = 372;
    /**
     * Specification for screen, calculates how many items can fit on it
     */
    public static ScreenSpecsClass SCREEN_SPECS;
    /**
     * Network Manager for this Fragment object
     */
    public static NetworkManager networkManager;
    /**
     * Check for connection available TAG
     */
    public static boolean HAS_CONNECTION = false;
    /**
     * Used to save state when device is rotated
     */
    private static final String IS_MAP_CHOSEN_TAG = "ismapchoosen";
    /**
     * Marks if map is chosen at the moment
     */
    private static boolean isMapChosen = false;
    /**
     * Counts how many rows can be populated
     */
    public static final int ROW_NUM = 10;

    /**
     * Current page number
     */
    public int PAGE = 1;
    /**
     * Number of current selected city
     */
    public long CITY_ID = -1;
    /**
     * Timestamp
     */
    public String END_AT = "";
    /**
     * Timestamp
     */
    public String START_AT = "";
    /**
     * Marks what keywords user entered into search field
     */
    public String SEARCH_STRING = "";
    /**
     * Contains ID of nearest city
     */
    public long NEAREST_CITY_ID = -1;
    /**
     * Is required for loading EUNIC events or nearbt events
     */
    public boolean NEARBY_EVENTS = true;
    /**
     * Used for filter by nearby
     */
    public LatLng LOCATION = new LatLng(0, 0);
    /**
     * Used in populate task, stores all events
     */
    public ArrayList<EventDTO> ALL_EVENTS = new ArrayList<EventDTO>();
    /**
     * Contains all institutes
     */
    public ArrayList<InstituteDTO> institutes = new ArrayList<>();
    /**
     * Contains all cities
     */
    public LinkedHashMap<Long, String[]> citiesList = new LinkedHashMap<Long, String[]>();
    /**
     * Selected institute object
     */
    public InstituteDTO SELECTED_INSTITUTE;
    /**
     * How many items on page
     */
    public int PAGE_SIZE;
    /**
     * What index is selected in left drawer
     */
    public int DRAWER_INDEX;
    /**
     * reference for to drawer_layout
     */
    public DrawerLayout drawerLayout;
    /**
     * Adapter for Spinner
     */
    CustomSpinnerAdapter customSpinnerAdapter;
    /**
     * How many tries to detect location, if not found
     */
    private int LOCATION_CONNECTION_TRIES = 0;
    /**
     * Contains events that respond to network manager call
     */
    private ArrayList<EventDTO> events = new ArrayList<EventDTO>();
    /**
     * Contains points that will be displayed on map
     */
    private ArrayList<LatLng> mapLatLngs = new ArrayList<LatLng>();
    /**
     * Reference on main linear layout
     */
    private
    LinearLayout mainFragmentLayout;
    /**
     * Toogle for navigation drawer
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Reference on main layout object
     */
    private View rootView;
    /**
     * Google api client
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when both location permissions are granted
     */
    private boolean CHECK_PERMISSION_FLAG = false;
    /**
     * Reference on google map
     */
    private GoogleMap map;
    /**
     * Store PopulateLayoutTask
     */
    private static PopulateLayoutTask populateLayoutTask;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Registers this instance with MainActivity before a network manager is built around it.
        MainActivity.setFragment(this);
        networkManager = new NetworkManager(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the view that onCreateView returns.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ((MainActivity) getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        mainFragmentLayout = (LinearLayout) rootView.findViewById(R.id.main_fragment_scroll_view);
        mainFragmentLayout.setOrientation(LinearLayout.VERTICAL);

        // Both location permissions must be granted for onConnected to ask the fused provider for
        // the last known location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                CHECK_PERMISSION_FLAG = true;
            }
        }

        // Only builds the client. onStart makes the connection, and onConnected then continues the
        // loading chain.
        buildGoogleApiClient();

        SCREEN_SPECS = UtilityClass.calculateScreenSpecs(getActivity());
        // Set once per view creation, before any load call, because every loader sends PAGE_SIZE.
        PAGE_SIZE = SCREEN_SPECS.getElementCount() * ROW_NUM;
        ((ObservableScrollView) rootView.findViewById(R.id.scrollView1)).setScreenHeight(SCREEN_SPECS.getScreenHeight());

        // Takes a first snapshot of connectivity. onResume compares the next snapshot against
        // HAS_CONNECTION to notice that a connection has come back.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        HAS_CONNECTION = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        networkManager.updateExisting();

        ((ActionBarActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.ic_launcher_trans);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setLogo(new ColorDrawable(Color.WHITE));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle((NEARBY_EVENTS) ? "Nearest" : citiesList.get(CITY_ID)[0]);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ((ActionBarActivity) getActivity()).getSupportActionBar().invalidateOptionsMenu();
        ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();

        // setup() has to be called before addTab when the TabHost is not hosted by a TabActivity.
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The list tab shows the scroll view that PopulateLayoutTask fills. The map tab, added
        // next, shows the container holding the map fragment.
        TabHost.TabSpec spec = tabHost.newTabSpec(LIST_TAB_HOST_TAG);
        spec.setIndicator(getTabLayout(getResources().getString(R.string.main_activity_list_tab)));
        spec.setContent(R.id.scrollView1);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(MAP_TAB_HOST_TAG);
        spec.setIndicator(getTabLayout(getResources().getString(R.string.main_activity_map_tab)));
        spec.setContent(R.id.view2);
        tabHost.addTab(spec);

        // Tracks the visible tab so that onSaveInstanceState can save it.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                isMapChosen = tabId.equalsIgnoreCase(MAP_TAB_HOST_TAG);
            }
        });

        // Applied to the tab host, the action bar and, further down, each tab host child, so the
        // whole header starts in the system colour until reloadStyle recolours it.
        int color = getActivity().getResources().getColor(R.color.eunicapp_system_color);
        tabHost.setBackgroundColor(color);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        // From Android 4.4 the content frame is pushed down by the status bar and navigation bar
        // heights plus 16 px. For example, 72 + 48 px gives a top padding of 136 px. getIdentifier
        // returns 0 when a dimension is missing, so that height counts as 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int resourceIdNav = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            if (resourceIdNav > 0) {
                result = result + getResources().getDimensionPixelSize(resourceIdNav);
            }
            rootView.findViewById(R.id.content_frame).setPadding(0, 16 + result, 0, 0);
        }

        for (int i = 0; i < tabHost.getChildCount(); i++) {
            tabHost.getChildAt(i).setBackgroundColor(color);
        }

        ((ActionBarActivity) getActivity()).supportInvalidateOptionsMenu();
        ((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex();
        // The spinner adapter for the date filter. The action bar's list navigation uses it with
        // the listener below.
        customSpinnerAdapter = new CustomSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, color);
        // Computes START_AT and END_AT for the chosen filter entry, starting from local midnight
        // today, and reloads the first page when a city is known.
        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Locale.US keeps the formatted timestamps the same whatever the device language.
                DateFormat df = new SimpleDateFormat(getResources().getString(R.string.simple_date_format),
                        Locale.US);
                // Setting the hour to 0 and clearing the smaller fields gives local midnight of
                // the current day, which every case below builds on.
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.clear(Calendar.MINUTE);
                calendar.clear(Calendar.SECOND);
                calendar.clear(Calendar.MILLISECOND);
                switch (itemPosition) {
                    // Today: START_AT is midnight. Setting MILLISECOND to -1 on the lenient
                    // calendar is resolved on the following add as the previous millisecond,
                    // 23:59:59.999 the day before, and adding one day gives today 23:59:59.999.
                    // For example, 10 June gives 10 June 00:00 to 10 June 23:59:59.999.
                    case 0:
                        START_AT = df.format(calendar.getTime());
                        calendar.set(Calendar.MILLISECOND, -1);
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        END_AT = df.format(calendar.getTime());
                        break;
                    case 1:
                        // Tomorrow: adds one day (into the next year on 31 December), then builds
                        // the same one-day window as case 0, from midnight to 23:59:59.999.
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        START_AT = df.format(calendar.getTime());
                        calendar.set(Calendar.MILLISECOND, -1);
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        END_AT = df.format(calendar.getTime());
                        break;
                    case 2:
                        // Weekend: jumps to Saturday of the current week, as the default locale
                        // defines the week, at midnight. Adding two days reaches Monday 00:00,
                        // and the -1 millisecond then takes END_AT back to Sunday 23:59:59.999.
                        // Here the -1 is set after the add, not before it as in cases 0 and 1.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        START_AT = df.format(calendar.getTime());
                        calendar.add(Calendar.DAY_OF_WEEK, 2);
                        calendar.set(Calendar.MILLISECOND, -1);
                        END_AT = df.format(calendar.getTime());
                        break;
                    case 3:
                        // This week: moves to Monday of the current week, as the locale defines
                        // the week, giving START_AT Monday 00:00 and, after adding one week and
                        // taking off one millisecond, END_AT the following Sunday 23:59:59.999.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        START_AT = df.format(calendar.getTime());
                        calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        calendar.set(Calendar.MILLISECOND, -1);
                        END_AT = df.format(calendar.getTime());
                        break;
                    // Index 4, the all-events entry, and any other position clear both bounds, so
                    // the request carries no date window.
                    default:
                        START_AT = "";
                        END_AT = "";
                }

                // Until getCityList has set a city, choosing a filter entry only records the
                // window. The programmatic selection of index 4 during view creation therefore
                // starts no load.
                if (CITY_ID >= 0) {
                    // itemPosition == 4 means all events
                    PAGE = 1;
                    ALL_EVENTS.clear();
                    if (NEARBY_EVENTS) {
                        loadNearbyEvents(true);
                    } else if (SELECTED_INSTITUTE != null) {
                        loadInstituteEvents(true);
                    } else {
                        loadCityEvents(true);
                    }
                }
                // Returning false reports that the selection was not consumed. The window and load
                // above still take effect.
                return false;
            }
        };
        ((ActionBarActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(customSpinnerAdapter, navigationListener);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);

        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the host activity
        // to the front instead of starting a new one.
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

        // A loader row is put on top of the list while the first location-based results are
        // awaited. The check for an existing progressBar view keeps only one loader in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (mainFragmentLayout.findViewById(R.id.progressBar) == null) {
                    LinearLayout progressBar = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.loader, null);
                    TextView textView = (TextView) progressBar.findViewById(R.id.text);
                    textView.setText("Looking for cultural events around you...");
                    mainFragmentLayout.addView(progressBar, 0);
                }

            }
        }
        // The caller relies on this returned root view. Other methods find the tab host, drawer
        // and scroll view through the rootView field.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connectivity is checked again on every resume, because the device may have gone offline
        // or come back online while paused.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean connection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // Offline: an indefinite, non-swipeable snackbar stays until a later dismiss call.
        if (!connection) {
            SnackbarManager.show(
                    Snackbar.with(getActivity().getApplicationContext())
                            .text("No internet connection.\nData may not be actual.")
                            .textColor(Color.WHITE)
                            .type(SnackbarType.MULTI_LINE)
                            .color(getResources().getColor(R.color.eunicapp_system_color))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .swipeToDismiss(false),
                    getActivity());
        } else {
            // Online: the snackbar is dismissed only when a location is known. The location-off
            // message from getCityList therefore stays while LOCATION is still (0,0).
            if (LOCATION.latitude != 0 || LOCATION.longitude != 0) {
                SnackbarManager.dismiss();
            }
        }

        // When the connection has just come back, paging is reset and the colours and title are
        // redrawn. No load is started here.
        if (connection && !HAS_CONNECTION) {
            HAS_CONNECTION = true;
            PAGE = 1;
            ALL_EVENTS.clear();
            reloadStyle();
        }
        // Stores the current state, so the next resume detects only a new change.
        HAS_CONNECTION = connection;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnecting in onStop pairs with the connect in onStart. The client may be null if the
        // view was never created.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each connect leads to onConnected, which only looks for a location again while
        // NEAREST_CITY_ID is -1.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Method which shows snackbar message and reloads city list
     *
     * @param cities list of cities
     * @param nearestCity ID of nearest city
     * @param inRadius if in radius
     * @param institutes list of all institutes
     */
    public void getCityList(LinkedHashMap<Long, String[]> cities, long nearestCity, boolean inRadius, ArrayList<InstituteDTO> institutes) {
        // Replaces the city map, so the chooser, the drawer and the titles reflect the latest
        // server list.
        this.citiesList = cities;
        String snackbarText = "";
        // Outside the service radius, the message depends on whether a location was found: (0,0)
        // means location services gave nothing.
        if (!inRadius) {
            // Resources and the activity are needed to build the snackbar, so nothing is shown
            // while the fragment is detached.
            if (isAdded()) {
                if (LOCATION.latitude == 0 && LOCATION.longitude == 0) {
                    snackbarText += "Your Location Services are off :(. You can either turn them on or manually select your city.";
                } else {
                    snackbarText += "EUNIC is not in your city yet.\nThis is what\u00b4s on closest to you.";
                }
                SnackbarManager.show(
                        Snackbar.with(getActivity().getApplicationContext())
                                .text(snackbarText)
                                .textColor(Color.WHITE)
                                .type(SnackbarType.MULTI_LINE)
                                .color(getResources().getColor(R.color.eunicapp_system_color))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .swipeToDismiss(false),
                        getActivity());
            }
        } else {
            // Inside the radius, the snackbar is dismissed unless the nearby mode is active while
            // offline.
            if (!NEARBY_EVENTS || HAS_CONNECTION) {
                SnackbarManager.dismiss();
            }
        }
        // Both IDs are filled only while unset, so a city the user picked earlier survives later
        // city-list updates.
        if (CITY_ID == -1) {
            CITY_ID = nearestCity;
        }
        if (NEAREST_CITY_ID == -1) {
            NEAREST_CITY_ID = nearestCity;
        }

        // Replaces the institutes for the drawer and the map info windows before the load, so
        // responses to it see the new list.
        this.institutes = institutes;
        // Always loads nearby events, whatever NEARBY_EVENTS holds, and passes false, which also
        // resets the date filter to all events.
        loadNearbyEvents(false);
    }

    /**
     * Method that updates events and generates drawer and view with event items
     *
     * @param events list of events
     */
    public void updateEvents(ArrayList<EventDTO> events) {
        // Stores the new page. The drawer is rebuilt first because it reads CITY_ID and
        // SELECTED_INSTITUTE, and reloadStyle then sets colours and the title for the same state.
        this.events = events;
        generateInstitutionsDrawer();
        reloadEventList();
        reloadStyle();
    }

    /**
     * Shows one page: it clears the list on a first page, shows a placeholder or starts a
     * PopulateLayoutTask, adds the page to ALL_EVENTS and puts it on the map.
     */
    private void reloadEventList() {
        if (PAGE == 1) {
            mainFragmentLayout.removeAllViews();

        }
        // Only an empty first page shows the no-events placeholder, chosen by the current date
        // filter index. An empty later page adds nothing to the list.
        if (events.size() == 0 && PAGE == 1) {
            showNoEventsMessage(((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex());
        } else {
            mainFragmentLayout.setVisibility(View.VISIBLE);
            // A still-running task from an earlier page or query is cancelled, so only one
            // populate task is active at a time.
            if (populateLayoutTask != null && populateLayoutTask.isRunning()) {
                populateLayoutTask.cancel(true);
            }
            populateLayoutTask = new PopulateLayoutTask(this);
            // The task receives an array copy of the page.
            populateLayoutTask.execute(events.toArray(new EventDTO[events.size()]));
        }
        // Appended after the task has started, so ALL_EVENTS holds every page shown since the last
        // reset, which the map listeners search.
        ALL_EVENTS.addAll(events);
        setUpMapIfNeeded(events);
    }

    /**
     * Method which reloads styles
     */
    public void reloadStyle() {
        int color;
        SpannableString s;
        // Institute mode uses its initials as the title and its colour. Every other state uses the
        // system colour and a city or "Nearest" title.
        if (!NEARBY_EVENTS && SELECTED_INSTITUTE != null) {
            // color institute
            color = getResources().getColor(R.color.eunicapp_system_color);
            s = new SpannableString(SELECTED_INSTITUTE.getInitials());
            // An empty colour string keeps the system colour and leaves the spinner colour as it
            // was; one that does not parse is logged and the system colour is used.
            if (SELECTED_INSTITUTE.getColorOne().length() > 0) {
                try {
                    color = Color.parseColor(SELECTED_INSTITUTE.getColorOne());
                } catch (IllegalArgumentException ex) {
                    Log.e("EUNICApp", "Cannot parse color \"" + SELECTED_INSTITUTE.getColorOne() + "\".\n" + ex.getMessage());
                }
                customSpinnerAdapter.setColor(color);
            }
        } else {
            color = getResources().getColor(R.color.eunicapp_system_color);
            // The title is "Nearest" in nearby mode, "Loading..." while the city is not in
            // citiesList yet, and the city name otherwise.
            s = new SpannableString(((NEARBY_EVENTS) ? "Nearest" : (citiesList.get(CITY_ID) == null) ? "Loading..." : citiesList.get(CITY_ID)[0]));
            customSpinnerAdapter.setColor(getResources().getColor(R.color.eunicapp_system_color));
        }

        // Sets the RobotoSlab font on the whole title. SPAN_EXCLUSIVE_EXCLUSIVE keeps the span
        // from spreading to text inserted at either end.
        s.setSpan(new TypefaceSpan(getActivity(), "RobotoSlab-Light.ttf"), 0, s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Update the action bar title with the TypefaceSpan instance
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(s);

        // From Android 4.4 the status bar is tinted with the same colour as the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(color);
        }

        // The tab host and each of its children get the chosen colour, as in onCreateView, so the
        // header matches the title colour.
        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        tabHost.setBackgroundColor(color);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));

        for (int i = 0; i < tabHost.getChildCount(); i++) {
            tabHost.getChildAt(i).setBackgroundColor(color);
        }

        // Makes the framework call onCreateOptionsMenu, which builds the search view.
        setHasOptionsMenu(true);
    }

    /**
     * Builds the placeholder shown when the first page is empty. Index is the date filter
     * position, and 4 is the all-events entry.
     */
    private void showNoEventsMessage(int index) {
        LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.no_events_placeholder, null);
        TextView picto = (TextView) v.findViewById(R.id.no_events_placeholder_image_text_view);
        String title = getResources().getString(R.string.app_name);
        // With an institute selected, its name is the title and its initials and colour fill the
        // pictogram. A colour that fails to parse with IllegalArgumentException is logged and the
        // system colour stays.
        if (SELECTED_INSTITUTE != null) {
            title = SELECTED_INSTITUTE.getName();
            int color = getResources().getColor(R.color.eunicapp_system_color);

            try {
                color = Color.parseColor(SELECTED_INSTITUTE.getColorOne());
            } catch (IllegalArgumentException ex) {
                Log.e("EUNICApp", "Cannot parse color \"" + SELECTED_INSTITUTE.getColorOne() + "\".\n" + ex.getMessage());
            }
            picto.setBackgroundColor(color);
            picto.setText(SELECTED_INSTITUTE.getInitials());
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoSlab-Light.ttf");
            picto.setTypeface(typeface);
            picto.setTextColor(Color.WHITE);
        } else {
            picto.setBackgroundColor(getResources().getColor(R.color.eunicapp_system_color));
            picto.setText(R.string.app_name);
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Brandon_txt.ttf");
            picto.setTypeface(typeface);
        }
        // For a date filter, the text names the period: index 1 tomorrow, 2 this weekend, 3 this
        // week, and any other index today. The button switches the filter to all events.
        if (index != 4) {
            String time = " " + getResources().getString(R.string.institute_fragment_no_events_for_today) + " ";
            if (index == 1) {
                time = " " + getResources().getString(R.string.institute_fragment_no_events_for_tomorrow) + " ";
            } else if (index == 3) {
                time = " " + getResources().getString(R.string.institute_fragment_no_events_for_this_week) + " ";
            } else if (index == 2) {
                time = " " + getResources().getString(R.string.institute_fragment_no_events_for_this_weekend) + " ";
            }
            ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.institute_fragment_no_events_for) + time +
                    getResources().getString(R.string.institute_fragment_no_events_for_at) +
                    " " + title);

            ((TextView) v.findViewById(R.id.no_events_placeholder_description_text_view)).setText(getResources().getString(R.string.all_events_no_events_institute) +
                    " " + title + ".");
            v.findViewById(R.id.no_events_placeholder_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                }
            });
        } else {
            // For all events the text depends on the mode: institute, a chosen city, or nearby and
            // unknown city. In the last two, being offline replaces the text with the
            // connect-to-internet message.
            if (SELECTED_INSTITUTE != null) {
                ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.institute_fragment_no_events) + " " + getResources().getString(R.string.institute_fragment_no_events_for_at) + " " + title + ".");
                ((TextView) v.findViewById(R.id.no_events_placeholder_description_text_view)).setText(getResources().getString(R.string.all_events_no_events_institute_all_events) + " " + SELECTED_INSTITUTE.getName());
            } else if (!NEARBY_EVENTS && citiesList.get(CITY_ID) != null) {
                ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.institute_fragment_no_events) + " " + getResources().getString(R.string.institute_fragment_no_events_for_in) + " " + citiesList.get(CITY_ID)[0] + ".");
                ((TextView) v.findViewById(R.id.no_events_placeholder_description_text_view)).setText(R.string.all_events_no_events_all_events);
                if (!HAS_CONNECTION) {
                    ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.all_events_connect_to_internet));
                    ((TextView) v.findViewById(R.id.info_screen_institute_address)).setText(getResources().getString(R.string.all_events_no_connection));
                }
            } else {
                ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.institute_fragment_no_events) + " " + getResources().getString(R.string.institute_fragment_no_events_for_at) + " " + title + ".");
                ((TextView) v.findViewById(R.id.no_events_placeholder_description_text_view)).setText(R.string.all_events_no_events_all_events);
                if (!HAS_CONNECTION) {
                    ((TextView) v.findViewById(R.id.no_events_placeholder_text_view)).setText(getResources().getString(R.string.all_events_connect_to_internet));
                    ((TextView) v.findViewById(R.id.info_screen_institute_address)).setText(getResources().getString(R.string.all_events_no_connection));
                }
            }
            // Opens InfoActivity. The extra is true when no institute is selected, which is the
            // same flag the about menu item sends.
            v.findViewById(R.id.no_events_placeholder_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), InfoActivity.class);
                    intent.putExtra(MainActivity.INFO_IS_EUNIC_EXTRA, SELECTED_INSTITUTE == null);
                    startActivity(intent);
                }
            });
        }

        // Added at the end of the list layout, which reloadEventList cleared beforehand because
        // this only runs for the first page.
        mainFragmentLayout.addView(v);
    }

    private void setUpMapIfNeeded(final ArrayList<EventDTO> eventDTOs) {
        ArrayList<String> eventDTONames = new ArrayList<String>();
        for (EventDTO eventDTO : eventDTOs) {
            eventDTONames.add(eventDTO.getName());
        }

        // The map is set up in its async callback, so markers appear only once the map is ready.
        // The callback reads PAGE when it runs.
        getMapFragment().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // A first page clears old markers and the collected points, so the bounds below
                // are built from the new query only.
                if (PAGE == 1) {
                    mapLatLngs.clear();
                    map.clear();
                }
                // Turning on the my-location layer throws SecurityException without location
                // permission. That is logged, and the map is used without it.
                try {
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.setMyLocationEnabled(true);
                } catch (SecurityException ex) {
                    Log.e("EUNICAppSecurity", "No location allowed");
                }

                // Looks up the event by a case-insensitive match of its name against the marker
                // title, taking the first match. Events with the same name therefore resolve to
                // the first one in ALL_EVENTS.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Intent intent = new Intent(getActivity(), EventSummaryActivity.class);
                        long id = -1;
                        for (EventDTO eventDTO : ALL_EVENTS) {
                            if (eventDTO.getName().equalsIgnoreCase(marker.getTitle())) {
                                id = eventDTO.getInstituteId();
                                break;
                            }
                        }
                        // Puts the title, colour and initials of the event's institute as extras
                        // for the summary screen.
                        for (InstituteDTO instituteDTO : institutes) {
                            if (instituteDTO.getId() == id) {
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_TITLE, instituteDTO.getName());
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR, instituteDTO.getColorOne());
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_INITIALS, instituteDTO.getInitials());
                                break;
                            }
                        }
                        // An id of 0 or more means an event with this title was found. The
                        // placeholder ALL_EVENTS.get(0) is then replaced by that same event in the
                        // loop.
                        if (id >= 0) {
                            EventDTO event = ALL_EVENTS.get(0);
                            for (EventDTO eventDTO : ALL_EVENTS) {
                                if (eventDTO.getName().equalsIgnoreCase(marker.getTitle())) {
                                    event = eventDTO;
                                    break;
                                }
                            }
                            intent.putExtra(EVENT_SUMMARY_ACTIVITY_EXTRA, event);
                        }
                        // Starts the summary even when no event matched, in which case the intent
                        // carries no event extra.
                        startActivity(intent);
                    }
                });

                // A non-null result from getInfoWindow is used as the whole info window, so
                // getInfoContents is never used and returns null.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        View v = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
                        long id = -1;
                        for (EventDTO eventDTO : ALL_EVENTS)
                            if (eventDTO.getName().equalsIgnoreCase(marker.getTitle())) {
                                id = eventDTO.getInstituteId();
                                break;
                            }
                        // The pictogram gets the institute's initials and, when a colour string is
                        // present, its colour or a fixed fallback when parsing throws. An event
                        // without a matching institute leaves the pictogram as inflated.
                        for (InstituteDTO instituteDTO : institutes) {
                            if (instituteDTO.getId() == id) {
                                ((TextView) v.findViewById(R.id.info_window_picto)).setText(instituteDTO.getInitials());
                                if (instituteDTO.getColorOne().length() > 0) {
                                    try {
                                        v.findViewById(R.id.info_window_picto).setBackgroundColor(Color.parseColor(instituteDTO.getColorOne()));
                                    } catch (IllegalArgumentException ex) {
                                        v.findViewById(R.id.info_window_picto).setBackgroundColor(Color.parseColor("#133d8d"));
                                    }
                                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoSlab-Light.ttf");
                                    ((TextView) v.findViewById(R.id.info_window_picto)).setTypeface(typeface);
                                }
                                break;
                            }
                        }
                        ((TextView) v.findViewById(R.id.info_window_name)).setText(marker.getTitle());
                        ((TextView) v.findViewById(R.id.info_window_street)).setText(marker.getSnippet());
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                // Markers are added only for this page, while their positions are added to
                // mapLatLngs, which holds every page since the last first-page clear.
                for (EventDTO eventDTO : eventDTOs) {
                    map.addMarker(new MarkerOptions().position(new LatLng(eventDTO.getLatitude(), eventDTO.getLongitude())).title(eventDTO.getName()).snippet(eventDTO.getStreet()).draggable(false));
                    mapLatLngs.add(new LatLng(eventDTO.getLatitude(), eventDTO.getLongitude()));
                }
                if (eventDTOs.size() != 0) {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latLng : mapLatLngs) {
                        builder.include(latLng);
                    }
                    LatLngBounds bounds = builder.build();
                    // When every point is the same, the bounds have no span to fit, so the camera
                    // moves straight to that point at zoom 15.
                    if (bounds.northeast.latitude == bounds.southwest.latitude && bounds.northeast.longitude == bounds.southwest.longitude) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15f));
                    } else {
                        // Fits all points into the full screen width and 75% of its height, with
                        // padding of 7% of the width. For example, 1080 x 1920 px gives 1080 x
                        // 1440 with 75 px padding (75.6 truncated).
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                                SCREEN_SPECS.getScreenWidth(), (int) (SCREEN_SPECS.getScreenHeight() * 0.75), (int) (SCREEN_SPECS.getScreenWidth() * 0.07)));
                    }
                } else if (PAGE == 1) {
                    try {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(Double.parseDouble(citiesList.get(CITY_ID)[1]), Double.parseDouble(citiesList.get(CITY_ID)[2])), 10f));
                    } catch (NullPointerException ex) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LOCATION, 10f));
                    }
                }
            }
        });

    }

    /**
     * Inflates the custom tab indicator and sets its title. It is used for both tabs in
     * onCreateView.
     */
    private View getTabLayout(String text) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.activity_tab, null);
        TextView textView = (TextView) v.findViewById(R.id.tab_title);
        textView.setText(text);
        return v;
    }

    /***
     * Shows dialog where is item that user can choose
     */
    public void showCityChooser() {
        // Shows "Nearest" first and then every city name in citiesList order. Picking one switches
        // to city mode and loads from page 1.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Choose location");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("Nearest");
        Collection<String[]> citiesValues = citiesList.values();
        for (String[] city : citiesValues) {
            arrayAdapter.add(city[0]);
        }

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both choices end city-level: "Nearest" selects NEAREST_CITY_ID as the city and
                // leaves NEARBY_EVENTS false.
                String city = arrayAdapter.getItem(which);
                SELECTED_INSTITUTE = null;
                NEARBY_EVENTS = false;
                if (city.equalsIgnoreCase("Nearest")) {
                    CITY_ID = NEAREST_CITY_ID;
                } else {
                    Set<Long> cities = citiesList.keySet();
                    // Names are matched case-insensitively and the first match wins, so duplicate
                    // city names lead to the first ID. With no match, CITY_ID stays as it was.
                    for (Long cityId : cities) {
                        String[] cityValues = citiesList.get(cityId);
                        if (cityValues[0].equalsIgnoreCase(city)) {
                            CITY_ID = cityId;
                            break;
                        }
                    }
                }

                PAGE = 1;
                ALL_EVENTS.clear();
                // If the filter is already on all events, the city load is started here.
                // Otherwise, selecting index 4 makes the navigation listener reload with the
                // cleared date window.
                if (((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4) {
                    loadCityEvents(false);
                } else {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                }
                dialog.dismiss();
            }
        });
        builderSingle.show();
    }

    /**
     * Load city events
     *
     * @param fromFilter whether the call comes from the date filter
     */
    public void loadCityEvents(boolean fromFilter) {
        // A call that does not come from the filter resets the filter selection to the all-events
        // entry.
        if (!fromFilter) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
        }
        // Image loading is stopped before a fresh first page.
        if (PAGE == 1) {
            MainActivity.imageLoader.stop();
        }
        // Requests the page for the current city with the search text and date window. The last
        // argument, true, is the flag that loadInstituteEvents passes as false.
        networkManager.loadEvents(CITY_ID, SEARCH_STRING, START_AT, END_AT, PAGE, PAGE_SIZE, 0, true);
    }

    /**
     * Load Institute events
     *
     * @param fromFilter whether the call comes from the date filter
     */
    public void loadInstituteEvents(boolean fromFilter) {
        // Same flow as loadCityEvents, but keyed by the selected institute's ID.
        // SELECTED_INSTITUTE must therefore be non-null when this runs.
        if (!fromFilter) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
        }
        if (PAGE == 1) {
            MainActivity.imageLoader.stop();
        }
        networkManager.loadEvents(SELECTED_INSTITUTE.getId(), SEARCH_STRING, START_AT, END_AT, PAGE, PAGE_SIZE, 0, false);
    }

    /**
     * Load near by events
     *
     * @param fromFilter whether the call comes from the date filter
     */
    public void loadNearbyEvents(boolean fromFilter) {
        // Same flow, but uses the current LOCATION coordinates. While no location is known, these
        // are (0,0).
        if (!fromFilter) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
        }
        if (PAGE == 1) {
            MainActivity.imageLoader.stop();
        }
        networkManager.loadNearbyEvents(LOCATION.latitude, LOCATION.longitude, SEARCH_STRING, START_AT, END_AT, PAGE, PAGE_SIZE, 0);
    }

    /**
     * This method removes all institutes from left drawer and generates it again according to selected city
     */
    public void generateInstitutionsDrawer() {
        int topPadding = 0;
        int bottomPadding = 0;
        // From Android 4.4 the drawer list is padded below the status bar and action bar and above
        // the navigation bar. For example, a 72 px status bar and a 168 px action bar give 240 px
        // of top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int result = 0;
            int resultNav = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int resourceIdNav = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            if (resourceIdNav > 0) {
                resultNav = getResources().getDimensionPixelSize(resourceIdNav);
            }
            topPadding = result + ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
            bottomPadding = resultNav;
        }
        ExpandableListView drawerList = (ExpandableListView) rootView.findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);

        // Padding is applied only when it was computed, which happens from Android 4.4 on.
        if (topPadding > 0) {
            drawerList.setPadding(0, topPadding, 0, bottomPadding);
        }
        final ArrayList<String> instituteNames = new ArrayList<String>();
        final ArrayList<Object> instituteChilds = new ArrayList<Object>();
        final ArrayList<Long> instituteIds = new ArrayList<Long>();
        ArrayList<String> emptyArray = new ArrayList<>();

        // Groups 0, 1 and 2 are fixed, and institutes start at position 3. The click handler
        // relies on this layout.
        instituteNames.add(getResources().getString(R.string.drawer_my_events));
        instituteChilds.add(emptyArray);
        instituteNames.add("Nearest Events");
        instituteChilds.add(emptyArray);

        // The third group shows the city name, or "All Events" or "Loading..." depending on
        // connectivity when the city is unknown. A non-breaking space is appended to each of these
        // labels.
        if (citiesList.get(CITY_ID) != null) {
            instituteNames.add(citiesList.get(CITY_ID)[0] + "\u00a0");
        } else {
            if (HAS_CONNECTION) {
                instituteNames.add("All Events" + "\u00a0");
            } else {
                instituteNames.add("Loading..." + "\u00a0");
            }
        }
        // Every group gets the same empty child list, so each group click passes the size check at
        // 959 and is handled as a selection.
        instituteChilds.add(emptyArray);

        // The selected institute is matched by FbId, and its position becomes the checked item.
        // Otherwise the city entry stays checked, and nearby mode overrides both with 1.
        DRAWER_INDEX = 2;
        // instituteIds is filled in the same order as the institute groups, so group position
        // minus 3 is its index.
        for (InstituteDTO instituteDTO : institutes) {
            if (instituteDTO.getCityId() == CITY_ID) {
                if (SELECTED_INSTITUTE != null && SELECTED_INSTITUTE.getFbId().equalsIgnoreCase(instituteDTO.getFbId())) {
                    DRAWER_INDEX = instituteNames.size();
                }
                instituteNames.add(instituteDTO.getName());
                instituteChilds.add(emptyArray);
                instituteIds.add(instituteDTO.getId());
            }
        }

        if (NEARBY_EVENTS) {
            DRAWER_INDEX = 1;
        }

        DrawerExpandableArrayAdapter adapter = new DrawerExpandableArrayAdapter(MainActivityFragment.this, instituteNames, instituteChilds, true);
        drawerList.setAdapter(adapter);
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean handled = false;
                if (((ArrayList) instituteChilds.get(groupPosition)).size() == 0) {
                    // 0 opens My events, 1 switches to nearby with search cleared, 2 does nothing,
                    // and 3 or more selects the matching institute.
                    if (groupPosition == 0) {
                        // My events
                        MainActivity.imageLoader.stop();
                        Intent intent = new Intent(getActivity(), MyEventsActivity.class);
                        startActivity(intent);
                    } else if (groupPosition == 1) {
                        // Nearby
                        SELECTED_INSTITUTE = null;
                        PAGE = 1;
                        ALL_EVENTS.clear();
                        NEARBY_EVENTS = true;
                        SEARCH_STRING = "";
                        // As in the city chooser, loads directly when the filter is already on all
                        // events, and otherwise lets the filter listener reload.
                        if (((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4) {
                            loadNearbyEvents(false);
                        } else {
                            ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                        }
                    } else if (groupPosition == 2) {
                        // City entry, nothing to load
                    } else {
                        // Institutions events
                        NEARBY_EVENTS = false;
                        SEARCH_STRING = "";
                        for (InstituteDTO instituteDTO : institutes) {
                            // Compares the institute's ID with the stored ID of the clicked group,
                            // and the first institute with that ID is selected.
                            if (instituteDTO.getId() == instituteIds.get(groupPosition - 3)) {
                                SELECTED_INSTITUTE = instituteDTO;
                                PAGE = 1;
                                ALL_EVENTS.clear();
                                if (((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4) {
                                    loadInstituteEvents(false);
                                } else {
                                    ((ActionBarActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                                }
                                break;
                            }
                        }
                    }
                    // Closes the drawer and returns true for every group click, since each group
                    // has no children to expand.
                    drawerLayout.closeDrawers();
                    handled = true;
                }
                return handled;
            }
        });
        // A new toggle is built on every drawer rebuild and set as the drawer listener.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                         /* host Activity */
                drawerLayout,                   /* DrawerLayout object */
                R.string.drawer_open,             /* "open drawer" description for accessibility */
                R.string.drawer_close             /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // While sliding, the drawer is raised above other children and the scrim is set to
            // black at alpha 0x40, about 25% opacity.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
                drawerLayout.setScrimColor(Color.argb(0x40, 0, 0, 0));
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(mDrawerToggle);

        // Marks the entry chosen above as checked. syncState then matches the toggle icon to the
        // drawer's open or closed state.
        drawerList.setItemChecked(DRAWER_INDEX, true);
        mDrawerToggle.syncState();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);

        // Get the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // Replaces the search field's hint with an empty string. The text field is found through
        // the platform's search_src_text ID, and any failure in that lookup is only logged.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        try {
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            final EditText searchPlate = (EditText) searchView.findViewById(searchPlateId);
            searchPlate.setHint("");
        }catch(Throwable t){
            Log.w("EUNICApp", "Warning: "+t.getMessage());
        }

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    // Records at expand time whether the filter was on all events. Only then does
                    // collapsing reload the unsearched results.
                    boolean reloadEvents = false;

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Do whatever you need to do when the searchview is expanded
                        reloadEvents = ((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4;
                        // Removes the padding of the tab host's children while the search view is
                        // expanded.
                        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
                        for (int i = 0; i < tabHost.getChildCount(); i++) {
                            tabHost.getChildAt(i).setPadding(0, 0, 0, 0);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Do whatever you need to do when the searchview is collapsed
                        SEARCH_STRING = "";
                        PAGE = 1;
                        ALL_EVENTS.clear();
                        if (reloadEvents) {
                            if (NEARBY_EVENTS) {
                                loadNearbyEvents(true);
                            } else if (SELECTED_INSTITUTE != null) {
                                loadInstituteEvents(true);
                            } else {
                                loadCityEvents(true);
                            }
                        }
                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getActivity().getBaseContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the search view's window token before the new load
                // starts.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                // Submitting loads with fromFilter false, which also resets the date filter to all
                // events. The filter's listener hears of that only once the search view has
                // closed, so its window is cleared here.
                SEARCH_STRING = query;
                START_AT = END_AT = "";
                PAGE = 1;
                ALL_EVENTS.clear();

                if (NEARBY_EVENTS) {
                    loadNearbyEvents(false);
                } else if (SELECTED_INSTITUTE != null) {
                    loadInstituteEvents(false);
                } else {
                    loadCityEvents(false);
                }
                // Returning false leaves the submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing starts no load. Only a submitted query changes SEARCH_STRING.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A missing toggle makes every item count as handled. The toggle consumes the home/drawer
        // button.
        if (mDrawerToggle == null || mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_about:
                // Opens InfoActivity, with the extra set to true when no institute is selected.
                Intent intent = new Intent(getActivity(), InfoActivity.class);
                intent.putExtra(MainActivity.INFO_IS_EUNIC_EXTRA, SELECTED_INSTITUTE == null);
                startActivity(intent);
                return true;
            case R.id.action_search:
                // The search item is consumed here, and the SearchView itself handles expanding.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The toggle is created in generateInstitutionsDrawer, so this call needs the drawer to
        // have been built first.
        super.onConfigurationChanged(newConfig);

        // Pass any device configuration change to your DrawerToggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only which tab is visible. The query fields are not written to the bundle.
        savedInstanceState.putBoolean(IS_MAP_CHOSEN_TAG, isMapChosen);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the map tab when the saved state says it was chosen, and otherwise opens the
        // list tab.
        if (savedInstanceState != null && savedInstanceState.getBoolean(IS_MAP_CHOSEN_TAG)) {
            ((TabHost) rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag(MAP_TAB_HOST_TAG);
        } else {
            ((TabHost) rootView.findViewById(android.R.id.tabhost)).setCurrentTabByTag(LIST_TAB_HOST_TAG);
        }
    }

    /**
     * Registers this fragment for both connection callbacks and the location API, and resets the
     * retry counter for each new client.
     */
    protected synchronized void buildGoogleApiClient() {
        LOCATION_CONNECTION_TRIES = 0;
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Looks for a location only while no nearest city is known, so reconnects after a
        // successful lookup do nothing here.
        if (NEAREST_CITY_ID == -1) {
            // Without location permission the fused location throws SecurityException; the
            // location is then looked for below, whose catch handles that case.
            Location mLastLocation = CHECK_PERMISSION_FLAG ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
            if (mLastLocation == null && LOCATION == null) {
                Log.e("EUNICAppLocation", "NULL");
            } else {
                if (mLastLocation != null) {
                    LOCATION = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                }
                // While the location is still (0,0), it requests high-accuracy updates every 10 s
                // (fastest 1 s) and reconnects, so onConnected runs again. After 100 tries it
                // falls through to asking for cities with (0,0).
                if ((LOCATION.latitude == 0 && LOCATION.longitude == 0) && LOCATION_CONNECTION_TRIES < 100) {
                    LOCATION_CONNECTION_TRIES++;
                    try {
                        LocationRequest mLocationRequest = LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setInterval(10 * 1000)
                                .setFastestInterval(1000);
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new com.google.android.gms.location.LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Any update replaces LOCATION, so a later onConnected finds a
                                // non-zero location and asks for cities.
                                if (location != null) {
                                    LOCATION = new LatLng(location.getLatitude(), location.getLongitude());
                                }
                            }
                        });
                        Log.e("EUNICAppAPIStrings", "Reconnect google api client");
                        mGoogleApiClient.reconnect();
                    } catch (SecurityException ex) {
                        LOCATION = new LatLng(0, 0);
                        if (LOCATION.latitude == 0 && LOCATION.longitude == 0) {
                            Toast.makeText(getActivity(), "Cannot get location", Toast.LENGTH_SHORT).show();
                        }
                        networkManager.getCities(LOCATION.latitude, LOCATION.longitude);
                    }
                } else {
                    // With a location found, or the retries used up, it asks for cities.
                    // getCityList then continues with the nearest city and the first load.
                    if (LOCATION.latitude == 0 && LOCATION.longitude == 0) {
                        Toast.makeText(getActivity(), "Cannot get location", Toast.LENGTH_SHORT).show();
                    }
                    networkManager.getCities(LOCATION.latitude, LOCATION.longitude);
                }

            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("EUNICAppGoogleApiClient", "Error message: " + connectionResult.toString());
        // ConnectionResult.SERVICE_MISSING is handled by showing the Play Services dialog with
        // request code 10. Other errors rebuild the client, which connects again only at the
        // next onStart.
        if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING) {
            // Shows the Play Services error dialog for the current availability status.
            Toast.makeText(getActivity(), "Google API is missing", Toast.LENGTH_LONG).show();
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 10);
            dialog.show();
        } else {
            buildGoogleApiClient();
        }
    }


    /**
     * Gives other classes the list layout that the page views are added to.
     */
    public LinearLayout getMainFragmentLayout() {
        return mainFragmentLayout;
    }

    public View getRootView() {
        return rootView;
    }

    private MapFragment getMapFragment() {
        FragmentManager fm;
        // Before Android 5.0 the map fragment is looked up in this fragment's own fragment
        // manager, and from 5.0 in the child fragment manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }
        return (MapFragment) fm.findFragmentById(R.id.map);
    }

    private boolean checkPermission(String permission) {
        // ActivityCompat gives the same check on every API level, returning granted below M where
        // permissions are granted at install.
        return ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            // Both entries at indexes 0 and 1 must be granted. The length check covers a cancelled
            // request, whose result array is empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Shows the location loader, unless one is already present, while a new lookup
                // runs.
                if (mainFragmentLayout.findViewById(R.id.progressBar) == null) {
                    LinearLayout progressBar = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.loader, null);
                    TextView textView = (TextView) progressBar.findViewById(R.id.text);
                    textView.setText("Retrieving your location,\nplease wait...");
                    mainFragmentLayout.addView(progressBar, 0);
                }
                // Setting NEAREST_CITY_ID back to -1 makes the next onConnected look for a
                // location again. A connected client is reconnected at once, and otherwise the
                // next onStart connection triggers the lookup.
                NEAREST_CITY_ID = -1;
                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.reconnect();
                }
            } else {
                Log.e("EUNICAppPermissions", "Permission denied");
            }
        }
    }

}
