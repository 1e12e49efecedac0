package org.taltatro.starodyssey;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Lists one category of stars, chosen by the EXPLORE_TYPE_KEY extra. Two categories add an action
 * bar drop-down that changes the query. The never-rise and never-set lists depend on the user's
 * location.
 */
public class ExploreItemFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,
		ActionBar.OnNavigationListener {
	public static final String EXPLORE_TYPE_KEY = "explore_type";
	private static final String TAG = "ExploreItemFragment";
	private static final int LOADER_ADAPTER = 1;
	private static final String NAVIGATION_INDEX_KEY = "navigation_index_key";

	// Possible values for explore_type. This is passed to ExploreItem from
	// ExploreFragment when the user clicks on an item.
	public static final int STARS_WITH_PLANETS = 0;
	public static final int STARS_BY_NUMBERS = 1;
	public static final int STARS_NEVER_SET = 2;
	public static final int STARS_NEVER_RISE = 3;
	public static final int STARS_LANGUAGE_ORIGIN = 4;

	/**
	 * This projection is shared by every explore type, so each type's from_columns must come from
	 * these names.
	 */
	private static final String[] STAR_COLUMNS = new String[] { "_id",
			"name", "has_planet", "star_system_count",
			"constellation" };

	// Class references to objects in the view
	private LoaderManager mLoaderManager;
	private ListView mListView;
	private View mWaitingForLocationLayout;
	private View mLocationAccessDisabledLayout;
	private View mEmptyView;
	private View mLocationRecalcLayout;
	private SherlockFragmentActivity mActivity;
	private ActionBar mActionBar;

	// The adapter to manage all of the data from the cursor
	private SimpleCursorAdapter mAdapter;

	// Values to use in the query
	private String mSelection;
	private Uri mUri;

	// Values to use for the UI
	private int mExploreType;
	private int mLayout;
	private String mSortBy;
	private String mLanguages[];

	private StarLocationCalculator mStarCalc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.explore_item_fragment, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String from_columns[];
		int to_ids[];
		mActivity = getSherlockActivity();
		mActionBar = mActivity.getSupportActionBar();
		mListView = getListView();

		// When the extra is missing, this defaults to the stars-with-planets list.
		mExploreType = mActivity.getIntent().getIntExtra(EXPLORE_TYPE_KEY, STARS_WITH_PLANETS);
		mSortBy = "name";

		// Set up references to objects in the view
		mWaitingForLocationLayout = mActivity.findViewById(R.id.location_waiting);
		mLocationAccessDisabledLayout = mActivity
				.findViewById(R.id.location_access_disabled);
		mEmptyView = mActivity.findViewById(R.id.empty_view);
		mLocationRecalcLayout = mActivity.findViewById(R.id.location_recalculating);
		mStarCalc = StarLocationCalculator.getInstance(mActivity);

		// Initialize all of the fields for this cursor
		mLoaderManager = getLoaderManager();
		mUri = StarOdyssey.Star.LIST_URI;
		if (mExploreType == STARS_WITH_PLANETS) {
			mLayout = R.layout.explore_stars_with_planets;
			mSelection = "has_planet = 'Y'";
			from_columns = new String[] { "name" };
			to_ids = new int[] { R.id.explore_planets_name };
		} else if (mExploreType == STARS_BY_NUMBERS) {
			mLayout = R.layout.explore_stars_by_numbers;
			// Matches drop-down position 0, the first case in onNavigationItemSelected, so the
			// first query agrees with the initially shown item.
			mSelection = "star_system_count = 1";
			mSortBy = "star_system_count, name";
			from_columns = new String[] { "name",
					"star_system_count" };
			to_ids = new int[] { R.id.explore_single_multiple_star_name,
					R.id.explore_single_multiple_star_count };

			// Use an ArrayAdapter to as the Spinner adapter
			ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
					mActionBar.getThemedContext(),
					R.array.stars_by_numbers,
					R.layout.sherlock_spinner_item);

			// Specify the layout to use when the list of choices appears
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(list, this);

			// Hide the title since the navigation list takes its place.
			mActionBar.setDisplayShowTitleEnabled(false);

			// Re-select the star system count.
			if (savedInstanceState != null) {
				// Restores the drop-down position saved by onSaveInstanceState.
				mActionBar.setSelectedNavigationItem(savedInstanceState.getInt(
						NAVIGATION_INDEX_KEY, 0));
			}
		} else if (mExploreType == STARS_NEVER_RISE) {
			mLayout = R.layout.explore_stars_never_rise;
			mSortBy = "constellation";
			mSelection = null;
			mUri = StarOdyssey.Star.NEVER_RISE_URI;
			from_columns = new String[] { "name",
					"constellation" };
			to_ids = new int[] { R.id.explore_never_rise_name,
					R.id.explore_never_rise_constellation };
		} else if (mExploreType == STARS_NEVER_SET) {
			mLayout = R.layout.explore_stars_never_set;
			mSortBy = "constellation";
			mSelection = null;
			mUri = StarOdyssey.Star.NEVER_SET_URI;
			from_columns = new String[] { "name",
					"constellation" };
			to_ids = new int[] { R.id.explore_never_set_name,
					R.id.explore_never_set_constellation };
		} else if (mExploreType == STARS_LANGUAGE_ORIGIN) {
			mLanguages = getResources().getStringArray(R.array.star_languages);
			mLayout = R.layout.explore_stars_language_origin;
			// Starts on the first language so the query agrees with the drop-down's first item.
			mSelection = "language = '" + mLanguages[0] + "'";
			from_columns = new String[] { "name" };
			to_ids = new int[] { R.id.explore_language_name };

			// Use an ArrayAdapter to as the Spinner adapter
			ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
					mActionBar.getThemedContext(),
					R.array.star_languages,
					R.layout.sherlock_spinner_item);

			// Specify the layout to use when the list of choices appears
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(list, this);

			// Hide the title since the navigation list takes its place.
			mActionBar.setDisplayShowTitleEnabled(false);

			// Re-select the language.
			if (savedInstanceState != null) {
				mActionBar.setSelectedNavigationItem(savedInstanceState.getInt(
						NAVIGATION_INDEX_KEY, 0));
			}
		} else {
			// An unknown type fails here, before the title lookup below can index past the array.
			throw new IllegalArgumentException("Unknown explore_type in ExploreItem: "
					+ mExploreType);
		}

		// Get the title for the current explore item
		String[] explore_strings = getResources().getStringArray(
				R.array.explore_item_titles);
		// mExploreType is used directly as an index, so the title array order must match the
		// STARS_* values.
		mActivity.setTitle(explore_strings[mExploreType]);

		// Now create a simple cursor adapter and set it to display. The cursor
		// is supplied later by the loader.
		mAdapter = new SimpleCursorAdapter(mActivity, mLayout, null,
				from_columns, to_ids, 0);
		setListAdapter(mAdapter);

		// onResume calls setDisplay again right after this.
		setDisplay();
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the list was already displayed, then this will just display the
		// data.
		setDisplay();
	}

	/**
	 * Go to the star details if someone clicks on an item in the list.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(mActivity, Star.class);
		// id is the row's _id from the cursor and is passed on as a string extra.
		i.putExtra(Star.ID, Long.toString(id));
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader;
		if (id == LOADER_ADAPTER) {
			// mUri, mSelection and mSortBy are read only here, so changes to them take effect only
			// through restartLoader.
			cursorLoader = new CursorLoader(mActivity, mUri,
					STAR_COLUMNS, mSelection, null, mSortBy);
		} else {
			throw new IllegalArgumentException("Invalid loader id: " + id);
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == LOADER_ADAPTER) {
			mAdapter.swapCursor(cursor);

			// If this explore type needs a location, the location is ready and
			// this loader returned no results, show the empty view.
			if (cursor.getCount() == 0 && locationNeeded()
					&& mStarCalc.isReady()) {
				showError("empty");
			} else {
				// Scrolls back to the first row after the new cursor replaces the old one.
				setSelection(0);
				showError(null);
			}
		} else {
			throw new IllegalArgumentException("Invalid loader id: "
					+ loader.getId());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LOADER_ADAPTER) {
			mAdapter.swapCursor(null);
		} else {
			throw new IllegalArgumentException("Invalid loader id: "
					+ loader.getId());
		}
	}

	/**
	 * Callback for when an item is selected in the navigation drop down box at
	 * the top of the screen.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (mExploreType == STARS_BY_NUMBERS) {
			// Positions 0, 1 and 2 mean one star, two stars, and more than two. Any other position
			// leaves mSelection unchanged.
			switch (itemPosition) {
			case 0:
				mSelection = "star_system_count = 1";
				break;
			case 1:
				mSelection = "star_system_count = 2";
				break;
			case 2:
				mSelection = "star_system_count > 2";
				break;
			}
		} else if (mExploreType == STARS_LANGUAGE_ORIGIN) {
			// itemPosition indexes star_languages, the same array the drop-down was built from.
			mSelection = "language = '"
					+ mLanguages[itemPosition] + "'";
		}

		setDisplay();

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keep track of which item in the navigation element is
		// selected.
		super.onSaveInstanceState(outState);
		// Only these two types install list navigation, so only they have an index to save.
		if (mExploreType == STARS_BY_NUMBERS
				|| mExploreType == STARS_LANGUAGE_ORIGIN) {
			outState.putInt(NAVIGATION_INDEX_KEY,
					mActionBar.getSelectedNavigationIndex());
		}
	}

	/**
	 * Only two explore types need location permissions. StarsNeverSet and
	 * StarsNeverRise.
	 * 
	 * @return true if this explore type needs location permissions or false if
	 *         it does not.
	 */
	private boolean locationNeeded() {
		if (mExploreType == STARS_NEVER_SET
				|| mExploreType == STARS_NEVER_RISE) {
			return true;
		}

		return false;
	}

	/**
	 * Set up the layouts and start new loaders if necessary.
	 */
	private void setDisplay() {
		if (locationNeeded()) {
			// The checks run in order: disabled, then waiting, then ready. Only the last path
			// loads data for location-based lists.
			if (mStarCalc.isDisabled()) {
				// Location permissions are disabled.
				showError("disabled");
			} else if (mStarCalc.isWaiting()) {
				// Location permissions are enabled, but no location has
				// been reported yet.
				showError("waiting");
			} else {
				// If the locations are stale, tell the user we are
				// recalculating.
				if (mStarCalc.isReadyButStale()) {
					// The recalculating layout stays up until onLoadFinished, which replaces it
					// with the list or the empty view.
					showError("stale");
				}

				restartLoader();
			}
		} else {
			// No need to check for location permissions. Just display the list
			// view.
			restartLoader();
		}
	}

	private void restartLoader() {
		// restartLoader discards any previous loader with this id, running or not, and builds a new
		// one from the current query fields.
		mLoaderManager.restartLoader(LOADER_ADAPTER, null, this);
	}

	/**
	 * Show the layout for the given state. Valid values are "disabled",
	 * "waiting", "empty", "stale", or anything else to show the list view.
	 */
	private void showError(String desc) {
		// Every branch sets all five views, so exactly one is visible afterwards, whatever the
		// previous state. A null desc shows the list.
		if (desc == "disabled") {
			mLocationAccessDisabledLayout.setVisibility(View.VISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		} else if (desc == "waiting") {
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		} else if (desc == "empty") {
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		} else if (desc == "stale") {
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		} else {
			mLocationAccessDisabledLayout.setVisibility(View.INVISIBLE);
			mWaitingForLocationLayout.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.INVISIBLE);
			mLocationRecalcLayout.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
}
