/*
 * Shows one institute on a map. The activity reads an InstituteDTO from the intent into a static
 * field, adds a PlaceholderFragment on first creation, and colours the action bar and, from
 * KitKat, the status bar with the institute's first colour. The fragment reads the same static
 * field to set the title and to configure the map once, with one marker, a custom info window and
 * a camera at zoom 13. Its menu offers directions and Up. Each resume checks ExitNotifier, so the
 * activity closes while the app is exiting.
 */
package cz.evdalio.eunicapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import cz.evdalio.eunicapp.customclasses.TypefaceSpan;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;
import cz.evdalio.eunicapp.util.ExitNotifier;

/**
 *  Activity showing map with the target location and has button to show up own location and a button to show route
 *  via external application.
 *
 */
public class InstituteMapActivity extends ActionBarActivity {
	
	/**
	 * Static so that the static nested fragment and its listeners can read it. It is shared by
	 * every instance of this activity and holds whatever the latest onCreate read.
	 */
	private static InstituteDTO instituteDTO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_institute_map);

		// The colour parse below and the fragment's title, marker, info window and camera all
		// dereference this value.
		instituteDTO = (InstituteDTO) getIntent().getSerializableExtra("institute_map_extra");
		
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment())
			.commit();
		}
		
		// Starts as the app's system colour and is replaced only when getColorOne parses. An
		// unparseable value is logged, and the default is kept for both bars.
		int color = getResources().getColor(R.color.eunicapp_system_color);
        try {
    		color = Color.parseColor(instituteDTO.getColorOne());
        } catch (IllegalArgumentException ex) {
            Log.e("EUNICApp", "Cannot parse color \"" + instituteDTO.getColorOne() + "\".\n" + ex.getMessage());
        }
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
		}
		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		if(ExitNotifier.getInstance().isExitting()) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Stays null until getMap returns a map, so setUpMapIfNeeded configures the map only once
		 * and tries again while it is still null.
		 */
		GoogleMap map;
		
		public PlaceholderFragment() {
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this the framework never calls this fragment's onCreateOptionsMenu or
			// onOptionsItemSelected.
			setHasOptionsMenu(true);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_event_map, container, false);
			
			// A name equal to "eunic" in any letter case hides the title. Any other name shows the
			// title together with the Up arrow.
			if(instituteDTO.getName().equalsIgnoreCase("eunic")) {
                ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
			} else {
                ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                ((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                SpannableString s = new SpannableString(instituteDTO.getName());
                // The span runs from 0 to the name's length, so the whole title uses
                // RobotoSlab-Light.
                s.setSpan(new TypefaceSpan(getActivity(), "RobotoSlab-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                getActivity().setTitle(s);
            }
			
			setUpMapIfNeeded();

			return rootView;
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			getActivity().getMenuInflater().inflate(R.menu.event_map, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			switch(id) {
				case R.id.action_go_to_map:
					try {
						LatLng gpsLocation = MainActivity.getFragment().LOCATION;
						// The start point counts as unknown only when the map has no fix and the
						// stored location is null or exactly (0, 0).
						if((map == null || map.getMyLocation() == null) && (gpsLocation == null || gpsLocation.latitude == 0 && gpsLocation.longitude == 0)) {
							Toast.makeText(getActivity(), "Sorry, your location is unknown", Toast.LENGTH_SHORT).show();
						} else {
							// The map's own fix wins over the stored location. Example: with a
							// null map fix and a stored (10.5, 20.25), saddr becomes 10.5,20.25
							// and daddr becomes the institute's coordinates.
							if(map != null && map.getMyLocation() != null) {
								gpsLocation = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+gpsLocation.latitude+","+gpsLocation.longitude+"&daddr="+instituteDTO.getLatitude()+","+instituteDTO.getLongitude()));
							startActivity(intent);
						}
					} catch(IllegalStateException ex) {
						// getMyLocation throws IllegalStateException when the my-location layer is
						// not enabled, for instance after setMyLocationEnabled was refused.
						Toast.makeText(getActivity(), "You must enable location service\nexit and enter the app again and enable the permission for location", Toast.LENGTH_LONG).show();
					}
				break;
		        
		        case android.R.id.home:
		            getActivity().finish();
		            // Up finishes the activity with the default transition.
		            break;

		    }

			// Every item is reported as handled, including ids the switch does not list.
			return true;
		}

	    private void setUpMapIfNeeded() {
	        if (map == null) {
	            map = getMapFragment().getMap();
	            
	            // LOCATION BUTTON
	            View mapView = getMapFragment().getView();
				View locationButton = ((View) mapView.findViewById(1).getParent()).findViewById(2);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// The right margin is 12 dp. The bottom margin is 20 dp plus a sixth of the
				// height, found by integer division. Example: density 2.0 and a height of 1920 px
				// give 24 px right and 360 px bottom.
				layoutParams.setMargins(0, 0, (int) (metrics.density * 12.0F), (int) (metrics.density * 20.0F) + metrics.heightPixels/6);

				locationButton.setLayoutParams(layoutParams);
				
				// NAVIGATION BUTTONS
				View navigationButtons = ((View) mapView.findViewById(1).getParent()).findViewById(4);

				RelativeLayout.LayoutParams navigationButtonsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				navigationButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				navigationButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				// A sixth of the height minus 20 dp: 320.0 - 40 = 280 px in the same example, so
				// these buttons sit 80 px lower.
				navigationButtonsParams.setMargins(0, 0, (int) (metrics.density * 12.0F), (int) (metrics.heightPixels/6.0 - (metrics.density * 20.0F)));

				navigationButtons.setLayoutParams(navigationButtonsParams);
				
				
				
				 // Initializes the maps API
		        MapsInitializer.initialize(getActivity());

		        // getMap can return null. In that case the marker, adapter and camera steps are
		        // skipped and map stays null for a later attempt.
		        if (map != null) {
		           // Makes sure that the map has the MyLocation button enabled.
		            //noinspection MissingPermission
		        	try {
		    			// If location permission is missing, the SecurityException is logged and
		    			// setup continues, so the marker and camera still appear.
		    			map.getUiSettings().setMyLocationButtonEnabled(true);
		    			map.setMyLocationEnabled(true);
		    		} catch (SecurityException e) {
		    			Log.e("EUNICAppSecurity", "No location allowed");
		    		}
		        	
		        	map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				        @Override
				        public View getInfoWindow(Marker marker) {
				        	View v = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);

				        	TextView name = (TextView) v.findViewById(R.id.info_window_name);
				        	name.setText(marker.getTitle());
				        	TextView address = (TextView) v.findViewById(R.id.info_window_street);
				        	address.setText(marker.getSnippet());
				        	
				        	TextView picto = (TextView) v.findViewById(R.id.info_window_picto);
				        	// Set and format picto initials
				        	picto.setText(instituteDTO.getInitials());

				        	// An empty colour leaves the picto with its layout background and
				        	// default typeface.
				        	if(instituteDTO.getColorOne().length() > 0) {
				        		// Set and format picto background color; one that does not parse
				        		// falls back to a fixed colour, as on the main screen's map.
				        		try {
				        			picto.setBackgroundColor(Color.parseColor(instituteDTO.getColorOne()));
				        		} catch (IllegalArgumentException ex) {
				        			picto.setBackgroundColor(Color.parseColor("#133d8d"));
				        		}
				        		
				        		Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),"fonts/RobotoSlab-Light.ttf");
				        		picto.setTypeface(roboto);
				        	}
				        	
				        	return v;
				        }

				        @Override
				        public View getInfoContents(Marker marker) {
				            // This is consulted only when getInfoWindow returns null, which the
				            // adapter above never does.
				            return null;
				        }
				    });

		        	
		    		map.addMarker(new MarkerOptions().position(new LatLng(instituteDTO.getLatitude(), instituteDTO.getLongitude())).title(instituteDTO.getName()).snippet(instituteDTO.getStreet()).draggable(false));
		    		// Tapping the info window closes the activity.
		    		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		    	        @Override
		    	        public void onInfoWindowClick(Marker marker) { getActivity().finish(); }
		    	    });
		    		// Zoom level 13 shows a wider area than the event map's 15.
		    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(instituteDTO.getLatitude(), instituteDTO.getLongitude()), 13.0F));
		        }
	        }
	    }

	    private MapFragment getMapFragment() {
	        FragmentManager fm;

	        // Below Lollipop the map fragment is looked up in the activity's fragment manager;
	        // from Lollipop it is looked up in this fragment's child manager.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	            fm = getFragmentManager();
	        } else {
	            fm = getChildFragmentManager();
	        }

	        return (MapFragment) fm.findFragmentById(R.id.map);
	    }

		
	}

}
