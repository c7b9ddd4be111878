/*
 * Shows the user's favourite events from the event content provider, next to a drawer of
 * institutes that steers the main screen. The fragment loads institutes first and builds a colour
 * map and the drawer from them, then loads the favourite events sorted by time. Tapping an event
 * opens its summary. A long-press selection can share the chosen events or remove them, which
 * cancels each one's alarm, clears it from the provider and prunes institutes no longer
 * referenced. Drawer and city-chooser choices write city, page, institute and nearby state into
 * MainActivity's fragment, trigger a reload or navigation there, and then finish this activity.
 */
package cz.evdalio.eunicapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.menu.MenuUnwrapper;
import android.support.v7.widget.ShareActionProvider;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.customclasses.DrawerExpandableArrayAdapter;
import cz.evdalio.eunicapp.customclasses.MyEventsCursorAdapter;
import cz.evdalio.eunicapp.customclasses.ScheduledService;
import cz.evdalio.eunicapp.fragments.EventSummaryFragment;
import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.dao.EventContentProvider;
import cz.evdalio.eunicapp.model.dao.InstituteContentProvider;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;
import cz.evdalio.eunicapp.util.ExitNotifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Hosts the events fragment under FRAGMENT_TAG, styles the action bar and owns the institutes
 * drawer, which is built only when the fragment's institute load finishes.
 */
public class MyEventsActivity extends ActionBarActivity {

    /**
     * Serves both loaders, told apart by LOADER_EVENT_ID and LOADER_INSTITUTE_ID. The event loader
     * is started only from the institute callback, so institute colours exist before the list
     * adapter is made.
     */
    public static class PlaceholderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


        /**
         * Rebuilt from the cursor on each event load; a list position indexes straight into it,
         * because the adapter shows the same cursor in the same order.
         */
        ArrayList<EventDTO> eventDTOs;
        /**
         * Maps an institute id, cast to int, to the institute's second colour; filled by the
         * institute load and handed to the list adapter.
         */
        SparseArray<String> institutesIdColorSparseArray = new SparseArray<>();
        View rootView;
        /**
         * Ids of the checked events, in insertion order; being a set, a repeated check adds
         * nothing. Emptied when the action mode ends.
         */
        public LinkedHashSet<Long> selectedItemId = new LinkedHashSet<>();
        /**
         * Set from the options menu and replaced by a fresh provider each time the selection mode
         * starts; the check-state listener pushes the share intent into whichever is current.
         */
        private ShareActionProvider mShareActionProvider;
        Intent shareIntent;
        protected Object mActionMode;

        /**
         * Offers "Nearest" at the top and then the first element of each citiesList value as the
         * city name; the chosen row is matched back to a city id by that same name.
         */
        public void showCityChooser(){
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setIcon(R.drawable.ic_launcher);
            builderSingle.setTitle("Choose location");

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_singlechoice);
            arrayAdapter.add("Nearest");

            Collection<String[]> citiesValues = MainActivity.getFragment().citiesList.values();
            for(String[] city : citiesValues) {
                arrayAdapter.add(city[0]);
            }


            builderSingle.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

            // On a pick, the selected institute is cleared, and a city name is matched
            // case-insensitively against citiesList; the first match sets CITY_ID, and if none
            // matches CITY_ID keeps its old value. "Nearest" maps to NEAREST_CITY_ID instead.
            builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                String city = arrayAdapter.getItem(which);
                MainActivity.getFragment().SELECTED_INSTITUTE = null;
                if (!city.equalsIgnoreCase("Nearest")) {
                    for (Long key : MainActivity.getFragment().citiesList.keySet()) {
                        if (MainActivity.getFragment().citiesList.get(key)[0].equalsIgnoreCase(city)) {
                            MainActivity.getFragment().CITY_ID = key;
                            break;
                        }
                    }
                } else {
                    MainActivity.getFragment().CITY_ID = MainActivity.getFragment().NEAREST_CITY_ID;
                }
                // Restarting at page 1 and leaving nearby mode makes the main screen load the
                // chosen city's events from the start.
                MainActivity.getFragment().PAGE = 1;
                MainActivity.getFragment().NEARBY_EVENTS = false;
                // If the main screen is already on navigation index 4, the city's events are reloaded
                // directly; otherwise index 4 is selected there. This activity then closes.
                if (((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4)
                    MainActivity.getFragment().loadCityEvents(false);
                else
                    ((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                // Dismissing and then finishing returns the user to the main screen, which has
                // just been updated.
                dialog.dismiss();
                getActivity().finish();
            });
            builderSingle.show();
        }

        /**
         * Only stores the share provider of the menu's share item; the selection mode later sets a
         * new provider on its own menu.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // Locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.action_share_my_events);

            // Fetch and store ShareActionProvider
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment registers itself in the activity's static field, then starts only the
            // institute loader; the event loader follows once institutes arrive.
            rootView = inflater.inflate(R.layout.fragment_my_events, container, false);
            ((MyEventsActivity)getActivity()).setFragment(this);
            getLoaderManager().initLoader(LOADER_INSTITUTE_ID, null, this);
            // Status bar tinting is applied only from KitKat on, using the app's system colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setStatusBarTintColor(getResources().getColor(R.color.eunicapp_system_color));
            }
            return rootView;
        }

        @Override
        public void onResume(){
            super.onResume();
            if (getLoaderManager().getLoader(LOADER_EVENT_ID) != null) {
                getLoaderManager().restartLoader(LOADER_EVENT_ID, null, this);
            }
            if (getLoaderManager().getLoader(LOADER_INSTITUTE_ID) != null) {
                getLoaderManager().restartLoader(LOADER_INSTITUTE_ID, null, this);
            } else {
                getLoaderManager().initLoader(LOADER_INSTITUTE_ID, null, this);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (id == LOADER_EVENT_ID) {
                // Selects rows with favorite = 1. The sort key uses year plus day-of-year: an
                // event that starts and ends on the same day sorts by its start time, and one that
                // crosses days sorts by its end time. For example, 18:00–20:00 on one day is keyed
                // at 18:00, while 18:00 to 02:00 the next day is keyed at 02:00 of the later day.
                return new CursorLoader(getActivity(), EventContentProvider.CONTENT_URI, null, "favorite = ?", new String[] {"1"},
                        "CASE WHEN strftime('%Y%j', ended_at) = strftime('%Y%j', started_at) THEN strftime('%Y%j%H%M', started_at) ELSE strftime('%Y%j%H%M', ended_at) END ASC");
            } else if (id == LOADER_INSTITUTE_ID) {
                return new CursorLoader(getActivity(), InstituteContentProvider.CONTENT_URI, null, null, null, null);
            }
            // Any other loader id yields no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == LOADER_EVENT_ID) {

                // Each completed event load replaces the DTO list that positions and selections
                // read from.
                eventDTOs = CursorToDTOConverter.cursorToEventDTOArray(data);

                final ListView listView = (ListView) rootView.findViewById(R.id.my_events_list_view);
                // With no favourites, the placeholder and its button to MainActivity are shown and
                // the list is hidden. The early return skips adapter and listener setup.
                if (eventDTOs.size() > 0) {
                    rootView.findViewById(R.id.my_events_no_events).setVisibility(View.GONE);
                    rootView.findViewById(R.id.my_events_list_view).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.my_events_no_events).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.no_events_placeholder_button).setOnClickListener(v -> {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            startActivity(intent);
                    });
                    rootView.findViewById(R.id.my_events_list_view).setVisibility(View.GONE);
                    return;
                }
                // Empty from/to arrays are passed, so binding relies on the adapter itself and the
                // institute colour map.
                MyEventsCursorAdapter simpleCursorAdapter = new MyEventsCursorAdapter(getActivity(), R.layout.my_events_item, data, new String[0], new int[0], institutesIdColorSparseArray);
                listView.setAdapter(simpleCursorAdapter);

                // A long press starts the multi-choice action mode handled by the listener below.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                // Finds the event's institute by a linear search of MainActivity's institutes. If
                // one is found, its initials, first colour and name go along for the summary's
                // map; otherwise only the event is sent.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    InstituteDTO instituteDTO = null;
                    ArrayList<InstituteDTO> instituteDTOs = MainActivity.getFragment().institutes;
                    for (InstituteDTO tmpInstituteDTO : instituteDTOs) {
                        if (tmpInstituteDTO.getId() == eventDTOs.get(position).getInstituteId()) {
                            instituteDTO = tmpInstituteDTO;
                            break;
                        }
                    }
                    Intent intent = new Intent(getActivity(), EventSummaryActivity.class);
                    intent.putExtra(MainActivityFragment.EVENT_SUMMARY_ACTIVITY_EXTRA, eventDTOs.get(position));
                    if (instituteDTO != null) {
                        intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_INITIALS, instituteDTO.getInitials());
                        intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR, instituteDTO.getColorOne());
                        intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_TITLE, instituteDTO.getName());
                    }
                    startActivity(intent);
                });

                listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the menu was left unchanged.
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Clearing here makes the next selection start empty, both after a delete
                        // and after the user cancels.
                        selectedItemId.clear();
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Each mode gets a new send intent and a new share provider, attached to
                        // the share item of the inflated mode menu. The menu is unwrapped so
                        // MenuItemCompat can set the provider on it.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.my_events_action_mode, menu);
                        mShareActionProvider = new ShareActionProvider(getActivity());

                        MenuItemCompat.setActionProvider(MenuUnwrapper.unwrap(menu).findItem(R.id.action_share_my_events), mShareActionProvider);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            // For each selected id, a PendingIntent with request code (int) id and
                            // an equal ScheduledService intent matches the one used when that
                            // event's alarm was set, so cancel removes that alarm.
                            case R.id.action_delete:
                                final AlarmManager alarmManager = (AlarmManager) MainActivity.getFragment().getActivity().getSystemService(Context.ALARM_SERVICE);
                                for (long id : selectedItemId) {
                                    Intent alarmIntent = new Intent(getActivity(), ScheduledService.class);
                                    PendingIntent pendingAlarmIntent = PendingIntent.getService(getActivity(), (int) id, alarmIntent, 0);
                                    alarmManager.cancel(pendingAlarmIntent);

                                    ContentValues favoriteRow = new ContentValues();
                                    favoriteRow.put("favorite", "0");
                                    // Iterating over a clone allows removing from eventDTOs inside
                                    // the loop without a ConcurrentModificationException.
                                    ArrayList<EventDTO> tmpEventDTOs = (ArrayList<EventDTO>) eventDTOs.clone();
                                    for (EventDTO eventDTO : tmpEventDTOs) {
                                        if (eventDTO.getId() == id) {
                                            eventDTOs.remove(eventDTO);
                                        }
                                    }

                                    // The row is first marked as not favourite by its id URI, then
                                    // deleted by its id column.
                                    Uri uri = Uri.withAppendedPath(EventContentProvider.CONTENT_URI, String.valueOf(id));
                                    getActivity().getContentResolver().update(uri, favoriteRow, null, null);
                                    getActivity().getContentResolver().delete(EventContentProvider.CONTENT_URI, "id = ?", new String[]{String.valueOf(id)});
                                }
                                // Gathers the distinct institute ids still used by any stored
                                // event once the deletions are done.
                                Cursor eventsCursor = getActivity().getContentResolver().query(EventContentProvider.CONTENT_URI, new String[]{"institute_id"}, null, null, null);
                                ArrayList<Long> instituteIds = new ArrayList<>();
                                while (eventsCursor.moveToNext()) {
                                    long id = eventsCursor.getLong(0);
                                    if (!instituteIds.contains(id)) {
                                        instituteIds.add(id);
                                    }
                                }
                                eventsCursor.close();
                                StringBuilder builder = new StringBuilder();
                                for (long id : instituteIds) {
                                    builder.append(id).append(",");
                                }
                                // With remaining ids 3 and 7 the builder holds "3,7," and, after
                                // the trailing comma is cut, deletes institutes where "id NOT IN
                                // (3,7)". With no events left, every institute is deleted.
                                if (builder.length() > 0) {
                                    builder.deleteCharAt(builder.length() - 1);
                                    getActivity().getContentResolver().delete(InstituteContentProvider.CONTENT_URI, "id NOT IN (" + builder.toString() + ")", null);
                                } else {
                                    getActivity().getContentResolver().delete(InstituteContentProvider.CONTENT_URI, null, null);
                                }

                                // The event loader is restarted through the fragment found by tag;
                                // finishing the mode then clears the selection.
                                getLoaderManager().restartLoader(LOADER_EVENT_ID, null, (PlaceholderFragment) getActivity().getFragmentManager().findFragmentByTag(FRAGMENT_TAG));
                                mode.finish();
                                return true;
                            // Sharing is done by the action provider itself, so the click is only
                            // consumed.
                            case R.id.action_share_my_events:
                                return true;
                            default:
                                return false;
                        }
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        // The position indexes eventDTOs, whose order matches the list rows.
                        if (checked) {
                            selectedItemId.add(eventDTOs.get(position).getId());
                        } else {
                            selectedItemId.remove(eventDTOs.get(position).getId());
                        }
                        // The intent is made here if the mode has not created one yet.
                        if (shareIntent == null)
                            shareIntent = new Intent(Intent.ACTION_SEND);

                        String subject = "";
                        // With more than one event, "X" in the string resource becomes the count
                        // (3 selected gives "3"). With one, the subject is that event's name. With
                        // none, it stays empty.
                        if (selectedItemId.size() > 1) {
                            subject = getResources().getString(R.string.my_events_my_x_shared_events).replace("X", String.valueOf(selectedItemId.size()));
                        } else {
                            for (EventDTO eventDTO : eventDTOs) {
                                if (selectedItemId.contains(eventDTO.getId())) {
                                    subject = eventDTO.getName();
                                }
                            }
                        }
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        StringBuilder text = new StringBuilder();
                        // One line per selected event, made of the link constant plus its fb id,
                        // in list order rather than selection order, followed by the app's link
                        // line.
                        for (EventDTO eventDTO : eventDTOs) {
                            if (selectedItemId.contains(eventDTO.getId())) {
                                text.append(FACEBOOK_LINK).append(eventDTO.getFbId()).append("\n");
                            }
                        }
                        text.append(getResources().getString(R.string.my_events_share_eunicapp_link));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                        shareIntent.setType("text/plain");

                        // Each check change pushes the rebuilt intent, so the share target
                        // receives the current selection.
                        mShareActionProvider.setShareIntent(shareIntent);
                    }
                });
            } else if (loader.getId() == LOADER_INSTITUTE_ID) {
                // Fills the colour map, rebuilds the drawer from MainActivity's institutes, and
                // only then starts the event loader.
                ArrayList<InstituteDTO> institutesDTOs = CursorToDTOConverter.cursorToInstituteDTOArray(data);
                for (InstituteDTO instituteDTO : institutesDTOs) {
                    institutesIdColorSparseArray.append((int) instituteDTO.getId(), instituteDTO.getColorTwo());
                }
                ((MyEventsActivity)getActivity()).generateInstitutionsDrawer();
                // The event list is first loaded only after the institutes, so the colour array
                // passed to the adapter is already filled.
                getLoaderManager().initLoader(LOADER_EVENT_ID, null, this);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Tag under which the fragment is added, and by which the drawer adapter and delete reload
     * find it.
     */
    private static final String FRAGMENT_TAG = "MyEventsActivityFragnemtTag";
    private static final String FACEBOOK_LINK = "http://facebook.com/";
    /**
     * Set by the fragment in onCreateView and returned by getFragment; null before the first view
     * is made.
     */
    private static PlaceholderFragment MY_EVENTS_FRAGMENT;
    /**
     * The two loader ids, used only to tell the loaders apart in the callbacks.
     */
    private static final int LOADER_EVENT_ID = 30;
    private static final int LOADER_INSTITUTE_ID = 31;
    private int clickedPosition = -1;
    private long clickedId = -1;

    public ListView drawerList;
    public ActionBarDrawerToggle mDrawerToggle;
    public DrawerLayout drawerLayout;

    private int DRAWER_INDEX = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_events);
        // The fragment is added only on a fresh start; after recreation the framework restores it
        // under the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new MyEventsActivity.PlaceholderFragment(), FRAGMENT_TAG)
                    .commit();
        }
        // Colours the action bar with the system colour and shows the transparent launcher icon
        // with the title.
        int color = getResources().getColor(R.color.eunicapp_system_color);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher_trans);
        getSupportActionBar().setLogo(new ColorDrawable(0xffffff));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("My Events");
    }

    public void setFragment(MyEventsActivity.PlaceholderFragment fragment){
        MY_EVENTS_FRAGMENT = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app-wide exit flag is set, the activity closes as soon as it comes back to the
        // front.
        if (ExitNotifier.getInstance().isExitting()) {
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // Finishes with no exit animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; returning true still lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance, so the home icon opens and closes the drawer;
        // it is null until the drawer has been built.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called after each institute load. It pads the drawer list, builds fixed groups 0 (my
     * events), 1 (nearest) and 2 (current city name, or "All events" when CITY_ID has no entry),
     * then adds one group per institute whose city is CITY_ID. instituteIds is kept aligned, so
     * group n of 3 or more maps to instituteIds.get(n - 3).
     */
    public void generateInstitutionsDrawer(){
        int result = 0;
        int resultNav = 0;
        int resourceId = 0;
        int resourceIdNav = 0;
        // From KitKat on, the top padding is the system status bar height plus the action bar
        // height, and the bottom is the navigation bar height, each read only if the dimen
        // resource exists. For example, 24 px + 56 px gives 80 px at the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            resourceId = MainActivity.getFragment().getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            resourceIdNav = MainActivity.getFragment().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = MainActivity.getFragment().getResources().getDimensionPixelSize(resourceId);
            }
            if (resourceIdNav > 0) {
                resultNav = MainActivity.getFragment().getResources().getDimensionPixelSize(resourceIdNav);
            }
            result += getSupportActionBar().getHeight();
        }
        ExpandableListView drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Below KitKat the result stays 0, so no padding is set.
        if (result > 0)
            drawerList.setPadding(0, result, 0, resultNav);
        ArrayList<String> instituteNames = new ArrayList<>();
        ArrayList<Object> instituteChilds = new ArrayList<>();
        final ArrayList<Long> instituteIds = new ArrayList<>();
        ArrayList<String> emptyArray = new ArrayList<>();
        instituteNames.add(getResources().getString(R.string.drawer_my_events));
        // Every group shares this one empty child list, so every group is childless and handled by
        // the group click listener.
        instituteChilds.add(emptyArray);
        instituteNames.add("Nearest events");
        instituteChilds.add(emptyArray);
        if(MainActivity.getFragment().citiesList.get(MainActivity.getFragment().CITY_ID) != null)
            instituteNames.add(MainActivity.getFragment().citiesList.get(MainActivity.getFragment().CITY_ID)[0]+"\u00a0");
        else
            instituteNames.add("All events\u00a0");
        instituteChilds.add(emptyArray);

        for(InstituteDTO instituteDTO : MainActivity.getFragment().institutes){
            if(instituteDTO.getCityId() == MainActivity.getFragment().CITY_ID){
                instituteNames.add(instituteDTO.getName());
                instituteChilds.add(emptyArray);
                instituteIds.add(instituteDTO.getId());
            }
        }

        DrawerExpandableArrayAdapter adapter = new DrawerExpandableArrayAdapter(getFragmentManager().findFragmentByTag(FRAGMENT_TAG), instituteNames, instituteChilds, false);
        drawerList.setAdapter(adapter);

        drawerList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            // Only childless groups are handled; returning false for others would leave the
            // default expand behaviour.
            if(((ArrayList) instituteChilds.get(groupPosition)).size() == 0) {
                // Nearest events clears the institute and the search. Only when nearby mode was
                // off does it reset the page, turn the mode on and reload at navigation index 4 or
                // select that index. It then always finishes.
                if (groupPosition == 1) {
                    // The page resets and the main screen reloads only when switching into nearby
                    // mode from another mode.
                    MainActivity.getFragment().SELECTED_INSTITUTE = null;
                    MainActivity.getFragment().SEARCH_STRING = "";
                    if (!MainActivity.getFragment().NEARBY_EVENTS) {
                        MainActivity.getFragment().PAGE = 1;
                        MainActivity.getFragment().NEARBY_EVENTS = true;
                        if (((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4)
                            MainActivity.getFragment().loadNearbyEvents(false);
                        else
                            ((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                    }
                    finish();
                    return true;
                } else if (groupPosition == 0) {
                    // My events are already shown, only the drawer gets closed
                } else {
                    // Choosing the city or an institute leaves nearby mode.
                    MainActivity.getFragment().NEARBY_EVENTS = false;
                    if (groupPosition == 2) {
                        // The page and search reset only when an institute was selected before.
                        // Then the selection is cleared, and either ALL_EVENTS is emptied and city
                        // events reload at index 4, or index 4 is selected.
                        if (MainActivity.getFragment().SELECTED_INSTITUTE != null) {
                            MainActivity.getFragment().PAGE = 1;
                            MainActivity.getFragment().SEARCH_STRING = "";
                        }
                        MainActivity.getFragment().SELECTED_INSTITUTE = null;
                        if (((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4) {
                            MainActivity.getFragment().ALL_EVENTS.clear();
                            MainActivity.getFragment().loadCityEvents(false);
                        } else {
                            ((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                        }
                    } else {
                        // Group 5, for example, maps to instituteIds.get(2), the third institute
                        // of the city. A reference different from the current selection resets the
                        // page and search. At index 4, events load directly with the current
                        // search, time window and page; otherwise index 4 is selected.
                        for (InstituteDTO instituteDTO : MainActivity.getFragment().institutes) {
                            if (instituteDTO.getId() == instituteIds.get(groupPosition - 3)) {
                                if (MainActivity.getFragment().SELECTED_INSTITUTE != instituteDTO) {
                                    MainActivity.getFragment().PAGE = 1;
                                    MainActivity.getFragment().SEARCH_STRING = "";
                                }
                                MainActivity.getFragment().SELECTED_INSTITUTE = instituteDTO;
                                if (((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4) {
                                    MainActivityFragment.networkManager.loadEvents(instituteDTO.getId(), MainActivity.getFragment().SEARCH_STRING, MainActivity.getFragment().START_AT, MainActivity.getFragment().END_AT, MainActivity.getFragment().PAGE, MainActivity.getFragment().PAGE_SIZE, 0, false);
                                } else {
                                    ((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                                }
                                break;
                            }
                        }
                    }
                    // Any group other than 0 and 1 closes this activity; group 0 only closes the
                    // drawers below.
                    finish();
                }
                drawerLayout.closeDrawers();
                return true;
            } else
                return false;
        });
        // On every slide the drawer is raised above the content, the layout is requested again and
        // the scrim colour is applied.
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
                drawerLayout.setScrimColor(0x40000000);
            }
        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(mDrawerToggle);
        drawerList.setItemChecked(0, true);
        mDrawerToggle.syncState();
    }

    /**
     * Returns the fragment stored by setFragment; null until the fragment has created its view.
     */
    public static PlaceholderFragment getFragment(){
        return MY_EVENTS_FRAGMENT;
    }
}
