/*
 * Hosts the explore_item layout, whose fragment reads the explore type extra from this activity's
 * intent. Its action bar menu behaves the same as Explore's. It also has two handlers that send
 * the user either to the system location settings or to the app's preferences to enter a location.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ExploreItem extends SherlockFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.actionbar, menu);

		// Let the app icon act as an Up button
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// Up navigation always returns to MainMenu, not to the explore list that launched this
			// screen.
			Intent intent = new Intent(this, MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, Preference.class));
			break;
		case R.id.menu_search:
			onSearchRequested();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Takes a View so it matches the click handler signature; the view itself is not used.
	 */
	public void enableLocationAccess(View view) {
		// Opens the system screen where location sources can be turned on.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	public void enterManualLocation(View view) {
		// The manual location is entered through the Preference activity, the same screen the
		// settings menu item opens.
		Intent intent = new Intent(this, Preference.class);
		startActivity(intent);
	}
}
