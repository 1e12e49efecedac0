/*
 * Lists search results from the content provider at StarOdyssey.SEARCH_URI and opens the star
 * detail screen for a chosen row. onCreate starts loader 0, builds the list adapter and then
 * passes the launching intent to handleIntent. A VIEW intent from the search widget's dropdown
 * goes straight to Star and closes this screen. A SEARCH intent restarts loader 0 with the query
 * in its arguments, and onLoadFinished puts the new cursor into the adapter and toggles the empty
 * view. onNewIntent sends later intents down the same path.
 */
package org.taltatro.starodyssey;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class Search extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "Search";
	/**
	 * Matched by index with toColumns: the cursor's "name" column fills search_item_name and
	 * "snippet" fills search_item_snippet.
	 */
	private static final String[] fromColumns = {"name", "snippet"};
	private static final int[] toColumns = {R.id.search_item_name, R.id.search_item_snippet};

	// Key of the query string in the loader arguments.
	private static final String QUERY_STRING = "QUERY_STRING";
	
	private SimpleCursorAdapter mAdapter;
	private ListView mListView;


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		Utils.setTheme(this);
    	super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.search);

		// With null arguments, onCreateLoader queries with an empty query string; handleIntent
		// replaces this loader once a search arrives.
		getSupportLoaderManager().initLoader(0, null, this);
        
        mAdapter = new SimpleCursorAdapter(this, R.layout.search_item, null, fromColumns, toColumns, 0) 
        {
        	@Override
        	public void setViewText(TextView v, String text)
        	{
        		switch (v.getId())
        		{
        			// The snippet is rendered as HTML.
        			case R.id.search_item_snippet:
        			{
        				// getCursor is already positioned on the row being bound, so the snippet
        				// is read straight from it and Html.fromHtml turns its markup into styled
        				// text.
        				Cursor c = getCursor();
        				String snippet = c.getString(c.getColumnIndex("snippet"));				
        				v.setText(Html.fromHtml(snippet));
        				break;
        			}
        			default:
        				super.setViewText(v, text);
        		}
        	}
        };
        
        mListView = (ListView) findViewById(R.id.search_list);

        // Add click listener.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id)
            {
                Intent i = new Intent(Search.this, Star.class);
                // For a cursor-backed list, id is the row's _id, sent as a String because
                // StarFragment reads Star.ID with getStringExtra.
                i.putExtra(Star.ID, Long.toString(id));
                startActivity(i);
			}
		});
        
        // This will handle the case when a user clicks on an item on the search widget drop down.
        handleIntent(getIntent());
    }

    
    @Override
    protected void onNewIntent(Intent intent) 
    {
      // setIntent makes later getIntent calls return this newer intent rather than the one that
      // first started the activity.
      setIntent(intent);
      handleIntent(intent);
    }
    
    
    private void handleIntent(Intent intent) 
    {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) 
        {
        	// This will be triggered when a user taps from the dropdown on the search widget.
        	Intent i = new Intent(this, Star.class);
        	// The whole data URI of the dropdown item becomes the star id string; finish removes
        	// this screen so Back skips it.
        	i.putExtra(Star.ID, intent.getData().toString());
        	startActivity(i);
        	finish();
        }
        else
        {
			if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			{
				Bundle args = new Bundle();
				// restartLoader drops the existing loader 0 and builds a new one from these
				// arguments, so each search reruns the query.
				args.putString(QUERY_STRING, intent.getStringExtra(SearchManager.QUERY));				
				getSupportLoaderManager().restartLoader(0, args, this);
			}
        }
    }


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		String query = "";

		// Update the title bar to show the actual search query that was entered by the user.
		if (args != null)
		{
			query = args.getString(QUERY_STRING);
			// The title uses the trimmed query, but the URI below gets it untrimmed; for "  Vega "
			// the title is Results for "Vega".
			setTitle("Results for \"" + query.trim() + "\"");
		}

		// withAppendedPath encodes the query as one path segment; with no arguments the segment is
		// empty.
		Uri search_uri = Uri.withAppendedPath(StarOdyssey.SEARCH_URI, query);
		return new CursorLoader(this, search_uri, null, null, null, null);
	}

	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) 
	{
		mAdapter.swapCursor(newCursor);
		TextView empty = (TextView) findViewById(R.id.search_empty_view);
		
		// INVISIBLE hides the empty view but keeps its space in the layout.
		if (newCursor.getCount() == 0)
		{
			empty.setVisibility(View.VISIBLE);
		}
		else
		{
			empty.setVisibility(View.INVISIBLE);
		}
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Clears the adapter's reference so the list stops using a cursor the loader is about to
		// release.
		mAdapter.swapCursor(null);		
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
			    // CLEAR_TOP finishes any activities above an existing MainMenu in the task, so
			    // Home returns to it instead of stacking a new copy.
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
