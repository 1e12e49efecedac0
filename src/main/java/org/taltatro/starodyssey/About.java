/*
 * Shows the static about screen under the app's theme. The action bar menu opens settings, starts
 * a search, or returns to MainMenu through the home button. Any other item is passed to the
 * superclass.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class About extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate and setContentView, so that the
		// inflated views pick it up.
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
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
			// CLEAR_TOP finishes the activities above an existing MainMenu instead of stacking a
			// second copy on top of this screen.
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

}
