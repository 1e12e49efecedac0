/*
 * Lists stars from one of three content URIs, picked by action bar tab: all stars, above the
 * horizon, or below it. The list is ordered by the sort item checked in the options menu. The two
 * horizon tabs depend on StarLocationCalculator. If location is disabled or still awaited, an
 * overlay hides the list and the loader is destroyed. If the location is stale, a recalculating
 * overlay stays up while a fresh load runs, and onLoadFinished clears it. setDisplay is the single
 * path that turns tab, sort and location state into either a restarted loader or an overlay. Tab
 * index, sort item id and the current overlay survive recreation through the saved state bundle.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class BrowseStarsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
ActionBar.TabListener {
	private static final String TAG = BrowseStarsFragment.class.getSimpleName();
	/**
	 * Bundle keys for the tab index, the sort menu id and the overlay state.
	 */
	private static final String SORT_INDEX_KEY = "sort_index_key";
	private static final String NAVIGATION_INDEX_KEY = "navigation_index_key";
	private static final String ERROR_KEY = "error_key";

	/**
	 * The values are compared with tab.getPosition(), so they must follow the order of the titles
	 * in R.array.browse_stars_tabs.
	 */
	private static final int TAB_ALL = 0;
	private static final int TAB_ABOVE_HORIZON = 1;
	private static final int TAB_BELOW_HORIZON = 2;

	/**
	 * Overlay states understood by setError. Null means no overlay, and the list is shown.
	 */
	private static final String DISABLED_ERROR = "disabled";
	private static final String WAITING_ERROR = "waiting";
	private static final String STALE_ERROR = "stale";

	/**
	 * _id is needed by the cursor adapter, and it also supplies the id that onListItemClick passes
	 * on.
	 */
	private static final String[] starColumns =
		{ "_id", "name", "constellation", "magnitude", "distance" };
	private static final String[] fromColumns = { "name", "magnitude", "distance" };
	private static final int[]    toColumns   =
		{ R.id.browse_star_name, R.id.browse_star_magnitude, R.id.browse_star_distance };
	
	private StarLocationCalculator mStarCalc;
	private SimpleCursorAdapter mAdapter;
	private SherlockFragmentActivity mActivity;
	private LoaderManager mLoaderManager;
	private ActionBar mActionBar;
	/**
	 * Holds a menu item id, not an index. It is mapped to a column name in onCreateLoader.
	 */
	private int mSelectedSortResourceId = R.id.menu_star_sort_name;
	private int mSelectedTabIndex = TAB_ALL;
	private Menu mOptionsMenu;
	private String mError;
	private View mWaitingForLocationLayout;
	private View mLocationAccessDisabledLayout;
	private View mLocationRecalcLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this, the framework never calls onCreateOptionsMenu for this fragment, and the
		// sort items never appear.
		setHasOptionsMenu(true);
		final View view = inflater.inflate(R.layout.browse_stars_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getSherlockActivity();
		mActionBar = mActivity.getSupportActionBar();
		mStarCalc = StarLocationCalculator.getInstance(mActivity);
		mWaitingForLocationLayout = mActivity.findViewById(R.id.location_waiting);
		mLocationAccessDisabledLayout = mActivity.findViewById(R.id.location_access_disabled);
		mLocationRecalcLayout = mActivity.findViewById(R.id.location_recalculating);
		mLoaderManager = getLoaderManager();
		mError = null;

		//Custom adapter that overrides the built-in adapter so we can format
		//the magnitude column.
		mAdapter = new SimpleCursorAdapter(mActivity, R.layout.browse_star_item, null,
				fromColumns, toColumns, 0) {
			@Override
			public void setViewText(TextView v, String text) {
				switch (v.getId()) {
				case R.id.browse_star_magnitude:
					Cursor c = getCursor();
					// Only magnitude is reformatted. Name and distance are shown as the adapter's
					// plain column text.
					Double mag = c.getDouble(c.getColumnIndex("magnitude"));
					super.setViewText(v, Utils.MAGNITUDE_FORMATTER.format(mag));
					break;
				default:
					super.setViewText(v, text);
				}
			}
		};
		setListAdapter(mAdapter);

		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		String[] tabTitles = getResources().getStringArray(R.array.browse_stars_tabs);
		ActionBar.Tab[] tabs = new ActionBar.Tab[tabTitles.length];
		// Tabs are built first but added only after the saved state is restored, so addTab can
		// select the restored index.
		for (int i = 0; i < tabTitles.length; i++) {
			tabs[i] = mActionBar.newTab();
			tabs[i].setText(tabTitles[i]);
			tabs[i].setTabListener(this);
		}
		if (savedInstanceState != null) {
			mSelectedSortResourceId = savedInstanceState.getInt(SORT_INDEX_KEY, R.id.menu_star_sort_name);
			mSelectedTabIndex = savedInstanceState.getInt(NAVIGATION_INDEX_KEY, TAB_ALL);
			mError = savedInstanceState.getString(ERROR_KEY);
			if (mError != null) {
				// The saved overlay is shown again at once, before any location check reruns.
				setError(mError);
			}
			if (mOptionsMenu != null) {
				onPrepareOptionsMenu(mOptionsMenu);
			}
		}
		for (int i = 0; i < tabs.length; i++) {
			// Adding a tab as selected calls onTabSelected, which runs setDisplay for the restored
			// tab.
			mActionBar.addTab(tabs[i], mSelectedTabIndex == i);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(mActivity, Star.class);
		// The row id comes from the _id column and is passed on as a string extra.
		i.putExtra(Star.ID, Long.toString(id));
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location state is checked again on every resume, so a change made away from this screen,
		// for example in the location settings, takes effect.
		setDisplay();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An unknown tab index leaves the URI null.
		Uri uri = null;
		switch(mSelectedTabIndex) {
		case TAB_ALL:
			uri = StarOdyssey.Star.LIST_URI;
			break;
		case TAB_ABOVE_HORIZON:
			uri = StarOdyssey.Star.ABOVE_HORIZON_URI;
			break;
		case TAB_BELOW_HORIZON:
			uri = StarOdyssey.Star.BELOW_HORIZON_URI;
			break;
		default:
			break;
		}
		// The chosen column name is passed as the loader's sortOrder. An unknown menu id leaves it
		// null, and the provider's default order applies.
		String sortBy = null;
		switch(mSelectedSortResourceId) {
		case R.id.menu_star_sort_name:
			sortBy = "name";
			break;
		case R.id.menu_star_sort_closest:
			sortBy = "distance";
			break;
		case R.id.menu_star_sort_brightest:
			sortBy = "magnitude";
			break;
		default:
			break;
		}
		return new CursorLoader(mActivity, uri, starColumns, null, null, sortBy);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_sort, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is kept so that onActivityCreated can re-check a restored sort item.
		mOptionsMenu = menu;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		//This should never happen as there should always be stars above and below the horizon.
		if (!tabNeedsLocation() && newCursor.getCount() == 0) {
			throw new UnsupportedOperationException("No stars returned on ALL tab");
		}
		mAdapter.swapCursor(newCursor);
		// Any overlay is cleared and the list shown again, including the recalculating overlay
		// that a stale location left up during the load.
		setError(null);
		// Returns to the top of the list after each tab or sort change.
		setSelection(0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		// Items other than the three sort ids return false and are left for other handlers.
		if (isSortAction(itemId)) {
			mSelectedSortResourceId = itemId;
			item.setChecked(true);
			resortList();
		} else {
			handled = false;
		}
		return handled;
	}

	private boolean isSortAction(int itemId) {
		return itemId == R.id.menu_star_sort_name ||
		itemId == R.id.menu_star_sort_brightest ||
		itemId == R.id.menu_star_sort_closest;
	}

	/**
	 * A new sort goes through setDisplay, so the horizon tabs still check location before
	 * reloading.
	 */
	private void resortList() {
		setDisplay();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mSelectedTabIndex = tab.getPosition();
		setDisplay();
	}

	/**
	 * The checks run in order: disabled first, then waiting, then stale. The ALL tab skips them
	 * and always reloads.
	 */
	public void setDisplay() {
		if (tabNeedsLocation()) {
			// A load still running for the previous tab or sort is dropped, so it can't clear the overlay.
			if (mStarCalc.isDisabled()) {
				setError(DISABLED_ERROR);
				mLoaderManager.destroyLoader(0);
			} else if (mStarCalc.isWaiting()) {
				setError(WAITING_ERROR);
				mLoaderManager.destroyLoader(0);
			} else {
				// A stale location still loads: the overlay shows until onLoadFinished calls
				// setError(null).
				if (mStarCalc.isReadyButStale()) {
					setError(STALE_ERROR);
				}
				restartLoader();
			}
		} else {
			restartLoader();
		}
	}

	private void restartLoader() {
		// restartLoader calls onCreateLoader again, so the current tab and sort are applied, and drops
		// the result of a load still running for the previous ones.
		mLoaderManager.restartLoader(0, null, this);
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(NAVIGATION_INDEX_KEY, mSelectedTabIndex);
		outState.putInt(SORT_INDEX_KEY, mSelectedSortResourceId);
		// mError may be null. getString then returns null on restore, and no overlay is reapplied.
		outState.putString(ERROR_KEY, mError);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// findItem returns null if the menu lacks the stored id, so the null check guards against
		// that.
		MenuItem item = menu.findItem(mSelectedSortResourceId);
		if (item != null) {
			item.setChecked(true);
		}
	}

	/**
	 * Exactly one of the three overlays or the list ends up visible. Any other value, null
	 * included, clears mError and shows the list. INVISIBLE rather than GONE keeps each view's
	 * space in the layout.
	 */
	private void setError(String desc) {
		if (DISABLED_ERROR.equals(desc)) {
			mError = desc;
			mLocationAccessDisabledLayout.setVisibility(View.VISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			getListView().setVisibility(View.INVISIBLE);
		} else if (WAITING_ERROR.equals(desc)) {
			mError = desc;
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.VISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			getListView().setVisibility(View.INVISIBLE);
		} else if (STALE_ERROR.equals(desc)) {
			mError = desc;
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.INVISIBLE);
		} else {
			mError = null;
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

	private boolean tabNeedsLocation() {
		// Only the two horizon tabs depend on the observer's location.
		return (mSelectedTabIndex == TAB_ABOVE_HORIZON || mSelectedTabIndex == TAB_BELOW_HORIZON);
	}

}
