/*
 * Hosts an EventSummaryFragment under a tag. On each start it gives the action bar Up, a title and
 * an opaque near-white background, and it closes while ExitNotifier reports the app is exiting.
 */
package cz.evdalio.eunicapp;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import cz.evdalio.eunicapp.fragments.EventSummaryFragment;
import cz.evdalio.eunicapp.util.ExitNotifier;

public class EventSummaryActivity extends ActionBarActivity {

	private final String TAG = "EventSummaryFragmentTag";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_event_summary);		
		
		// Added only on first creation; re-creation restores the tagged fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new EventSummaryFragment(), TAG)
			.commit();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ExitNotifier.getInstance().isExitting()) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		//Show the up button and the title
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFCFCFC));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false lets the framework pass each item on to the fragment's own handler.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the activity directly.
		finish();
	}
}
