/*
 * Binds rows of an event cursor to list items that show a cover thumbnail, a title, an address and
 * a date block tinted with the event's institute color. The SimpleCursorAdapter superclass fills
 * the from/to column mappings first. bindView then reads the raw columns again and overwrites the
 * thumbnail, the stripe, the texts and the visibility of the date views. Start and end timestamps
 * are parsed with a pattern taken from string resources. Whether both fall on the same day decides
 * between showing one day with a start time and showing the end day with a separate "From:" line.
 */
package cz.evdalio.eunicapp.customclasses;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.util.UtilityClass;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyEventsCursorAdapter extends SimpleCursorAdapter {
    private final LayoutInflater inflater;
    /**
     * Maps an institute id to a color string. Every institute_id met in the cursor is looked up
     * here, and the value is passed to Color.parseColor, so it has to be in a form that method
     * accepts.
     */
    private final SparseArray<String> idColors;
    private int layout;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public MyEventsCursorAdapter(final Context context, final int layout, final Cursor cursor,
                                 final String[] from, final int[] to, final SparseArray<String> idColors) {
        super(context, layout, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        this.idColors = idColors;
        this.layout = layout;
        this.inflater = LayoutInflater.from(context);

        imageLoader = ImageLoader.getInstance();

        // Images are cached in memory and on disk, and an empty URI or a failed load shows
        // no_image.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .build();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // Every row uses the layout id given to the constructor. The view is inflated without
        // being attached to a parent, and the list adds it.
        return this.inflater.inflate(this.layout, null);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Runs the from/to bindings first. Everything set below overwrites those values on the
        // same views.
        super.bindView(view, context, cursor);

        String imagePath = cursor.getString(cursor.getColumnIndex("cover_url"));
        String title = cursor.getString(cursor.getColumnIndex("name"));
        String addr = cursor.getString(cursor.getColumnIndex("street"));
        String startedAt = cursor.getString(cursor.getColumnIndex("started_at"));
        String endedAt = cursor.getString(cursor.getColumnIndex("ended_at"));
        long instituteId = cursor.getLong(cursor.getColumnIndex("institute_id"));
        // A new formatter is built on each bind, with its pattern read from the simple_date_format
        // resource. Locale.US makes parsing independent of the device language.
        DateFormat myDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.simple_date_format), Locale.US);
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        boolean isSameDay;
        // If either timestamp fails to parse, the stack trace is printed and that calendar keeps
        // the current time from getInstance(). That time then feeds the same-day test and the
        // labels.
        try {
            startCalendar.setTime(myDateFormat.parse(startedAt));
            endCalendar.setTime(myDateFormat.parse(endedAt));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The two timestamps count as the same day when their DAY_OF_YEAR values are equal. The
        // year field is not part of this test.
        isSameDay = startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR);

        ImageView eventThumb = (ImageView) view.findViewById(R.id.my_events_item_thumbnail);
        // The same color lookup tints both the thumbnail background and the date stripe, so an
        // event of institute 7 uses idColors.get(7) in both places.
        eventThumb.setBackgroundColor(Color.parseColor(idColors.get((int) instituteId)));
        // An empty cover_url skips the loader and shows no_image directly.
        if (imagePath.length() != 0) {
            imageLoader.displayImage(imagePath, eventThumb, options);
        } else {
            eventThumb.setImageResource(R.drawable.no_image);
        }

        Drawable white = context.getResources().getDrawable(R.drawable.ic_date_stripe_white);
        // mutate() gives this drawable its own state, so the color filter tints only this row's
        // stripe and not other drawables loaded from the same resource. MULTIPLY on a white stripe
        // yields the institute color itself.
        white.mutate();
        white.setColorFilter(Color.parseColor(idColors.get((int) instituteId)), PorterDuff.Mode.MULTIPLY);
        View stripeContainer = view.findViewById(R.id.my_events_item_date_block);
        stripeContainer.setBackgroundDrawable(white);

        ((TextView) view.findViewById(R.id.my_events_item_title)).setText(title);
        ((TextView) view.findViewById(R.id.my_events_item_address)).setText(addr);

        ((TextView) view.findViewById(R.id.my_events_item_date)).setLineSpacing(-10.0f, 1.0f);

        // For a same-day event the block shows the start day, the month and the start time.
        // Minutes are zero-padded by hand, so 9 hours 5 minutes renders as "9:05" and 14 hours 30
        // minutes as "14:30".
        if (isSameDay) {
            ((TextView) view.findViewById(R.id.my_events_item_date)).setText("" + startCalendar.get(Calendar.DAY_OF_MONTH));
            ((TextView) view.findViewById(R.id.my_events_item_month)).setText(
                    UtilityClass.getMonthForInt(endCalendar.get(Calendar.MONTH), true));
            ((TextView) view.findViewById(R.id.my_events_item_time)).setText(
                    startCalendar.get(Calendar.HOUR_OF_DAY)
                            + ":"
                            + (startCalendar.get(Calendar.MINUTE) < 10 ? "0" + startCalendar.get(Calendar.MINUTE)
                            : startCalendar.get(Calendar.MINUTE)));
            // The till marker is removed from the layout. start_time is only made invisible, so it
            // keeps its space in the row.
            view.findViewById(R.id.my_events_item_till).setVisibility(View.GONE);
            view.findViewById(R.id.my_events_item_time).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_events_item_start_time).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.my_events_item_date)).setText("" + endCalendar.get(Calendar.DAY_OF_MONTH));
            ((TextView) view.findViewById(R.id.my_events_item_month)).setText(
                    UtilityClass.getMonthForInt(endCalendar.get(Calendar.MONTH), true));
            // For a multi-day event the large date shows the end day and the till marker is
            // visible. The start moment goes to the start_time line instead.
            view.findViewById(R.id.my_events_item_till).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_events_item_time).setVisibility(View.GONE);
            view.findViewById(R.id.my_events_item_start_time).setVisibility(View.VISIBLE);
            // This formatter uses the device default locale, unlike the parser above. An event
            // starting at 9:05 on the 3rd of the 4th month shows as "From: 3. 4. yyyy, 9:05", with
            // the year filled in.
            SimpleDateFormat sdf = new SimpleDateFormat("d. M. yyyy, H:mm");
            String formattedDate = sdf.format(startCalendar.getTime());
            ((TextView) view.findViewById(R.id.my_events_item_start_time)).setText("From: " + formattedDate);
        }
    }
}
