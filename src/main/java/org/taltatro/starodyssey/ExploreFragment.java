/*
 * Builds the list of explore topics from two parallel string resources, one row per title with its
 * matching subtitle. A tap on a row starts an activity: the Algol eclipse schedule row opens its
 * own screen, and every other row opens ExploreItem with the row position passed as the explore
 * type.
 */
package org.taltatro.starodyssey;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ExploreFragment extends SherlockListFragment {
	/**
	 * This is a row index into explore_item_titles. If that array is reordered, this constant must
	 * move with it.
	 */
	private static final int ALGOL_ECLIPSE_SCHEDULE_POSITION = 5;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Resources res = getActivity().getResources();

		String[] titleArray = res.getStringArray(R.array.explore_item_titles);
		String[] subtitleArray = res
				.getStringArray(R.array.explore_item_subtitles);

		// Create a hashmap for each row.
		ArrayList<HashMap<String, String>> exploreValues = new ArrayList<HashMap<String, String>>();
		// The row count comes from the titles array alone. The subtitles array must be at least as
		// long, or the lookup below throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < titleArray.length; i++) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("title", titleArray[i]);
			hash.put("subtitle", subtitleArray[i]);
			exploreValues.add(hash);
		}

		// Create an adapter that will map the title and subtitle in the hashmap
		// to the proper views.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), exploreValues,
				R.layout.explore_fragment_item, new String[] { "title",
						"subtitle" }, new int[] { R.id.explore_title,
						R.id.explore_subtitle });
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i;

		// If the selected item is the Algol Eclipse Schedule, use its special
		// activity.
		if (position == ALGOL_ECLIPSE_SCHEDULE_POSITION) {
			i = new Intent(getActivity(), AlgolEclipseSchedule.class);
			startActivity(i);
		} else {
			i = new Intent(getActivity(), ExploreItem.class);
			// The position is used directly as the explore type, so row 0 maps to
			// STARS_WITH_PLANETS and row 4 to STARS_LANGUAGE_ORIGIN. ExploreItemFragment throws on
			// any type it does not know, and it also uses this value to index explore_item_titles
			// for its title.
			i.putExtra(ExploreItemFragment.EXPLORE_TYPE_KEY, position);
			startActivity(i);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.explore_fragment, container, false);
	}
}
