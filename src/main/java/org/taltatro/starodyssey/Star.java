/*
 * Hosts the star detail layout under the same action bar menu as Search. Home, settings and search
 * items start MainMenu, Preference or the search dialog. The star id arrives as the intent extra
 * named by ID, which StarFragment reads from this activity's intent.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Activity for displaying details for a particular star.
 * 
 */
public class Star extends SherlockFragmentActivity
{
	/**
	 * Extra key for the star id; callers put it as a String and StarFragment reads it with
	 * getStringExtra.
	 */
	public static final String ID = "org.taltatro.starodyssey.star.id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Utils.setTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.star);    	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.actionbar, menu);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
        return true;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
		        // app icon in action bar clicked; go home
			    Intent intent = new Intent(this, MainMenu.class);
			    // CLEAR_TOP finishes activities above an existing MainMenu, so Home returns to it
			    // rather than adding another copy.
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
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}    
}
