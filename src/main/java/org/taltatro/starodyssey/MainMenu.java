package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * MainMenu is the entry point for the StarOdyssey application. It contains
 * various links to different areas of the StarOdyssey application including
 * browse stars, about, explore and search. It also contains a toggle button to
 * switch to and from night display mode.
 */
public class MainMenu extends SherlockActivity {
	private static final String TAG = "MainMenu";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the layout inflates with
		// it.
		Utils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TextView mode = (TextView) findViewById(R.id.toggle_button);
		// The label names the mode the button switches to, so it shows the day-mode text while
		// night mode is on.
		mode.setText(Utils.isNightMode() ? R.string.day_mode_button : R.string.night_mode_button);
	}

	/**
	 * Open up the BrowseStars activity when the user clicks on the browse stars
	 * button.
	 * 
	 * @param view
	 */
	public void browseStars(View view) {
		Intent intent = new Intent(this, BrowseStars.class);
		startActivity(intent);
	}

	/**
	 * Open up the Explore activity when the user clicks on the explore button.
	 * 
	 * @param view
	 */
	public void explore(View view) {
		Intent intent = new Intent(this, Explore.class);
		startActivity(intent);
	}

	/**
	 * Open up the About activity when the user clicks on the about button.
	 * 
	 * @param view
	 */
	public void about(View view) {
		Intent intent = new Intent(this, About.class);
		startActivity(intent);
	}

	/**
	 * Toggle between day and night mode. The toggle button text is set in
	 * onCreate.
	 * 
	 * @param view
	 */
	public void toggleNightMode(View view) {
		// The button label is not changed here; only onCreate sets it.
		Utils.switchTheme(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.actionbar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// There is no android.R.id.home case, because this activity is the top level and never
		// enables the home button.
		switch (item.getItemId()) {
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
}
