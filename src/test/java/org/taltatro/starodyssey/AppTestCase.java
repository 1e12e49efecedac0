package org.taltatro.starodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's screens the way a user reaches them, on a fresh database and location calculator
 * for every test: the app keeps both as singletons, which would otherwise outlive a test's
 * application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void resetSingletons() throws Exception {
		for (String[] field : new String[][] { { "DatabaseManager", "sDbMgrInstance" },
				{ "StarLocationCalculator", "sCalcInstance" } }) {
			java.lang.reflect.Field f = Class.forName("org.taltatro.starodyssey." + field[0])
					.getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// As on a phone, the process creates the app's provider on its main thread before any screen.
		RuntimeEnvironment.getApplication().getContentResolver().getType(StarOdyssey.Star.LIST_URI);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Starts the screen that the given one asked for last, which must be of the expected class. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	/** Clicks the view that shows the given string, as a user taps a button. */
	static void click(Activity activity, int stringId) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(stringId));
		assertNotNull("no view shows " + activity.getString(stringId), view);
		view.performClick();
		idle();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The loaders query on their own threads and post back: wait until all have delivered. */
	static void load(LoaderManager loaders) {
		for (int i = 0; i < 1000 && loaders.hasRunningLoaders(); i++) {
			idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		assertEquals("loaders still running", false, loaders.hasRunningLoaders());
	}

	/** Waits for the loaders of the fragment that the activity's layout holds under that id. */
	static void load(Activity activity, int fragmentId) {
		load(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(fragmentId).getLoaderManager());
	}

	/**
	 * Starts a screen and picks an item of its action bar's navigation while the first query runs,
	 * held back by an open transaction.
	 */
	static <T extends SherlockFragmentActivity> T pickDuringALoad(Class<T> screen, Intent intent, int item,
			int fragmentId) {
		SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.beginTransaction();
		T activity = start(screen, intent);
		activity.getSupportActionBar().setSelectedNavigationItem(item);
		idle();
		// Keeps what the app wrote inside it, such as the calculator's star positions.
		db.setTransactionSuccessful();
		db.endTransaction();
		load(activity, fragmentId);
		return activity;
	}

	/** Opens an Explore list of the given type, as its row in the Explore menu does. */
	static ExploreItem explore(int type) {
		ExploreItem item = start(ExploreItem.class, new Intent(RuntimeEnvironment.getApplication(),
				ExploreItem.class).putExtra(ExploreItemFragment.EXPLORE_TYPE_KEY, type));
		load(item, R.id.explore_item_fragment);
		return item;
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** The texts of one view in every row of a screen's list fragment. */
	static java.util.List<String> names(Activity activity, int id) {
		return column(list(activity, android.R.id.list), id);
	}

	/** The texts of one view in every row of a list, headers and footers left out. */
	static java.util.List<String> column(ListView list, int id) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		int rows = list.getAdapter().getCount() - list.getFooterViewsCount();
		for (int i = list.getHeaderViewsCount(); i < rows; i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
