// Stand-in for the nispok Snackbar library's SnackbarManager, written for this app's build; not the real library.
package com.nispok.snackbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Shows at most one snackbar at a time, as a view added to the bottom of the activity's content
 * FrameLayout ({@code android.R.id.content}). All view work happens on the main looper.
 */
public final class SnackbarManager {

    /** The bar now shown; weak so a finished activity's views are not kept alive. */
    private static WeakReference<View> currentBar;
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;

    private SnackbarManager() {
    }

    /**
     * Removes the bar now shown, if any, then adds this one at the bottom of the activity's
     * content view. A LENGTH_SHORT or LENGTH_LONG bar is removed after 2000 or 3500 ms by a
     * Handler on the main looper; a LENGTH_INDEFINITE one stays until a button or
     * {@link #dismiss()} removes it. Called off the main thread, the work is posted to it.
     * Does nothing when the snackbar or activity is null or the activity has no content view.
     */
    public static void show(final Snackbar snackbar, final Activity activity) {
        if (snackbar == null || activity == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(snackbar, activity));
            return;
        }
        dismiss();

        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) content;
        final View bar = snackbar.createView(activity);
        ViewGroup.LayoutParams params;
        if (parent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        } else {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        parent.addView(bar, params);
        currentBar = new WeakReference<>(bar);

        long millis = snackbar.durationMillis();
        if (millis >= 0) {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutRunnable = () -> dismissBar(bar);
            timeoutHandler.postDelayed(timeoutRunnable, millis);
        }
    }

    /**
     * Removes the bar now shown and cancels its timed removal. Does nothing when none is shown.
     * Called off the main thread, the work is posted to it.
     */
    public static void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(SnackbarManager::dismiss);
            return;
        }
        View bar = currentBar == null ? null : currentBar.get();
        cancelTimeout();
        currentBar = null;
        if (bar != null) {
            removeFromParent(bar);
        }
    }

    /** Removes the given bar; if it is the one now shown, this is a full {@link #dismiss()}. */
    static void dismissBar(View bar) {
        View current = currentBar == null ? null : currentBar.get();
        if (bar == current) {
            dismiss();
        } else {
            removeFromParent(bar);
        }
    }

    private static void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = null;
        timeoutRunnable = null;
    }

    private static void removeFromParent(View bar) {
        ViewParent parent = bar.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(bar);
        }
    }
}
