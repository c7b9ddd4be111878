package cz.evdalio.eunicapp.customclasses;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.R;

/**
 * Custom Adapter for the spinner for choosing the event filter.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private Context context;
    private String[] stringList;
    int color;
    /**
     * The base adapter and stringList both take their labels from R.array.filter_array, so their
     * positions match. color highlights both the selected item and the pressed item.
     */
    public CustomSpinnerAdapter(Context context, int resource, int color) {
        super(context, resource, context.getResources().getStringArray(R.array.filter_array));
        this.context = context;
        stringList = context.getResources().getStringArray(R.array.filter_array);
        this.color=color;
    }

    /**
     * The method sets the text of the current selected filter.
     * @param position The position of the view in the list.
     * @param convertView The view to be displayed.
     * @param parent The parent view to be displayed.
     * @return The view to be displayed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setText(stringList[position]);
        return v;
    }

    /**
     * Sets the color of the selected item.
     * @param color the color integer value.
     */
    public void setColor(int color){this.color=color;}

    /**
     * The method displays the drop down list of filters and highlights the current selected one.
     * @param position The position of the view in the list.
     * @param convertView The view to be displayed.
     * @param parent The parent view to be displayed.
     * @return The view to be displayed.
     */
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // The context must be MainActivity. The highlighted row is the one at the action bar's
        // selected navigation index.
        boolean selected = ((MainActivity)context).getSupportActionBar().getSelectedNavigationIndex()==position;
        // Drop-down rows reuse the view built for the closed spinner.
        final TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextSize(14);
        v.setText(stringList[position]);
        // Pressing paints the row in the current color. Any later action, including up or cancel,
        // resets it to white with grey text, even on the selected row.
        v.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundColor(color);
                ((TextView) view).setTextColor(Color.WHITE);
            }else {
                view.setBackgroundColor(Color.WHITE);
                ((TextView) view).setTextColor(0xFF8C8C8C);
            }
            // Returning false leaves the touch unconsumed, so the spinner still handles the
            // selection.
            return false;
        });
        if(selected){
            v.setBackgroundColor(color);
            v.setTextColor(Color.WHITE);
        }
        else{
            v.setBackgroundColor(Color.WHITE);
            v.setTextColor(0xFF8C8C8C);
        }

        return v;
    }

}
