package cz.evdalio.eunicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ScrollView;

import cz.evdalio.eunicapp.fragments.MainActivityFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The main screen's date filter, search and paging. */
@RunWith(RobolectricTestRunner.class)
public class FilterSearchPagingTest {

    private AppRunner runner;
    private MainActivity activity;
    private ActionBar bar;
    private MainActivityFragment fragment;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        activity = runner.start(AppRunner.LATITUDE, AppRunner.LONGITUDE);
        bar = activity.getSupportActionBar();
        fragment = AppRunner.fragment();
        // the first page has 20 events; let its blocks all land before acting
        AppRunner.waitUntil(() -> AppRunner.eventBlocks().size() == 20);
        runner.server.clearRequests();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /** Waits for the next request with the given part and for its blocks or placeholder; returns it. */
    private String reloaded(String part) {
        AppRunner.waitUntil(() -> runner.server.requests().stream().anyMatch(r -> r.contains(part)) && runner.loaded()
                && (fragment.getMainFragmentLayout().findViewById(R.id.no_events_placeholder_text_view) != null
                || AppRunner.eventBlocks().size() == fragment.ALL_EVENTS.size()));
        String request = runner.server.requests().get(runner.server.requests().size() - 1);
        runner.server.clearRequests();
        return request;
    }

    @Test
    public void dateFilterReloadsWithTheChosenDay() {
        bar.setSelectedNavigationItem(1);
        String tomorrow = LocalDate.now().plusDays(1).toString();
        reloaded("interval_start_at=" + tomorrow + " 00:00:00&interval_end_at=" + tomorrow + " 23:59:59&page=1&");
        String blocks = AppRunner.eventBlocks().toString();
        assertTrue(blocks, blocks.contains("Poetry Reading |") && !blocks.contains("Choir Concert |"));
    }

    /**
     * Each window at a fixed clock, Thursday 31 December 2020 (the week starting on Sunday, as in
     * en-US, then this week where it starts on Monday): all lie in the past, so each shows the
     * placeholder with its filter's text, whose button goes back to all events.
     */
    @Test
    public void windowsAndTheirPlaceholdersAtAFixedClock() {
        long noon = LocalDate.of(2020, 12, 31).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        String[][] windows = {
                {"2020-12-31 00:00:00", "2020-12-31 23:59:59", "today"},
                {"2021-01-01 00:00:00", "2021-01-01 23:59:59", "tomorrow"},
                {"2021-01-02 00:00:00", "2021-01-03 23:59:59", "this weekend"},
                {"2020-12-28 00:00:00", "2021-01-03 23:59:59", "this week"}};
        // Calendar.getInstance(zone), which the listener asks for the time, answers at that noon
        try (MockedStatic<Calendar> clock = mockStatic(Calendar.class, call -> {
            Object[] args = call.getArguments();
            if (!call.getMethod().getName().equals("getInstance") || args.length != 1 || !(args[0] instanceof TimeZone)) {
                return call.callRealMethod();
            }
            Calendar fixed = new GregorianCalendar(call.getArgument(0), Locale.getDefault(Locale.Category.FORMAT));
            fixed.setTimeInMillis(noon);
            return fixed;
        })) {
            for (int i = 0; i < windows.length; i++) {
                bar.setSelectedNavigationItem(i);
                String request = reloaded("interval_start_at=");
                assertEquals(windows[i][0], fragment.START_AT);
                assertEquals(windows[i][1], fragment.END_AT);
                assertTrue(request, request.contains("interval_start_at=" + windows[i][0] + "&interval_end_at=" + windows[i][1] + "&"));
                assertEquals("There are no events " + windows[i][2] + " at EUNIC",
                        AppRunner.text(fragment.getMainFragmentLayout(), R.id.no_events_placeholder_text_view));
            }
            fragment.getMainFragmentLayout().findViewById(R.id.no_events_placeholder_button).performClick();
            String request = reloaded("nearby.json");
            assertEquals(4, bar.getSelectedNavigationIndex());
            assertFalse(request, request.contains("interval_"));
            assertEquals(20, AppRunner.eventBlocks().size());

            // Where the week starts on Monday (en-GB), this week is the same Monday to Sunday.
            Locale locale = Locale.getDefault();
            try {
                Locale.setDefault(Locale.UK);
                bar.setSelectedNavigationItem(3);
                reloaded("interval_start_at=");
                assertEquals(windows[3][0] + " " + windows[3][1], fragment.START_AT + " " + fragment.END_AT);
            } finally {
                Locale.setDefault(locale);
            }
        }
    }

    /** From all events, then from a date filter (hidden while searching): the search drops its window. */
    @Test
    public void searchReloadsWithTheQueryAndClosingClearsIt() {
        for (int filter : new int[]{4, 0}) {
            if (filter != 4) {
                bar.setSelectedNavigationItem(filter);
                reloaded("interval_start_at=");
            }
            MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
            MenuItemCompat.expandActionView(item);
            ((SearchView) MenuItemCompat.getActionView(item)).setQuery("Film", true);
            String request = reloaded("search=Film");
            assertFalse(request, request.contains("interval_"));
            assertTrue(AppRunner.eventBlocks().toString().contains("European Film Festival |") && AppRunner.eventBlocks().size() < 20);
            MenuItemCompat.collapseActionView(item);
            request = reloaded("nearby.json");
            assertFalse(request, request.contains("search=") || request.contains("interval_"));
            assertEquals(4, bar.getSelectedNavigationIndex());
            assertEquals(20, AppRunner.eventBlocks().size());
        }
    }

    /** Scrolls to the end of the list once it has been laid out with more below. */
    private static void scrollToEnd(ScrollView list) {
        AppRunner.waitUntil(() -> list.getChildAt(0).getBottom() > list.getScrollY() + list.getHeight());
        list.scrollTo(0, list.getChildAt(0).getBottom());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilAnEmptyOne() {
        List<String> firstPage = AppRunner.eventBlocks();
        ScrollView list = (ScrollView) activity.findViewById(R.id.scrollView1);
        scrollToEnd(list);
        reloaded("page=2&");
        List<String> blocks = AppRunner.eventBlocks();
        assertTrue(blocks.size() > 20);
        assertEquals(firstPage, blocks.subList(0, 20));
        // page 2 held the rest, so page 3 comes back empty: it adds nothing and ends the paging
        scrollToEnd(list);
        AppRunner.waitUntil(() -> runner.server.requests().stream().anyMatch(r -> r.contains("page=3&"))
                && fragment.getMainFragmentLayout().findViewById(R.id.progressBar) == null);
        AppRunner.settle();
        runner.server.clearRequests();
        list.scrollTo(0, 0);
        scrollToEnd(list);
        AppRunner.settle();
        assertEquals(List.of(), runner.server.requests());
        assertEquals(blocks, AppRunner.eventBlocks());
    }
}
