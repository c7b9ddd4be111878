package cz.evdalio.eunicapp.util;

import android.app.Activity;
import android.location.Location;
import android.util.DisplayMetrics;

import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.customclasses.ScreenSpecsClass;
import cz.evdalio.eunicapp.model.dto.EventDTO;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public final class UtilityClass {

    private UtilityClass(){
    }

    public static ScreenSpecsClass calculateScreenSpecs(Activity activity){
        ScreenSpecsClass ssc = new ScreenSpecsClass();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float SCREEN_DENSITY_RATE = displaymetrics.density;
        float SCREEN_WIDTH = displaymetrics.widthPixels;
        float SCREEN_HEIGHT = displaymetrics.heightPixels;

        // Resource values are multiplied by the display density to get pixels.
        int PADDING = Math.round(activity.getResources().getInteger(R.integer.home_screen_event_row_padding) * SCREEN_DENSITY_RATE);
        int MARGIN = Math.round(activity.getResources().getInteger(R.integer.home_screen_event_row_margin) * SCREEN_DENSITY_RATE);
        int DEFAULT_ELEMENT_WIDTH = Math.round(activity.getResources().getInteger(R.integer.event_element_default_width) * SCREEN_DENSITY_RATE);
        // The ratio resource is in percent, so 120 gives a height 1.2 times the width.
        float DIMENSION_RATE = activity.getResources().getInteger(R.integer.event_element_sides_ratio) / 100.0f;

        // Fits as many default-width blocks as the screen width allows, then shares the remaining
        // width among them. Example: width 1080, density 3 and a default width of 150 give 450 px
        // and a count of 2; with margin 30 and padding 24, each block is (1080 - 30 - 48) / 2 =
        // 501 px wide.
        int ELEMENT_COUNT = (int) Math.floor(SCREEN_WIDTH / DEFAULT_ELEMENT_WIDTH);
        int ELEMENT_WIDTH = Math.round((SCREEN_WIDTH - ((ELEMENT_COUNT -1) * MARGIN) - (PADDING * 2)) / ELEMENT_COUNT);
        int ELEMENT_HEIGHT = Math.round(ELEMENT_WIDTH * DIMENSION_RATE);

        ssc.setPadding(PADDING);
        ssc.setMargin(MARGIN);
        ssc.setElementCount(ELEMENT_COUNT);
        ssc.setElementWidth(ELEMENT_WIDTH);
        ssc.setElementHeight(ELEMENT_HEIGHT);
        ssc.setScreenWidth((int)SCREEN_WIDTH);
        ssc.setScreenHeight((int)SCREEN_HEIGHT);


        return ssc;
    }

    /**
     * Returns the first three letters of a calendar month name by given integer.<br>
     * Month names come from the default locale<br>
     * If the given int is out of range, the "wrong" string is used as the name
     */
    public static String getMonthForInt(int num, boolean upperCase) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        // Indexes 0-11 match Calendar.MONTH. Names of two letters or fewer are kept whole, others
        // are cut to three; "wrong" becomes "WRO" or "Wro".
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return upperCase ? month.toUpperCase(Locale.getDefault()).substring(0, month.length() <= 2 ? month.length() : 3):
                month.substring(0,1).toUpperCase(Locale.getDefault())	+
                        month.substring(1, month.length() <= 2 ? month.length() : 3);
    }

    /**
     * Returns a capitalized name of a weekday by given integer.<br>
     * If the given int is out of range, the "wrong" string is used as the name
     */
    public static String getWeekdayForInt(int num){
        String weekday = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] weekdays = dfs.getWeekdays();
        // Indexes 1-7 match Calendar.DAY_OF_WEEK, which is why 0 is rejected.
        if (num >= 1 && num <= 7) {
            weekday = weekdays[num];
        }
        return weekday.substring(0,1).toUpperCase(Locale.getDefault()) + weekday.substring(1);
    }

    public static String nullCheckerString(final Object obj, final String text){
        return text + ": " + (obj == null ? "IS NULL" : "NOT NULL");
    }

    public static EventDTO getNearestEvent(ArrayList<EventDTO> events, Location myLocation){
        EventDTO chosenEvent = null;
        // An empty list returns null before myLocation is read.
        if(events.size() == 0){
            return null;
        }else{
            chosenEvent = events.get(0);
        }
        double minDistance = -1.0;
        final double LATITUDE = myLocation.getLatitude(), LONGITUDE = myLocation.getLongitude();
        // Degree differences are scaled and compared by straight-line distance; a 1-degree
        // latitude difference gives 40075160 / 360 ≈ 111320, and a longitude degree shrinks by
        // the cosine of the latitude. Only a strictly smaller distance replaces the choice, so on
        // ties the earlier event wins.
        for(EventDTO e : events){
            double y = (LATITUDE - e.getLatitude()) * 40075160 / 360;
            double x = (LONGITUDE - e.getLongitude()) * 40008000 / 360 * Math.cos(Math.toRadians(LATITUDE));
            double distanceTo = Math.sqrt(x * x + y * y);
            if(minDistance == -1.0 || minDistance > distanceTo){
                chosenEvent = e;
                minDistance = distanceTo;
            }
        }
        return chosenEvent;
    }
}
