/*
 * Sets up the main screen and adds a single MainActivityFragment after a short delay. onCreate
 * builds the database helper, starts crash reporting, styles the action bar and configures the
 * shared image loader. On Android M and above, when neither location permission is held, it
 * requests both, and onRequestPermissionsResult adds the fragment after 2 s whether or not they
 * were granted; otherwise onCreate adds it after 3 s. Each delayed add runs on a Timer thread,
 * moves to the UI thread, and on IllegalStateException logs and recreates the activity. A static
 * fragment reference, set through setFragment, lets back presses reset the fragment's institute
 * selection.
 */
package cz.evdalio.eunicapp;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.EUNICappDB;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main activity. Contain the {@link MainActivityFragment}.
 */
public class MainActivity extends ActionBarActivity {

    public static final String APP_TAG = "EUNICApp";
    /**
     * Tag looked up before each add so that a second fragment is not stacked on one that already
     * exists.
     */
    public static final String FRAGMENT_TAG = "MainActivityFragmentTag";
    public static final String INFO_IS_EUNIC_EXTRA = "info_is_eunic_extra";

    /**
     * Static, so it outlives a single activity instance; null until setFragment is called, which
     * onBackPressed and getFragment both allow for.
     */
    private static MainActivityFragment MAIN_ACTIVITY_FRAGMENT;

    /** The delayed fragment add; cancelled when the activity is destroyed. */
    private Timer timer;

    /**
     * Holds the loader configured in onCreate, for use by other classes; null before the first
     * onCreate.
     */
    public static ImageLoader imageLoader;

    public static void setFragment(MainActivityFragment fragment) {
        MAIN_ACTIVITY_FRAGMENT = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is built before super.onCreate and the instance is discarded, so only its
        // constructor's side effects count.
        new EUNICappDB(this);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Zero elevation removes the shadow under the white action bar.
        getSupportActionBar().setElevation(0);
        setContentView(R.layout.activity_main);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, used only to cap disk-cached images at half the width, e.g. 1080
        // gives 540 by 540.
        int width = size.x;
        imageLoader = ImageLoader.getInstance();
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
        // Decoded images kept in memory are capped at 500 by 500, four threads load in parallel,
        // and only one size per image is cached in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).memoryCacheExtraOptions(500, 500).diskCacheExtraOptions(width / 2, width / 2, null).threadPoolSize(4).threadPriority(Thread.NORM_PRIORITY + 1).denyCacheImageMultipleSizesInMemory().defaultDisplayImageOptions(options).build();
        imageLoader.init(config);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made only when both are missing; holding either one skips straight to
            // the delayed add.
            if (!checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) && !checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                CHECK_PERMISSION_FLAG = true;
                // The result arrives in onRequestPermissionsResult under REQUEST_LOCATION, which
                // then schedules the fragment add.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            } else {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's background thread, while fragment
                        // transactions and menu invalidation must happen on the UI thread.
                        runOnUiThread(() -> {
                            try {
                                // Adds when no tagged fragment exists, or on any fresh launch with
                                // a null bundle even if one does.
                                if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null || savedInstanceState == null) {
                                    // Allowing state loss lets the commit go through even if the
                                    // delayed task fires after the state was saved.
                                    getFragmentManager().beginTransaction().add(R.id.container, new MainActivityFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
                                }
                                getFragmentManager().invalidateOptionsMenu();
                                // Both the framework and support menus are invalidated so the
                                // action bar picks up the new fragment's items.
                                supportInvalidateOptionsMenu();
                            } catch (IllegalStateException e) {
                                Log.e(APP_TAG, "Message: " + e.getMessage());
                                // Recreating runs onCreate again, which schedules a new delayed
                                // add.
                                recreate();
                            }
                        });
                    }
                };
                timer = new Timer();
                // One-shot task after 3000 ms; the field keeps the timer so onDestroy can cancel
                // it.
                timer.schedule(timerTask, 3000);
            }
        } else {
            // Below M, permissions are granted at install time, so no runtime request is made.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        try {
                            if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null || savedInstanceState == null) {
                                getFragmentManager().beginTransaction().add(R.id.container, new MainActivityFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
                            }
                            getFragmentManager().invalidateOptionsMenu();
                            supportInvalidateOptionsMenu();
                        } catch (IllegalStateException e) {
                            Log.e(APP_TAG, "Message: " + e.getMessage());
                            recreate();
                        }
                    });
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 3000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Deliberately does not call super.
    }

    @Override
    public void onBackPressed() {
        // With an institute selected, back returns to the city event list instead of closing the
        // activity.
        if (MAIN_ACTIVITY_FRAGMENT != null && MAIN_ACTIVITY_FRAGMENT.SELECTED_INSTITUTE != null) {
            MAIN_ACTIVITY_FRAGMENT.SELECTED_INSTITUTE = null;
            MAIN_ACTIVITY_FRAGMENT.PAGE = 1;
            // Page is reset to 1 and the list emptied before the reload, so the city events are
            // not appended after the institute's events.
            MAIN_ACTIVITY_FRAGMENT.ALL_EVENTS.clear();
            MAIN_ACTIVITY_FRAGMENT.loadCityEvents(false);
            MAIN_ACTIVITY_FRAGMENT.reloadStyle();
        } else {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops a pending add so it never runs against a destroyed activity; the field
        // stays null while a permission request is still outstanding.
        if (timer != null) {
            timer.cancel();
        }
    }

    private boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean CHECK_PERMISSION_FLAG = false;

    /**
     * Request code that onRequestPermissionsResult matches; other codes fall through the switch.
     */
    public static final int REQUEST_LOCATION = 372;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Coarse and fine must both be granted for this branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                try {
                                    // Unlike onCreate, only the tag is checked, so an existing
                                    // fragment is never added a second time here.
                                    if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
                                        getFragmentManager().beginTransaction().add(R.id.container, new MainActivityFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
                                    }
                                    getFragmentManager().invalidateOptionsMenu();
                                    supportInvalidateOptionsMenu();
                                } catch (IllegalStateException e) {
                                    Log.e(APP_TAG, "Message: " + e.getMessage());
                                    recreate();
                                }
                            });
                        }
                    };
                    timer = new Timer();
                    timer.schedule(timerTask, 2000);
                } else {
                    // A denial still adds the fragment after the same 2 s delay, so the screen
                    // appears without location access.
                    Log.e(APP_TAG + "Permissions", "Permission denied");
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                try {
                                    if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
                                        getFragmentManager().beginTransaction().add(R.id.container, new MainActivityFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
                                    }
                                    getFragmentManager().invalidateOptionsMenu();
                                    supportInvalidateOptionsMenu();
                                } catch (IllegalStateException e) {
                                    Log.e(APP_TAG, "Message: " + e.getMessage());
                                    recreate();
                                }
                            });
                        }
                    };
                    timer = new Timer();
                    timer.schedule(timerTask, 2000);
                }
            }
        }
    }

    /**
     * Returns null until setFragment has been called.
     */
    public static MainActivityFragment getFragment() {
        return MAIN_ACTIVITY_FRAGMENT;
    }

}
