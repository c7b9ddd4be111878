/*
 * Turns a batch of events into clickable event blocks. doInBackground builds the blocks off the UI
 * thread and hands them one by one through publishProgress to onProgressUpdate. That method colors
 * each thumbnail, starts the cover image load and packs the blocks into horizontal rows of
 * SCREEN_SPECS.getElementCount() slots. The two methods share currentLayout and the slot counters,
 * and the published value tells them apart: a null array means an empty batch, a TextView means
 * the batch is done, and any other view is an event block. When a batch ends, a scroll listener is
 * installed that asks for the next page once the user scrolls to the end.
 */
package cz.evdalio.eunicapp.util;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.crashlytics.android.Crashlytics;

import cz.evdalio.eunicapp.EventSummaryActivity;
import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.customclasses.ObservableScrollView;
import cz.evdalio.eunicapp.customclasses.ScreenSpecsClass;
import cz.evdalio.eunicapp.customclasses.ScrollViewListener;
import cz.evdalio.eunicapp.customclasses.SquareImageView;
import cz.evdalio.eunicapp.fragments.EventSummaryFragment;
import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

/**
 * This task creates event blocks and fills them with event details. The blocks are built in a background thread
 * and added to the layout row by row.
 */
public class PopulateLayoutTask extends AsyncTask<EventDTO, View, Void> {

    /**
     * Supplies the activity, resources, institutes, selected institute and paging state, and
     * receives every UI change the task makes.
     */
    MainActivityFragment fragment;
    /**
     * The row being filled. It is created in doInBackground and attached and replaced in
     * onProgressUpdate, so both threads use it.
     */
    LinearLayout currentLayout;
    /**
     * Copied from the fragment's static specs when the task is constructed, so those specs must
     * already be calculated by then.
     */
    ScreenSpecsClass SCREEN_SPECS = MainActivityFragment.SCREEN_SPECS;
    /**
     * The default holds the slots per row; the other counts the slots still free in currentLayout
     * and is decremented in onProgressUpdate.
     */
    int defaultLinearLayoutElementCount = 0, linearLayoutElementCount = 0;
    /**
     * True while a non-empty batch is being built. It is cleared when the loop is cancelled or
     * when the batch ends, and it is never set for an empty batch.
     */
    boolean isRunning = false;

    public PopulateLayoutTask(final MainActivityFragment fragment){
        this.fragment = fragment;
    }

    public boolean isRunning(){
        return this.isRunning;
    }

    @Override
    protected Void doInBackground(final EventDTO... eventDTOs) {
        if (eventDTOs.length != 0) {
            isRunning = true;
            currentLayout = new LinearLayout(fragment.getActivity());
            currentLayout.setOrientation(LinearLayout.HORIZONTAL);
            currentLayout.setPadding(SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding());
            // Both counters start at the slot count, so the first row takes that many blocks
            // before a new row is opened.
            defaultLinearLayoutElementCount = linearLayoutElementCount = SCREEN_SPECS.getElementCount();
            // One LayoutParams object, sized from the screen specs, is reused for every block in
            // the batch.
            final LinearLayout.LayoutParams PARAM = new LinearLayout.LayoutParams(SCREEN_SPECS.getElementWidth(), SCREEN_SPECS.getElementHeight());

            // Falls back to the system color when no institute is selected or its colorOne is
            // empty or does not parse.
            int color = fragment.getResources().getColor(R.color.eunicapp_system_color);
            if (fragment.SELECTED_INSTITUTE != null) {
                if (fragment.SELECTED_INSTITUTE.getColorOne().length() > 0) {
                    try {
                        color = Color.parseColor(fragment.SELECTED_INSTITUTE.getColorOne());
                    } catch (IllegalArgumentException e) {
                        // falls back to the system color
                    }
                }
            }
            Drawable whiteStripe = fragment.getResources().getDrawable(R.drawable.ic_date_stripe_white);
            if (whiteStripe != null) {
                // mutate gives this drawable its own state, so the color filter does not tint
                // other drawables loaded from the same resource; every block in the batch then
                // shares this one tinted stripe.
                whiteStripe.mutate();
                whiteStripe.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            // Maps each institute id to its name, initials and colorOne at indices 0, 1 and 2, so
            // an event's institute is found without scanning the list; if an id appears twice, the
            // last institute put wins.
            LongSparseArray<String[]> sparseArray = new LongSparseArray<>(fragment.institutes.size());

            // the thumbnails are colored by institute that hosts the event

            for (final InstituteDTO instituteDTO : fragment.institutes) {
                sparseArray.put(instituteDTO.getId(),
                        new String[]{instituteDTO.getName(), instituteDTO.getInitials(), instituteDTO.getColorOne()});
            }

            for (int i = 0; i < eventDTOs.length; i++) {
                // With no institute selected, every event is shown; otherwise only events hosted
                // by the selected institute get a block.
                if (fragment.SELECTED_INSTITUTE == null || (eventDTOs[i].getInstituteId() == fragment.SELECTED_INSTITUTE.getId())) {
                    final int eventIndex = i;
                    // Null when the event's institute id is not in fragment.institutes; both the
                    // click handler and the color tag below handle that case.
                    final String[] instituteData = sparseArray.get(eventDTOs[i].getInstituteId());
                    String title = eventDTOs[i].getName();
                    String location = eventDTOs[i].getLocation();
                    String startTime = eventDTOs[i].getStartTime();
                    String endTime = eventDTOs[i].getEndTime();
                    String cover = eventDTOs[i].getCover();
                    // Inflated with no parent, so the layout params are set explicitly on the next
                    // lines.
                    LinearLayout v = (LinearLayout) fragment.getActivity().getLayoutInflater().
                            inflate(R.layout.event_base_layout, null);

                    if (linearLayoutElementCount > 1) {
                        PARAM.setMargins(0, 0, SCREEN_SPECS.getMargin(), 0);
                    }
                    v.setLayoutParams(PARAM);
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(fragment.getActivity(), EventSummaryActivity.class);
                            intent.putExtra(MainActivityFragment.EVENT_SUMMARY_ACTIVITY_EXTRA, eventDTOs[eventIndex]);
                            // Without cached data, the list is searched at click time. If it still
                            // has no match, the exception is logged and the summary opens without
                            // the institute extras.
                            if (instituteData == null) {
                                try {
                                    final InstituteDTO instituteDTO = Stream.of(fragment.institutes)
                                            .filter(institute -> institute.getId() == eventDTOs[eventIndex].getInstituteId()).findFirst().get();
                                    intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_TITLE, instituteDTO.getName());
                                    intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR, instituteDTO.getColorOne());
                                    intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_INITIALS, instituteDTO.getInitials());
                                } catch (NoSuchElementException e) {
                                    Crashlytics.logException(e);
                                }
                            } else {
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_TITLE, instituteData[0]);
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR, instituteData[2]);
                                intent.putExtra(EventSummaryFragment.EVENT_MAP_INSTITUTE_INITIALS, instituteData[1]);
                            }
                            fragment.startActivity(intent);
                        }
                    });
                    // The pattern comes from resources and is parsed in Locale.US into calendars
                    // in the default time zone.
                    DateFormat df = new SimpleDateFormat(
                            fragment.getResources().getString(R.string.simple_date_format), Locale.US);
                    Calendar startDate = Calendar.getInstance(TimeZone.getDefault());
                    Calendar endDate = Calendar.getInstance(TimeZone.getDefault());
                    try {
                        startDate.setTime(df.parse(startTime));
                        endDate.setTime(df.parse(endTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // On a parse failure, endDate becomes the same object as startDate, so the
                        // end-date stripe below is hidden; if the start also failed, startDate
                        // keeps the current time.
                        endDate = startDate;
                    }
                    // The end-date stripe is shown only when the end is later and falls on a
                    // different calendar day. The year check covers an end with the same
                    // day-of-year in a later year, while an event ending later on the same day
                    // hides the stripe.
                    if (endDate.after(startDate) &&
                            (endDate.get(Calendar.DAY_OF_YEAR) != startDate.get(Calendar.DAY_OF_YEAR)
                                    || endDate.get(Calendar.YEAR) != startDate.get(Calendar.YEAR))) {
                        ((TextView) v.findViewById(R.id.event_base_layout_till_long)).setTextColor(color);
                        ((TextView) v.findViewById(R.id.event_base_layout_date_long)).setTextColor(color);
                        ((TextView) v.findViewById(R.id.event_base_layout_date_long)).setText(String.valueOf(endDate.get(Calendar.DAY_OF_MONTH)));
                        ((TextView) v.findViewById(R.id.event_base_layout_month_long)).setTextColor(color);
                        ((TextView) v.findViewById(R.id.event_base_layout_month_long)).setText(UtilityClass.getMonthForInt(endDate.get(Calendar.MONTH), true));
                        ((TextView) v.findViewById(R.id.event_base_layout_time_long)).setText(endDate.get(Calendar.HOUR_OF_DAY) + ":"
                                + (endDate.get(Calendar.MINUTE) < 10 ? "0" + endDate.get(Calendar.MINUTE) : endDate.get(Calendar.MINUTE)));
                        ((TextView) v.findViewById(R.id.event_base_layout_time_long)).setTextColor(color);
                    } else {
                        v.findViewById(R.id.event_base_layout_date_stripe_long).setVisibility(View.GONE);
                    }

                    // The start date fills the main stripe. Minutes below 10 get a leading zero
                    // but hours do not, so 9 h 5 min shows as 9:05.
                    v.findViewById(R.id.event_base_layout_date_stripe).setBackgroundDrawable(whiteStripe);
                    ((TextView) v.findViewById(R.id.event_base_layout_date)).setText(String.valueOf(startDate.get(Calendar.DAY_OF_MONTH)));
                    ((TextView) v.findViewById(R.id.event_base_layout_month)).setText(UtilityClass.getMonthForInt(startDate.get(Calendar.MONTH), true));
                    ((TextView) v.findViewById(R.id.event_base_layout_time)).setText(startDate.get(Calendar.HOUR_OF_DAY) + ":"
                            + (startDate.get(Calendar.MINUTE) < 10 ? "0" + startDate.get(Calendar.MINUTE) : startDate.get(Calendar.MINUTE)));

                    ((TextView) v.findViewById(R.id.event_base_layout_title)).setText(title);
                    ((TextView) v.findViewById(R.id.event_base_layout_location)).setText(location);
                    // The cover URL and institute color travel to the UI thread as tags, where
                    // onProgressUpdate reads them for the thumbnail.
                    v.setTag(R.string.populateTaskCoverTag, cover);
                    try {
                        // With no institute data the array access throws, and the fallback tag is
                        // an Integer color; the String cast in onProgressUpdate then fails, is
                        // caught, and the system color is used.
                        v.setTag(R.string.populateTaskColorTag, instituteData[2]);
                    } catch (NullPointerException e) {
                        v.setTag(R.string.populateTaskColorTag, fragment.getResources().getColor(R.color.eunicapp_system_color));
                    }

                    // Compares against the raw array, so only a block built from the final input
                    // event is marked; if that event is filtered out, no block in the batch
                    // carries the mark.
                    if(i == eventDTOs.length - 1){
                        v.setTag(R.string.populateTaskTag, true);
                    }

                    // Hands the block to onProgressUpdate on the UI thread, which places it in the
                    // current row.
                    publishProgress(v);

                    // The loop stops after the current block once cancelled; isRunning is reset
                    // here or when the batch ends.
                    if (isCancelled()) {
                        isRunning = false;
                        break;
                    }
                }
            }
        }else{
            // Passing null gives onProgressUpdate a null array. It then removes the scroll
            // listener and the progress bar, so no further page is requested.
            publishProgress(null);
            return null;
        }
        // A bare TextView marks the end of the batch, even after a cancel. Event blocks are
        // LinearLayouts and never match the instanceof test, and the TextView itself is never
        // added to the layout.
        TextView tv = new TextView(fragment.getActivity());
        publishProgress(tv);
        isRunning = false;
        return null;
    }

    @Override
    protected void onProgressUpdate(View... items) {
        if(items == null){
            ObservableScrollView scrollView = (ObservableScrollView) fragment.getRootView().findViewById(R.id.scrollView1);
            scrollView.setScrollViewListener(null);
            View progressBar = fragment.getMainFragmentLayout().findViewById(R.id.progressBar);
            if(progressBar != null){
                fragment.getMainFragmentLayout().removeView(progressBar);
            }
        }else if(items[0] instanceof TextView){
            // Attaches the last row, whether full or partly filled, because rows are otherwise
            // attached only when a block arrives for a full row.
            fragment.getMainFragmentLayout().addView(currentLayout);
            ScrollViewListener scrollViewListener = new ScrollViewListener() {
                public void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                    View progressBar = fragment.getMainFragmentLayout().findViewById(R.id.progressBar);
                    if (progressBar == null) {
                        // Shows a loader at the bottom unless one is already present.
                        fragment.getActivity().getLayoutInflater().inflate(R.layout.loader, fragment.getMainFragmentLayout());
                    }
                    // Advances the page before loading. Nearby, institute and city loads are tried
                    // in that order, and the boolean passed is false only when navigation index 4
                    // is selected.
                    fragment.PAGE++;
                    if(fragment.NEARBY_EVENTS){
                        fragment.loadNearbyEvents(((ActionBarActivity) fragment.getActivity()).getSupportActionBar().getSelectedNavigationIndex() != 4);
                    }else	if (fragment.SELECTED_INSTITUTE != null) {
                        fragment.loadInstituteEvents(((ActionBarActivity) fragment.getActivity()).getSupportActionBar().getSelectedNavigationIndex() != 4);
                    } else {
                        fragment.loadCityEvents(((ActionBarActivity) fragment.getActivity()).getSupportActionBar().getSelectedNavigationIndex() != 4);
                    }
                    ((ObservableScrollView) fragment.getRootView().findViewById(R.id.scrollView1)).setScrollViewListener(null);
                }
            };
            ObservableScrollView scrollView = (ObservableScrollView) fragment.getRootView().findViewById(R.id.scrollView1);
            scrollView.setScrollViewListener(scrollViewListener);
            // On the first page the view returns to the top, so a fresh list starts from its
            // beginning.
            if (fragment.PAGE == 1) {
                scrollView.scrollTo(0, 0);
                fragment.getMainFragmentLayout().scrollTo(0, 0);
            }
        } else {
            // Each arriving block tries to remove the progress bar, but only while the fragment is
            // attached.
            if (fragment.isAdded()) {
                final View progressBar = fragment.getMainFragmentLayout().findViewById(R.id.progressBar);
                if (progressBar != null) {
                    fragment.getMainFragmentLayout().removeView(progressBar);
                }
            }

            SquareImageView iv = (SquareImageView) items[0].findViewById(R.id.event_base_layout_thumbnail);
            // A non-empty cover gets a background in the institute color while its image loads; a
            // missing or empty cover shows the no-image drawable.
            if (items[0].getTag(R.string.populateTaskCoverTag) != null
                    && ((String) items[0].getTag(R.string.populateTaskCoverTag)).length() != 0) {
                int generatedColor = fragment.getResources().getColor(R.color.eunicapp_system_color);
                try {
                    generatedColor = Color.parseColor((String) items[0].getTag(R.string.populateTaskColorTag));
                } catch (Exception e) {
                    // falls back to the system color
                }

                // The cover path is stored on the image view under its own tag before the load
                // request starts.
                iv.setTag(R.string.square_image_view_image_path_id, items[0].getTag(R.string.populateTaskCoverTag));
                iv.setBackgroundColor(generatedColor);
                final String URL = (String) items[0].getTag(R.string.populateTaskCoverTag);
                if (URL != null && URL.length() > 0) {
                    MainActivity.imageLoader.displayImage(URL, iv);
                } else {
                    Log.e("EUNICAppPopulateLayout", "Sorry, image url is missing");
                }
            } else {
                iv.setImageResource(R.drawable.no_image);
            }

            // linearLayoutElementCount counts the free slots in currentLayout. With 3 slots,
            // blocks 1 to 3 fill the row and take the count to 0; block 4 attaches that row, opens
            // a new one holding block 4 and sets the count to 2.
            if (linearLayoutElementCount > 0) {
                currentLayout.addView(items[0]);
                linearLayoutElementCount--;
            } else {
                fragment.getMainFragmentLayout().addView(currentLayout);
                currentLayout = new LinearLayout(fragment.getActivity());
                currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentLayout.setPadding(SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding(), SCREEN_SPECS.getPadding());
                currentLayout.addView(items[0]);
                linearLayoutElementCount = defaultLinearLayoutElementCount - 1;
            }
        }
    }
}
