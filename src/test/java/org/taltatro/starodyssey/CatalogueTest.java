/*
 * Drives the catalogue screens as a user would: browsing and sorting stars, opening a star's
 * details, the Explore lists, search suggestions and full-text search, and the content provider's
 * refusal of unknown uris and writes. Each test starts a screen through the shared harness, waits
 * on its fragment's loaders with load before reading any row, and follows each launched screen
 * with next, which asserts its class before starting it. Expected totals are counted from the
 * objects.xml resource rather than written in, so the assertions keep up with the catalogue's
 * size. The harness clears the database manager and calculator singletons before each test.
 */
package org.taltatro.starodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Jobs 3, 5, 7, 8, 11, 13 and 14 on the catalogue in res/xml/objects.xml, and the provider's rules. */
public class CatalogueTest extends AppTestCase {

	private static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Waits for the first query before returning; without the load the adapter would still be
	 * empty when a test counts or reads its rows.
	 */
	private static BrowseStars browse() {
		BrowseStars browse = start(BrowseStars.class, intent(BrowseStars.class));
		load(browse, R.id.browse_stars_fragment);
		return browse;
	}

	/** The stars in objects.xml, counted from the resource itself. */
	private static int catalogueSize() throws Exception {
		// Counts every start tag named star, however deeply nested; a document with no such tag
		// yields 0.
		XmlResourceParser parser = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.objects);
		int stars = 0;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("star")) {
				stars++;
			}
		}
		return stars;
	}

	/**
	 * A text that is not a number throws NumberFormatException and fails the test, so a malformed
	 * distance or magnitude shows up here.
	 */
	private static List<Double> numbers(List<String> texts) {
		List<Double> numbers = new ArrayList<Double>();
		for (String text : texts) {
			numbers.add(Double.valueOf(text));
		}
		return numbers;
	}

	/**
	 * Compares each neighbouring pair and allows ties, so lists of zero or one item always pass;
	 * for [0.03, -1.46] the failure message reads "0.03 before -1.46".
	 */
	private static <T extends Comparable<T>> void assertAscending(List<T> values) {
		for (int i = 1; i < values.size(); i++) {
			assertTrue(values.get(i - 1) + " before " + values.get(i), values.get(i - 1).compareTo(values.get(i)) <= 0);
		}
	}

	@Test
	public void browseListsEveryStarInEachSortOrder() throws Exception {
		BrowseStars browse = browse();
		ListView stars = list(browse, android.R.id.list);
		// The adapter's count equals the resource's count only while the list has no header or
		// footer rows.
		assertEquals(catalogueSize(), stars.getAdapter().getCount());
		List<String> names = column(stars, R.id.browse_star_name);
		List<String> sorted = new ArrayList<String>(names);
		// Name order is expected to ignore case; sorting a copy leaves the displayed order in
		// names to compare against.
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);

		// Each sort item reloads the same fragment, so the same ListView is reread after load
		// rather than looked up again.
		shadowOf(browse).clickMenuItem(R.id.menu_star_sort_closest);
		load(browse, R.id.browse_stars_fragment);
		assertEquals("Rigil Kentaurus", column(stars, R.id.browse_star_name).get(0));
		assertAscending(numbers(column(stars, R.id.browse_star_distance)));

		shadowOf(browse).clickMenuItem(R.id.menu_star_sort_brightest);
		load(browse, R.id.browse_stars_fragment);
		List<String> magnitudes = column(stars, R.id.browse_star_magnitude);
		// Brightest means lowest magnitude first, so -1.46 must lead and the magnitudes must then
		// rise.
		assertEquals("-1.46", magnitudes.get(0));
		assertTrue(magnitudes.contains("0.03"));
		assertAscending(numbers(magnitudes));

		shadowOf(browse).clickMenuItem(R.id.menu_star_sort_name);
		load(browse, R.id.browse_stars_fragment);
		// Switching back to name order must give back exactly the listing taken before the other
		// sorts.
		assertEquals(names, column(stars, R.id.browse_star_name));
		// The index comes from column, which starts after any headers, so it is the click position
		// only while the list has none.
		shadowOf(stars).performItemClick(names.indexOf("Vega"));
		Star star = next(browse, Star.class);
		load(star, R.id.star_fragment);
		assertEquals("Vega", text(star, R.id.star_name));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Finds Algol's row by its name rather than a fixed position, so adding stars to the catalogue
	 * does not move the click.
	 */
	private static Star algol() {
		BrowseStars browse = browse();
		ListView stars = list(browse, android.R.id.list);
		shadowOf(stars).performItemClick(column(stars, R.id.browse_star_name).indexOf("Algol"));
		Star star = next(browse, Star.class);
		load(star, R.id.star_fragment);
		return star;
	}

	@Test
	public void starDetailsShowEveryField() {
		Star star = algol();
		assertEquals("Algol", text(star, R.id.star_name));
		assertEquals("Perseus", text(star, R.id.star_constellation));
		assertEquals("2.12", text(star, R.id.star_magnitude));
		assertEquals("90 light years", text(star, R.id.star_distance));
		assertEquals("B8V", text(star, R.id.star_spectral_type));
		assertEquals("Beta Persei,\nDemon Star", text(star, R.id.star_altnames));
		assertEquals("AL-gol", text(star, R.id.star_pronunciation));
		assertTrue(text(star, R.id.star_description).startsWith("The Demon Star, an eclipsing binary"));

		// Algol's link sits at index 6 of the details, followed by a divider.
		LinearLayout details = (LinearLayout) star.findViewById(R.id.star_layout);
		View link = details.getChildAt(6);
		// Casts the child to TextView; any other view at that index fails the test with
		// ClassCastException.
		assertEquals(star.getString(R.string.algol_eclipse_schedule), ((TextView) link).getText().toString());
		link.performClick();
		// The link must launch the eclipse schedule; next asserts the class of the started screen
		// and starts it.
		next(star, AlgolEclipseSchedule.class);

		// SkEye is not installed here: the install button takes the user to its market page.
		View install = star.findViewById(R.id.star_install_skeye);
		assertEquals(View.VISIBLE, install.getVisibility());
		// The arrow is hidden while the install button takes its place.
		assertEquals(View.INVISIBLE, star.findViewById(R.id.star_right_arrow).getVisibility());
		install.performClick();
		Intent market = shadowOf(star).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.lavadip.skeye", market.getDataString());
	}

	@Test
	public void skeyeLocatesTheStarWhenInstalled() throws Exception {
		// Registers an activity that accepts ACTION_SEARCH for the text/astro_object type in the
		// default category, so the star screen finds a handler and hides its install button.
		android.content.ComponentName skeye = new android.content.ComponentName("com.lavadip.skeye", "com.lavadip.skeye.Search");
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEARCH);
		filter.addDataType("text/astro_object");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(skeye);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(skeye, filter);
		Star star = algol();
		assertEquals(View.GONE, star.findViewById(R.id.star_install_skeye).getVisibility());
		star.findViewById(R.id.locate_row).performClick();
		Intent locate = shadowOf(star).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, locate.getAction());
		// The data string is astro_object//star/ followed by the star's name.
		assertEquals("astro_object//star/Algol", locate.getDataString());
		assertEquals("text/astro_object", locate.getType());
	}

	@Test
	public void otherStarsHaveNoEclipseLink() {
		BrowseStars browse = browse();
		// Name order is alphabetical, so position 0 is Achernar.
		shadowOf(list(browse, android.R.id.list)).performItemClick(0);
		Star star = next(browse, Star.class);
		LinearLayout details = (LinearLayout) star.findViewById(R.id.star_layout);
		// Taken before the star's fragment has loaded, so the count is the layout's own rows;
		// equal afterwards means a star other than Algol gains no link.
		int children = details.getChildCount();
		load(star, R.id.star_fragment);
		assertEquals("Achernar", text(star, R.id.star_name));
		assertEquals(children, details.getChildCount());
	}

	@Test
	public void starsWithPlanets() {
		ExploreItem item = explore(ExploreItemFragment.STARS_WITH_PLANETS);
		assertEquals("Stars with planets", item.getTitle().toString());
		// Exact membership and order: a fifth star with planets, or a different sort, fails this.
		assertEquals(Arrays.asList("Ain", "Edasich", "Errai", "Pollux"), names(item, R.id.explore_planets_name));
	}

	@Test
	public void starsByNumbersFollowTheDropDown() {
		ExploreItem item = explore(ExploreItemFragment.STARS_BY_NUMBERS);
		ListView stars = list(item, android.R.id.list);
		// Positions 0 and 1 must list only systems of exactly one and two stars, and position 2
		// every system of more than two; at position 1 a count of "2" passes and "3" fails.
		for (int position = 0; position < 3; position++) {
			((SherlockFragmentActivity) item).getSupportActionBar().setSelectedNavigationItem(position);
			// Lets the navigation callback run and restart the query before load waits for it.
			idle();
			load(item, R.id.explore_item_fragment);
			List<String> counts = column(stars, R.id.explore_single_multiple_star_count);
			assertFalse(counts.isEmpty());
			for (String count : counts) {
				int stars_in_system = Integer.parseInt(count);
				assertTrue(position + ": " + count, position == 2 ? stars_in_system > 2 : stars_in_system == position + 1);
			}
		}
	}

	@Test
	public void dropDownPickedDuringALoadIsQueried() {
		// Position 2 is picked while the first query is held back, so the rows must come from the
		// later pick and not from the screen's starting item.
		ExploreItem item = pickDuringALoad(ExploreItem.class, intent(ExploreItem.class).putExtra(
				ExploreItemFragment.EXPLORE_TYPE_KEY, ExploreItemFragment.STARS_BY_NUMBERS), 2, R.id.explore_item_fragment);
		List<String> counts = names(item, R.id.explore_single_multiple_star_count);
		assertFalse(counts.isEmpty());
		for (String count : counts) {
			assertTrue(count, Integer.parseInt(count) > 2);
		}
	}

	@Test
	public void starNamesByLanguageFollowTheDropDown() throws Exception {
		ExploreItem item = explore(ExploreItemFragment.STARS_LANGUAGE_ORIGIN);
		// The drop-down positions follow this array, so languages[position] names the list being
		// checked.
		String[] languages = item.getResources().getStringArray(R.array.star_languages);
		HashSet<String> all = new HashSet<String>();
		int listed = 0;
		for (int position = 0; position < languages.length; position++) {
			item.getSupportActionBar().setSelectedNavigationItem(position);
			idle();
			load(item, R.id.explore_item_fragment);
			List<String> names = names(item, R.id.explore_language_name);
			// Each language must list at least two stars.
			assertTrue(languages[position], names.size() >= 2);
			if (languages[position].equals("Greek")) {
				assertEquals(Arrays.asList("Antares", "Arcturus", "Canopus", "Castor", "Procyon", "Sirius"), names);
			}
			all.addAll(names);
			listed += names.size();
		}
		// The lists together must hold as many names as the catalogue has stars, and the set of
		// names as many as the lists, so each star sits under exactly one language.
		assertEquals(catalogueSize(), listed);
		assertEquals(listed, all.size());
	}

	/** Plays the search dialog's part: the suggestion query that res/xml/searchable.xml sets up. */
	private static Cursor suggest(String typed) throws Exception {
		XmlResourceParser searchable = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
		// Skips everything before the first element.
		while (searchable.next() != XmlPullParser.START_TAG) {
		}
		String authority = searchable.getAttributeValue("http://schemas.android.com/apk/res/android",
				"searchSuggestAuthority");
		assertEquals(Intent.ACTION_VIEW, searchable.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "searchSuggestIntentAction"));
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
				.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(typed).build();
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
	}

	@Test
	public void suggestionOpensItsStar() throws Exception {
		Cursor suggestions = suggest("demo");
		// "demo" must match only the Demon Star alternate name; the intent data column holds the
		// uri that the search screen receives as its data.
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Demon Star", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String id = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

		Intent picked = intent(Search.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(id));
		// Search hands the pick on to Star and finishes in onCreate, so it goes no further.
		Search search = org.robolectric.Robolectric.buildActivity(Search.class, picked).create().get();
		assertTrue(search.isFinishing());
		Star star = next(search, Star.class);
		load(star, R.id.star_fragment);
		assertEquals("Algol", text(star, R.id.star_name));
	}

	private static Search search(String query) {
		// Starts Search with ACTION_SEARCH and the query extra; its results come from loaders of
		// the activity itself, so load waits on the activity's loader manager rather than a
		// fragment's.
		Search search = start(Search.class,
				intent(Search.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		load(search.getSupportLoaderManager());
		return search;
	}

	@Test
	public void fullTextSearchShowsSnippetsAndOpensStars() {
		Search search = search("eclipsing ");
		// The trailing space of the query is dropped in the title.
		assertEquals("Results for \"eclipsing\"", search.getTitle().toString());
		ListView results = list(search, R.id.search_list);
		List<String> names = column(results, R.id.search_item_name);
		// Compared as sets, since the order of results is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("Algol", "Menkalinan")), new HashSet<String>(names));
		List<String> snippets = column(results, R.id.search_item_snippet);
		assertTrue(snippets.get(0), snippets.get(0).contains("eclipsing"));
		// The snippet must reach the screen without bold tags.
		assertFalse(snippets.get(0), snippets.get(0).contains("<b>"));
		assertEquals(View.INVISIBLE, search.findViewById(R.id.search_empty_view).getVisibility());

		shadowOf(results).performItemClick(names.indexOf("Menkalinan"));
		Star star = next(search, Star.class);
		load(star, R.id.star_fragment);
		assertEquals("Menkalinan", text(star, R.id.star_name));

		// A second search starts a new screen; a query with no match must leave the list empty and
		// show the empty view.
		search = search("xylophone");
		assertEquals(0, list(search, R.id.search_list).getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty_view).getVisibility());
	}

	@Test
	public void fullTextSearchMatchesOtherFormsOfAWord() {
		// "eclipse" must find Algol, whose description says "eclipsing", so matching reaches other
		// forms of a word.
		List<String> names = column(list(search("eclipse"), R.id.search_list), R.id.search_item_name);
		assertTrue(names.toString(), names.contains("Algol"));
	}

	@Test
	public void suggestionsHoldEachAlternateNameTypedByItsStar() throws Exception {
		// Typed in upper case, so matching ignores case; each alternate name row pairs that name
		// in text 1 with "Star: " and its star's primary name in text 2.
		Cursor suggestions = suggest("ALPHA C");
		List<String> rows = new ArrayList<String>();
		while (suggestions.moveToNext()) {
			rows.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " / "
					+ suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		}
		assertTrue(rows.toString(), rows.contains("Alpha Centauri / Star: Rigil Kentaurus"));
		assertTrue(rows.toString(), rows.contains("Alpha Cygni / Star: Deneb"));
		// A primary name's row shows just "Star" in text 2.
		Cursor primary = suggest("sir");
		primary.moveToFirst();
		assertEquals("Sirius", primary.getString(primary.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("Star", primary.getString(primary.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
	}

	@Test
	public void failedCatalogueLoadsAreRaised() throws Exception {
		DatabaseManager manager = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = manager.getWritableDatabase();
		// A second load repeats every star name and suggestion, which the tables' keys refuse.
		try {
			// The catalogue was loaded when the database was first opened; loading again must
			// throw rather than skip the duplicate rows.
			manager.loadObjects(db);
			fail("duplicate stars loaded");
		} catch (RuntimeException expected) {
		}
		// The suggestion loader is private, so it is reached by reflection, and its exception
		// arrives wrapped in InvocationTargetException.
		Method suggestions = DatabaseManager.class.getDeclaredMethod("loadSearchSuggestions",
				SQLiteDatabase.class);
		suggestions.setAccessible(true);
		try {
			suggestions.invoke(manager, db);
			fail("duplicate suggestions loaded");
		} catch (InvocationTargetException expected) {
		}
	}

	@Test
	public void providerRejectsUnknownUrisAndWrites() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri stars = StarOdyssey.Star.LIST_URI;
		// A path the provider does not match must throw IllegalArgumentException rather than
		// answer an empty cursor.
		try {
			resolver.query(Uri.withAppendedPath(StarOdyssey.CONTENT_URI, "planets"), null, null, null, null);
			fail("unknown uri answered");
		} catch (IllegalArgumentException expected) {
		}
		// The provider is read-only: insert, update and delete must each throw
		// UnsupportedOperationException.
		try {
			resolver.insert(stars, new ContentValues());
			fail("insert accepted");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			resolver.update(stars, new ContentValues(), null, null);
			fail("update accepted");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			resolver.delete(stars, null, null);
			fail("delete accepted");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
