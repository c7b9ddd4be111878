/*
 * Shows one event on a map. The activity adds a PlaceholderFragment, which reads the EventDTO from
 * the launching intent, colours the action bar and, from KitKat, the status bar, then configures
 * the map once through setUpMapIfNeeded. The map gets one marker at the event, a custom info
 * window with institute initials and colour from the intent extras, and a camera centred on the
 * event. The menu offers directions, which hands the user's position and the event's position to
 * an external viewer, and Up, which closes the activity. Each resume checks ExitNotifier, so the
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

import cz.evdalio.eunicapp.fragments.EventSummaryFragment;
import cz.evdalio.eunicapp.model.dto.EventDTO;
import cz.evdalio.eunicapp.util.ExitNotifier;

/**
 *  Activity showing map with the target location and has button to show up own location and a button to show route
 *  via external application.
 *
 */
public class EventMapActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_event_map);
		
		// The fragment is added only on first creation. On re-creation the framework restores the
		// existing fragment, and adding it again would put a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new PlaceholderFragment())
			.commit();
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// ExitNotifier is a shared flag: while it is set, returning to this activity closes it
		// instead of showing it.
		if(ExitNotifier.getInstance().isExitting()) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}
	
	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Set in onCreateView from the intent, then read by setUpMapIfNeeded for the marker and
		 * camera, and by the directions action for the destination.
		 */
		private EventDTO EVENT_DTO;
		/**
		 * Stays null until getMap returns a map. While it is null, the next setUpMapIfNeeded call
		 * redoes the setup, and the directions action treats the map's own location as unknown.
		 */
		GoogleMap map;
		
		private String instituteInitials = "";
		private String instituteColor = "";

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
			
			// The intent must carry an EVENT_DTO_EXTRA extra, since its name is read right away.
			EVENT_DTO = (EventDTO) getActivity().getIntent().getSerializableExtra(EventSummaryFragment.EVENT_DTO_EXTRA);
			
			getActivity().setTitle(EVENT_DTO.getName());
			// A colour extra must be a string Color.parseColor accepts, or it throws
			// IllegalArgumentException; without the extra the app's system color is used.
			if(getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR)){
				((ActionBarActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getActivity().getIntent().getExtras().getString(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR))));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(Color.parseColor(getActivity().getIntent().getExtras().getString(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR)));
				}
			}
			else{
				((ActionBarActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.eunicapp_system_color)));
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
					tintManager.setStatusBarTintEnabled(true);
					tintManager.setStatusBarTintColor(getResources().getColor(R.color.eunicapp_system_color));
				}
			}
			// Runs after EVENT_DTO is set, because the marker, its title and the camera position
			// all come from it.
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
						// stored location is null or exactly (0, 0). A stored (0, 0) is therefore
						// treated as never set.
						if((map == null || map.getMyLocation() == null) && (gpsLocation == null || gpsLocation.latitude == 0 && gpsLocation.longitude == 0)) {
							Toast.makeText(getActivity(), "Sorry, your location is unknown", Toast.LENGTH_SHORT).show();
						} else {
							// The map's own fix wins over the stored location. Example: with a
							// null map fix and a stored (10.5, 20.25), saddr becomes 10.5,20.25
							// and daddr becomes the event's latitude and longitude.
							if(map != null && map.getMyLocation() != null) {
								gpsLocation = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="+gpsLocation.latitude+","+gpsLocation.longitude+"&daddr="+EVENT_DTO.getLatitude()+","+EVENT_DTO.getLongitude()));
							startActivity(intent);
						}
					} catch(IllegalStateException ex) {
						// getMyLocation throws IllegalStateException when the my-location layer is
						// not enabled, for instance after setMyLocationEnabled was refused in
						// setUpMapIfNeeded.
						Toast.makeText(getActivity(), "You must enable location service\nexit and enter the app again and enable the permission for location", Toast.LENGTH_LONG).show();
					}
				break;
            case android.R.id.home:
                getActivity().finish();
                // The fade-in applies to the screen coming back into view; 0 gives this one no
                // exit animation.
                getActivity().overridePendingTransition(R.anim.fadein, 0);
                break;
             }

			// Every item is reported as handled, including ids the switch does not list.
			return true;
		}

	    private void setUpMapIfNeeded() {
	    	Bundle bundle = getActivity().getIntent().getExtras();
			// getString gives null when the key is absent, and the info window adapter checks for
			// that before using the colour.
			instituteColor = bundle.getString(EventSummaryFragment.EVENT_MAP_INSTITUTE_COLOR);
	        instituteInitials = bundle.getString(EventSummaryFragment.EVENT_MAP_INSTITUTE_INITIALS);
			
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
				// The right margin is 12 dp. The bottom margin is 20 dp plus a sixth of the screen
				// height, found by integer division. Example: density 2.0 and a height of 1920 px
				// give 24 px right and 40 + 320 = 360 px bottom.
				layoutParams.setMargins(0, 0, (int) (metrics.density * 12.0F), (int) (metrics.density * 20.0F) + metrics.heightPixels/6);

				locationButton.setLayoutParams(layoutParams);
				
				// NAVIGATION BUTTONS
				View navigationButtons = ((View) mapView.findViewById(1).getParent()).findViewById(4);

				RelativeLayout.LayoutParams navigationButtonsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				navigationButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				navigationButtonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				// The navigation buttons sit lower, at a sixth of the height minus 20 dp. With the
				// same example that is 320.0 - 40 = 280 px, 80 px less than the location button's
				// margin.
				navigationButtonsParams.setMargins(0, 0, (int) (metrics.density * 12.0F), (int) (metrics.heightPixels/6.0 - (metrics.density * 20.0F)));

				navigationButtons.setLayoutParams(navigationButtonsParams);
				
				
				
				 // Initializes the maps API
		        MapsInitializer.initialize(getActivity());

		        // getMap can return null. In that case the marker, adapter and camera steps are
		        // skipped and map stays null, so a later call tries again.
		        if (map != null) {
		           // Makes sure that the map has the MyLocation button enabled.
		            //noinspection MissingPermission
		        	try {
		    			// If location permission is missing, the SecurityException is logged and
		    			// setup continues, so the marker and camera still appear without the My
		    			// Location layer.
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
				        	picto.setText(instituteInitials);

				        	// A non-empty colour here is the same extra that onCreateView already
				        	// passed to Color.parseColor, so a value that would throw has already
				        	// failed there. With no colour, the picto keeps its layout background
				        	// and default typeface.
				        	if(instituteColor != null && instituteColor.length() > 0) {
				        		// Set and format picto background color
				        		picto.setBackgroundColor(Color.parseColor(instituteColor));
				        		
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

		        	
		    		map.addMarker(new MarkerOptions().position(new LatLng(EVENT_DTO.getLatitude(), EVENT_DTO.getLongitude())).title(EVENT_DTO.getName()).snippet(EVENT_DTO.getStreet()).draggable(false));
		    		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
		    	        @Override
		    	        public void onInfoWindowClick(Marker marker) { getActivity().finish(); }
		    	    });
		    		// Centres on the event at zoom level 15, with no animation.
		    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(EVENT_DTO.getLatitude(), EVENT_DTO.getLongitude()), 15.0F));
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
