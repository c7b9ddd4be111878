package cz.evdalio.eunicapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import cz.evdalio.eunicapp.constants.APIStrings;
import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.stubs.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would for the start command and the tests: the API stand-in server,
 * the API setting pointed at it, location permissions, a device location, then MainActivity.
 */
public class AppRunner {

    /** Prague, inside the stand-in's first city. */
    public static final double LATITUDE = 50.08, LONGITUDE = 14.42;

    public final ApiServer server;
    public ActivityController<MainActivity> controller;

    public AppRunner() throws java.io.IOException {
        server = ApiServer.start();
        APIStrings.API_BASE_URL = server.baseUrl();
        MainActivityFragment.HAS_CONNECTION = false;
        MainActivity.setFragment(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Grants location, puts the device at the given place, launches MainActivity and waits for its events. */
    public MainActivity start(double latitude, double longitude) {
        grantLocation();
        setLocation(latitude, longitude);
        launch();
        waitUntil(this::loaded);
        return controller.get();
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    public static MainActivityFragment fragment() {
        return MainActivity.getFragment();
    }

    /**
     * The main screen has loaded: the fragment is there, no loader shows and its list shows the
     * placeholder or all its blocks (the layout task tags the last block of its batch and adds it
     * last).
     */
    public boolean loaded() {
        MainActivityFragment fragment = fragment();
        if (fragment == null || fragment.getMainFragmentLayout() == null) {
            return false;
        }
        LinearLayout list = fragment.getMainFragmentLayout();
        return list.findViewById(R.id.progressBar) == null && fragment.CITY_ID != -1
                && (viewsWithId(list, R.id.event_base_layout_title).stream()
                        .anyMatch(title -> Boolean.TRUE.equals(((View) title.getParent()).getTag(R.string.populateTaskTag)))
                || list.findViewById(R.id.no_events_placeholder_text_view) != null);
    }

    /**
     * Runs the main looper, where Volley's answers, the timers and the layout task arrive, with its
     * clock going on as the real one does, until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's requests in flight land. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            waitUntil(() -> true);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Each event block of the list tab: title, day, month, time. */
    public static List<String> eventBlocks() {
        List<String> blocks = new ArrayList<>();
        for (View v : viewsWithId(fragment().getMainFragmentLayout(), R.id.event_base_layout_title)) {
            View block = (View) v.getParent();
            blocks.add(text(block, R.id.event_base_layout_title) + " | " + text(block, R.id.event_base_layout_date)
                    + " " + text(block, R.id.event_base_layout_month) + " | " + text(block, R.id.event_base_layout_time));
        }
        return blocks;
    }

    /** The marker rows of a map: "title\nsnippet" each. */
    public static List<TextView> markerRows(View view) {
        List<TextView> rows = new ArrayList<>();
        if (view.getTag() instanceof Marker) {
            rows.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(markerRows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }

    public static MapFragment mainMap() {
        return (MapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.map);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static List<View> viewsWithId(View view, int id) {
        List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(viewsWithId(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The text of every TextView below the view, e.g. a snackbar's. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
