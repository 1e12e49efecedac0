/*
 * Hosts the star browsing layout with the shared action bar menu: settings, search, and home back
 * to MainMenu. The two public methods take a View, the signature that layout onClick handlers use.
 * They open either the system location source settings or the app's Preference screen, giving two
 * routes out of the missing-location state that the fragment reports.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class BrowseStars extends SherlockFragmentActivity {
	private static final String TAG = BrowseStars.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_stars);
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
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void enableLocationAccess(View view) {
		// ACTION_LOCATION_SOURCE_SETTINGS opens the system page where location providers are
		// switched on.
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	public void enterManualLocation(View view) {
		// A location can be entered by hand on the Preference screen instead of coming from the
		// device.
		Intent intent = new Intent(this, Preference.class);
		startActivity(intent);
	}
}
