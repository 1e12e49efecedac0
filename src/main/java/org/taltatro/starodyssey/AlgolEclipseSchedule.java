/*
 * Hosts the Algol eclipse schedule layout under the app's theme. It offers the same action bar
 * menu as the other screens: settings, search, and home back to MainMenu with the activities above
 * it cleared.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class AlgolEclipseSchedule extends SherlockFragmentActivity {
	public static final String TAG = "AlgolEclipseSchedule";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.algol_eclipse_schedule);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.actionbar, menu);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result starts as true, so every case the switch names counts as consumed.
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, Preference.class));
			break;
		case android.R.id.home:
			Intent intent = new Intent(this, MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		// Clicked the search button from the menu item
		case R.id.menu_search:
			onSearchRequested();
			break;
		default:
			// Only items the switch doesn't name reach the superclass, and its answer becomes the
			// return value.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
