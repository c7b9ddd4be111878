/*
 * Supplies the rows of the navigation drawer's expandable list: group rows for an all-events
 * entry, my events, a Nearest entry and institutes, plus plain text child rows. A group label
 * ending in a non-breaking space marks the all-events row, which gets its own layout, a click
 * handler and a settings button. Highlighting, institute colours and clicks read and write public
 * fields on the fragment from MainActivity.getFragment(), so that fragment and its institutes list
 * must exist whenever groups are drawn. The main and My events screens share the adapter, told
 * apart by fromMainActivity.
 */
package cz.evdalio.eunicapp.customclasses;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.evdalio.eunicapp.MainActivity;
import cz.evdalio.eunicapp.MyEventsActivity;
import cz.evdalio.eunicapp.R;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

import java.util.ArrayList;

/**
 * The custom ExpandableListAdapter for drawer.
 */
public class DrawerExpandableArrayAdapter extends BaseExpandableListAdapter {

    public ArrayList<String> groupItemArrayList;
    /**
     * Each entry must be an ArrayList of Strings for the group at the same index, because
     * getChildView and getChildrenCount cast it without checks. The constructor replaces this
     * initial empty list.
     */
    public ArrayList<Object> childItemArrayList = new ArrayList<>();
    public LayoutInflater inflater;
    /**
     * Scratch reference to the current group's child list, overwritten on every getChildView call.
     */
    public ArrayList<String> tempChildArrayList;
    private final Fragment fragment;
    /**
     * When true, the highlight follows DRAWER_INDEX and clicking all-events keeps the activity
     * open.
     */
    private boolean fromMainActivity;

    /**
     * The constructor.
     * @param fragment The fragment to provide context.
     * @param list The list of drawer items names.
     * @param child The list of items in the lists.
     * @param fromMainActivity The flag to check whether the
     *                         drawer was called from Main or My events Activity.
     */
    public DrawerExpandableArrayAdapter(Fragment fragment, ArrayList<String> list,
                                        ArrayList<Object> child,
                                        boolean fromMainActivity) {
        this.fragment = fragment;
        // The fragment must already be attached to an activity here, because getActivity() returns
        // null otherwise.
        this.inflater = fragment.getActivity().getLayoutInflater();
        this.groupItemArrayList = list;
        this.childItemArrayList = child;
        this.fromMainActivity = fromMainActivity;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A group whose entry is not an ArrayList fails this cast.
        tempChildArrayList = (ArrayList) childItemArrayList.get(groupPosition);
        if (convertView == null) {
            // A recycled view is reused unchanged, and the layout's root must be a TextView
            // because it is cast directly below.
            convertView = inflater.inflate(R.layout.drawer_city_list_item,
                    parent, false);
        }
        TextView text = (TextView) convertView;
        CharSequence textString = tempChildArrayList.get(childPosition);
        text.setText(textString);
        // The tag holds the child's text, so code that gets the view can read the chosen item from
        // it.
        convertView.setTag(tempChildArrayList.get(childPosition));
        return convertView;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        int index;
        // index is the group to highlight, and outside MainActivity the first group is always the
        // highlighted one.
        if(fromMainActivity) index = MainActivity.getFragment().DRAWER_INDEX;
        else index = 0;
        // A new view is inflated on every call and convertView is ignored, so no recycled state
        // needs resetting.
        if (groupItemArrayList.get(groupPosition).endsWith("\u00a0"))
            v = inflater.inflate(R.layout.drawer_all_events_list_item, parent, false);
        else v = inflater.inflate(R.layout.drawer_list_item, parent, false);
        ((TextView) v.findViewById(R.id.drawer_item_text_view)).setText(groupItemArrayList.get(groupPosition));
        final TextView picto = (TextView) v.findViewById(R.id.drawer_item_image_view);

        // The font is loaded from assets on every call and applied only if the layout contains the
        // picto view.
        Typeface tfPicto = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/RobotoSlab-Light.ttf");
        if (picto != null) {
            picto.setTypeface(tfPicto);
        }
        if (groupPosition == index) {

            // In the highlighted row, ordinary items get a zero bottom margin on the shadow, while
            // Nearest and all-events rows get the drawer_item_shadow_margin dimension.
            if (!groupItemArrayList.get(groupPosition).startsWith("Nearest") && !groupItemArrayList.get(groupPosition).endsWith("\u00a0")) {
                LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) v.findViewById(R.id.drawer_item_shadow).getLayoutParams();
                buttonLayoutParams.setMargins(0, 0, 0, 0);
                v.findViewById(R.id.drawer_item_shadow).setLayoutParams(buttonLayoutParams);

            } else {
                LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) v.findViewById(R.id.drawer_item_shadow).getLayoutParams();
                buttonLayoutParams.setMargins(0, 0, 0, Math.round(fragment.getActivity().getResources().getDimension(R.dimen.drawer_item_shadow_margin)));
                v.findViewById(R.id.drawer_item_shadow).setLayoutParams(buttonLayoutParams);
            }
            // A highlighted row gets a light grey background and a visible shadow.
            v.findViewById(R.id.drawer_item_linear_layout).setBackgroundColor(0xFFF7F7F7);
            v.findViewById(R.id.drawer_item_shadow).setVisibility(View.VISIBLE);
        } else{
                // An all-events row that is not highlighted keeps its layout's own background and
                // shadow.
                if(!groupItemArrayList.get(groupPosition).endsWith("\u00a0")) {
                    v.findViewById(R.id.drawer_item_linear_layout).setBackgroundColor(Color.WHITE);
                    v.findViewById(R.id.drawer_item_shadow).setVisibility(View.INVISIBLE);
                }
            }

        // Unless index is 2, the my events and all-events rows always show their shadow, even when
        // not highlighted.
        if (index != 2 && (groupItemArrayList.get(groupPosition).equalsIgnoreCase(fragment.getActivity().getResources().getString(R.string.drawer_my_events)) || groupItemArrayList.get(groupPosition).endsWith("\u00a0")))
            v.findViewById(R.id.drawer_item_shadow).setVisibility(View.VISIBLE);


        ((TextView) v.findViewById(R.id.drawer_item_text_view)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (groupItemArrayList.get(groupPosition).endsWith("\u00a0")) {
            ((TextView) v.findViewById(R.id.drawer_item_text_view)).setTextColor(Color.BLACK);
            // Going back to all events clears the nearby and institute filters, and resets PAGE to
            // 1 only if one of them was set.
            v.findViewById(R.id.drawer_item_text_view).setOnClickListener(view -> {
                if (MainActivity.getFragment().NEARBY_EVENTS) {
                    MainActivity.getFragment().NEARBY_EVENTS = false;
                    MainActivity.getFragment().PAGE = 1;
                }
                if (MainActivity.getFragment().SELECTED_INSTITUTE != null) {
                    MainActivity.getFragment().SELECTED_INSTITUTE = null;
                    MainActivity.getFragment().PAGE = 1;
                }
                // If navigation item 4 is already selected, city events are reloaded directly;
                // otherwise the handler only selects item 4.
                if (((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().getSelectedNavigationIndex() == 4)
                    MainActivity.getFragment().loadCityEvents(false);
                else
                    ((ActionBarActivity) MainActivity.getFragment().getActivity()).getSupportActionBar().setSelectedNavigationItem(4);
                // From My events, the hosting activity is finished before the main fragment's
                // drawer is closed.
                if (!fromMainActivity) fragment.getActivity().finish();
                MainActivity.getFragment().drawerLayout.closeDrawers();
            });

            // Opens the city chooser on whichever screen owns the drawer, but closes the drawer
            // only on the main screen.
            v.findViewById(R.id.drawer_settings_button).setOnClickListener(view -> {
                if(fromMainActivity){
                    MainActivity.getFragment().showCityChooser();
                    MainActivity.getFragment().drawerLayout.closeDrawers();
                } else MyEventsActivity.getFragment().showCityChooser();

            });
        } else {
            // Every row other than my events and Nearest is treated as an institute and matched by
            // name, ignoring case, against the main fragment's institutes.
            if (!groupItemArrayList.get(groupPosition).equalsIgnoreCase(fragment.getResources().getString(R.string.drawer_my_events)) && !groupItemArrayList.get(groupPosition).startsWith("Nearest")) {
                if (picto!=null) picto.setVisibility(View.VISIBLE);
                v.findViewById(R.id.drawer_item_text_view).setPadding(0, 0, 0, 0);
                for (InstituteDTO instituteDTO : MainActivity.getFragment().institutes) {
                    if (instituteDTO.getName().equalsIgnoreCase(groupItemArrayList.get(groupPosition))) {
                        int colorInt;
                        String color = instituteDTO.getColorOne();
                        try {
                            // Colours use Color.parseColor syntax such as #133d8d, and any value
                            // that cannot be parsed falls back to that colour.
                            colorInt = Color.parseColor(color);
                        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                            // an empty color string fails in parseColor before the length check below
                            colorInt = Color.parseColor("#133d8d");
                        }
                        // An empty colour string gives black text and a white picto instead of the
                        // fallback colour.
                        if (color.length() > 0) {
                            if (picto!=null) {
                                try {
                                    picto.setBackgroundColor(colorInt);
                                } catch (IllegalArgumentException e) {
                                    picto.setBackgroundColor(Color.parseColor("#133d8d"));
                                }

                            }
                            ((TextView) v.findViewById(R.id.drawer_item_text_view)).setTextColor(colorInt);
                        } else {
                            ((TextView) v.findViewById(R.id.drawer_item_text_view)).setTextColor(Color.BLACK);
                            if (picto!=null) picto.setBackgroundColor(Color.WHITE);
                        }
                        // The picto shows the institute's initials, and if no name matches, the
                        // row keeps its layout defaults.
                        if (picto!=null) picto.setText(instituteDTO.getInitials());
                        // The first institute with a matching name wins.
                        break;
                    }
                }
            } else {
                ((TextView) v.findViewById(R.id.drawer_item_text_view)).setTextColor(Color.BLACK);
                v.findViewById(R.id.drawer_item_text_view).setPadding(0, 0, 0, 0);
                // The my events and Nearest rows hide the picto with GONE, so it takes no space.
                if (picto!=null)picto.setVisibility(View.GONE);
            }
        }


        return v;
    }


    @Override
    public int getChildrenCount(int groupPosition) {

        // Throws if no child list exists at groupPosition, so the child list must be at least as
        // long as the group list.
        return ((ArrayList) childItemArrayList.get(groupPosition)).size();
    }


    @Override
    public Object getGroup(int groupPosition) {
        // getGroup and getChild return null, so rows are built only from the two lists.
        return null;
    }


    @Override
    public int getGroupCount() {
        return groupItemArrayList.size();
    }


    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }


    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0, and hasStableIds returns false, so the list does not rely on ids to track
        // rows.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected.
        return true;
    }
}
