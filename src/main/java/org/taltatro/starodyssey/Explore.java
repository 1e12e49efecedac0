/*
 * Hosts the explore layout and handles the shared action bar menu: the app icon returns to
 * MainMenu, settings opens Preference, and search starts the search request.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Explore extends SherlockFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout picks it up.
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore);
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
			Intent intent = new Intent(this, MainMenu.class);
			// CLEAR_TOP removes the activities above an existing MainMenu in the task instead of
			// stacking another copy on top.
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
			// Unhandled items return whatever the superclass reports.
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
}
