package cz.evdalio.eunicapp;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import cz.evdalio.eunicapp.customclasses.DrawerExpandableArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not a test: surefire runs it only when asked by name). Starts
 * the API stand-in, launches the app at a location in its first city, waits for the main screen
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        System.out.println("API stand-in server: " + runner.server.baseUrl());
        MainActivity activity = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Date filter: " + activity.getSupportActionBar().getSelectedNavigationIndex());
        ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.left_drawer)).getExpandableListAdapter();
        System.out.println("Drawer: " + ((DrawerExpandableArrayAdapter) drawer).groupItemArrayList);
        System.out.println("List tab, event blocks (title | day month | time):");
        AppRunner.eventBlocks().forEach(block -> System.out.println("  " + block));
        System.out.println("Map tab, markers:");
        AppRunner.markerRows(AppRunner.mainMap().getView()).forEach(row -> System.out.println("  " + row.getText().toString().replace('\n', ' ')));
        System.out.println("Requests: " + runner.server.requests());
        runner.stop();
    }
}
