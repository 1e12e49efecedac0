/*
 * Tests everything that depends on where the observer stands: the Browse horizon tabs, the
 * never-set and never-rise lists, the Algol eclipse schedule and the settings that set a manual
 * location, and then the coordinate, rising, ephemeris and compass helpers on their own. The
 * location manager's network provider is driven through its Robolectric shadow: network sets
 * whether it is enabled and its last fix, and simulateLocation delivers a new fix. Screens are
 * started through the harness, and each list is read only after load has let its loaders finish.
 * The last test walks StarLocationCalculator through its disabled, stuck, waiting, ready and stale
 * states.
 */
package org.taltatro.starodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.taltatro.starodyssey.stubs.ShadowGeocoder;
import org.taltatro.starodyssey.utils.AlgolMinima;
import org.taltatro.starodyssey.utils.CoordinateConverter;
import org.taltatro.starodyssey.utils.HorizontalCoordinates;

/** Jobs 4, 9, 10, 12 and 15, with the location service's stand-in, and the rules they rest on. */
public class LocationTest extends AppTestCase {
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
	/**
	 * Stars expected to stay above the horizon at latitude 50 north, kept in sorted order because
	 * the tests compare them with sorted names.
	 */
	private static final List<String> NEVER_SET_AT_50_NORTH = Arrays.asList("Alcor", "Algol", "Alioth",
			"Alkaid", "Capella", "Caph", "Deneb", "Dubhe", "Edasich", "Errai", "Kochab", "Menkalinan", "Merak",
			"Mirfak", "Mizar", "Polaris", "Schedar", "Thuban");
	/**
	 * Stars expected to stay below the horizon at latitude 50 north, also sorted.
	 */
	private static final List<String> NEVER_RISE_AT_50_NORTH = Arrays.asList("Achernar", "Acrux", "Alnair",
			"Atria", "Canopus", "Gacrux", "Hadar", "Miaplacidus", "Mimosa", "Rigil Kentaurus");

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * A network fix stamped with the current time and an accuracy of 100 metres.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location(NETWORK);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(100);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The network provider on or off, with a last known location or none. */
	private static void network(boolean enabled, Location last) {
		// With last set to null the provider has no fix, which an enabled provider shows as
		// waiting.
		locations().setProviderEnabled(NETWORK, enabled);
		locations().setLastKnownLocation(NETWORK, last);
	}

	private static BrowseStars browseTab(int tab) {
		// Loads the first tab before picking another, so the pick replaces an already loaded list;
		// tab 0 holds every star, tab 1 those above the horizon and tab 2 those below.
		BrowseStars browse = start(BrowseStars.class, new Intent(app(), BrowseStars.class));
		load(browse, R.id.browse_stars_fragment);
		browse.getSupportActionBar().setSelectedNavigationItem(tab);
		idle();
		load(browse, R.id.browse_stars_fragment);
		return browse;
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void horizonTabsWithoutLocationOfferSettings() {
		network(false, null);
		BrowseStars browse = browseTab(1);
		assertTrue(shown(browse, R.id.location_access_disabled));
		assertFalse(shown(browse, android.R.id.list));
		// click finds each button by its shown text; the first must open the location source
		// settings and the second the settings screen.
		click(browse, R.string.enable_location_access);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(browse).getNextStartedActivity().getAction());
		click(browse, R.string.enter_manual_location);
		next(browse, Preference.class);
	}

	@Test
	public void horizonTabsRecoverWhenLocationIsTurnedOn() {
		network(false, null);
		BrowseStars browse = browseTab(1);
		assertTrue(shown(browse, R.id.location_access_disabled));
		// Turning the provider on, leaving for tab 2, delivering a fix and coming back must
		// replace the overlay with the stars above the horizon.
		locations().setProviderEnabled(NETWORK, true);
		browse.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		load(browse, R.id.browse_stars_fragment);
		locations().simulateLocation(at(50, 0));
		idle();
		browse.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		load(browse, R.id.browse_stars_fragment);
		assertTrue(names(browse, R.id.browse_star_name).contains("Polaris"));
	}

	private static BrowseStars pickTabDuringALoad(int tab) {
		return pickDuringALoad(BrowseStars.class, new Intent(app(), BrowseStars.class), tab, R.id.browse_stars_fragment);
	}

	@Test
	public void tabPickedDuringALoadLoadsItsOwnStars() {
		network(true, at(50, 0));
		// Tab 1 is picked while the first query is held back and must still list stars by
		// altitude, not the full catalogue.
		List<String> above = names(pickTabDuringALoad(1), R.id.browse_star_name);
		assertTrue(above.contains("Polaris"));
		assertFalse(above.contains("Acrux"));
	}

	@Test
	public void tabPickedDuringALoadWithoutLocationKeepsItsOverlay() {
		network(false, null);
		BrowseStars browse = pickTabDuringALoad(1);
		assertTrue(shown(browse, R.id.location_access_disabled));
		assertFalse(shown(browse, android.R.id.list));
	}

	@Test
	public void horizonTabsWaitForAFix() {
		// Provider on but no fix yet: the tab shows the waiting view instead of the disabled
		// overlay.
		network(true, null);
		BrowseStars browse = browseTab(2);
		assertTrue(shown(browse, R.id.location_waiting));
		assertFalse(shown(browse, R.id.location_access_disabled));
	}

	@Test
	public void horizonTabsSplitTheStarsByAltitude() {
		network(true, at(50, 0));
		List<String> above = names(browseTab(1), R.id.browse_star_name);
		List<String> below = names(browseTab(2), R.id.browse_star_name);
		assertTrue(above.contains("Polaris"));
		assertTrue(below.containsAll(NEVER_RISE_AT_50_NORTH));
		HashSet<String> all = new HashSet<String>(above);
		all.addAll(below);
		// The set has the summed size only if no star is on both tabs, and the size of tab 0 only
		// if none is missing from both.
		assertEquals(above.size() + below.size(), all.size());
		assertEquals(names(browseTab(0), R.id.browse_star_name).size(), all.size());
	}

	private static <T extends Comparable<T>> List<T> sorted(List<T> values) {
		List<T> sorted = new ArrayList<T>(values);
		java.util.Collections.sort(sorted);
		return sorted;
	}

	@Test
	public void starsThatNeverSetOrRiseAtFiftyNorth() {
		network(true, at(50, 0));
		ExploreItem neverSet = explore(ExploreItemFragment.STARS_NEVER_SET);
		// Names are compared after sorting, so their display order is left unchecked, while the
		// constellation column must already be in order.
		assertEquals(NEVER_SET_AT_50_NORTH, sorted(names(neverSet, R.id.explore_never_set_name)));
		List<String> constellations = names(neverSet, R.id.explore_never_set_constellation);
		assertEquals(sorted(constellations), constellations);

		ExploreItem neverRise = explore(ExploreItemFragment.STARS_NEVER_RISE);
		assertEquals(NEVER_RISE_AT_50_NORTH, sorted(names(neverRise, R.id.explore_never_rise_name)));
		assertTrue(shown(neverRise, android.R.id.list));
	}

	@Test
	public void noStarNeverRisesOnTheEquator() {
		// On the equator every star rises, so the never-rise list is empty and its empty view
		// shows.
		network(true, at(0, 0));
		ExploreItem neverRise = explore(ExploreItemFragment.STARS_NEVER_RISE);
		assertEquals(0, list(neverRise, android.R.id.list).getAdapter().getCount());
		assertTrue(shown(neverRise, R.id.empty_view));
	}

	@Test
	public void neverSetWithoutLocationShowsTheOverlay() {
		network(false, null);
		ExploreItem neverSet = explore(ExploreItemFragment.STARS_NEVER_SET);
		assertTrue(shown(neverSet, R.id.location_access_disabled));
		assertFalse(shown(neverSet, android.R.id.list));
	}

	private static AlgolEclipseSchedule schedule() {
		AlgolEclipseSchedule schedule = start(AlgolEclipseSchedule.class, new Intent(app(), AlgolEclipseSchedule.class));
		load(schedule, R.id.algol_eclipse_schedule_fragment);
		// The schedule's list carries exactly one header, which names skips through column.
		assertEquals(1, list(schedule, android.R.id.list).getHeaderViewsCount());
		return schedule;
	}

	@Test
	public void algolScheduleListsTheNextMinima() throws Exception {
		network(true, at(50, 0));
		AlgolEclipseSchedule schedule = schedule();
		List<String> dates = names(schedule, R.id.algol_eclipse_date);
		List<String> times = names(schedule, R.id.algol_eclipse_time);
		assertEquals(25, dates.size());
		// Parses the date and time columns joined by a space in US English; any other format on
		// screen throws ParseException.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("E, MMM dd, yyyy hh:mm a", Locale.US);
		// Starts one day back, so the first minimum may lie up to a day in the past; each later
		// one must be strictly after the one before.
		long previous = System.currentTimeMillis() - 24 * 3600 * 1000L;
		for (int i = 0; i < 25; i++) {
			long minimum = format.parse(dates.get(i) + " " + times.get(i)).getTime();
			assertTrue(dates.get(i) + " " + times.get(i), minimum > previous);
			previous = minimum;
		}
		for (String altitude : names(schedule, R.id.algol_eclipse_altitude_value)) {
			// An altitude is a whole number with an optional minus sign; an azimuth is a whole
			// number and one of eight compass points, such as "248 (W)".
			assertTrue(altitude, altitude.matches("-?\\d+"));
		}
		for (String azimuth : names(schedule, R.id.algol_eclipse_azimuth_value)) {
			assertTrue(azimuth, azimuth.matches("\\d+ \\((N|NE|E|SE|S|SW|W|NW)\\)"));
		}
	}

	@Test
	public void algolScheduleWithoutLocationHasNoPosition() {
		network(false, null);
		AlgolEclipseSchedule schedule = schedule();
		HashSet<String> na = new HashSet<String>(Arrays.asList("N/A"));
		// Without a location, every row's altitude and azimuth is N/A.
		assertEquals(na, new HashSet<String>(names(schedule, R.id.algol_eclipse_altitude_value)));
		assertEquals(na, new HashSet<String>(names(schedule, R.id.algol_eclipse_azimuth_value)));
	}

	private static Preference settings() {
		MainMenu menu = start(MainMenu.class, new Intent(app(), MainMenu.class));
		shadowOf(menu).clickMenuItem(R.id.menu_settings);
		return next(menu, Preference.class);
	}

	/** Opens a setting from the list, types the text and presses OK, as a user does. */
	private static void enter(Preference settings, int position, String text) {
		// Clicking the row opens the preference's dialog; the adapter item at the same position is
		// that preference, and its positive button saves the typed text.
		shadowOf(settings.getListView()).performItemClick(position);
		EditTextPreference preference = (EditTextPreference) settings.getListView().getAdapter().getItem(position);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String latestDialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void manualLocationMovesTheStars() {
		network(false, null);
		Preference settings = settings();
		// Rows 2 and 3 are latitude and longitude; row 0, clicked below, switches the manual
		// location on.
		enter(settings, 2, "50");
		enter(settings, 3, "0");
		// Coordinates entered with the manual check box off leave the location to the phone.
		assertTrue(StarLocationCalculator.getInstance(app()).isDisabled());
		shadowOf(settings.getListView()).performItemClick(0);
		assertTrue(names(browseTab(1), R.id.browse_star_name).contains("Polaris"));

		// An invalid latitude raises an error dialog and the stored latitude stays 50.
		enter(settings, 2, "north");
		assertEquals("\"north\" is not a valid Latitude.", latestDialog());
		assertEquals("50", PreferenceManager.getDefaultSharedPreferences(app()).getString(Preference.KEY_LATITUDE, ""));

		// -50 moves the observer south, so Acrux rises and Polaris drops below the horizon.
		enter(settings, 2, "-50");
		List<String> above = names(browseTab(1), R.id.browse_star_name);
		assertTrue(above.contains("Acrux"));
		assertFalse(above.contains("Polaris"));
	}

	@Test
	public void placeLookupFillsTheCoordinates() {
		Address sydney = new Address(Locale.US);
		sydney.setFeatureName("Sydney");
		sydney.setLatitude(-33.87);
		sydney.setLongitude(151.21);
		Preference settings = settings();

		// With no geocoding service the Geocoder answers null.
		enter(settings, 1, "sydney");
		assertEquals("No place called \"sydney\" was found.", latestDialog());
		// Registers the address with the stubbed geocoder so that the next lookup of that name
		// finds it.
		ShadowGeocoder.addPlace(sydney);

		enter(settings, 1, "sydney");
		assertEquals("Location set to sydney.", ShadowToast.getTextOfLatestToast());
		// The lookup copies the address's latitude and longitude into their own settings.
		assertEquals("-33.87", ((EditTextPreference) settings.findPreference(Preference.KEY_LATITUDE)).getText());
		assertEquals("151.21", ((EditTextPreference) settings.findPreference(Preference.KEY_LONGITUDE)).getText());

		// A name that was never registered still finds nothing, so the lookup goes by name and not
		// by whatever was added last.
		enter(settings, 1, "Atlantis");
		assertEquals("No place called \"Atlantis\" was found.", latestDialog());
	}

	@Test
	public void coordinateConverterAgreesWithAWorkedExample() {
		// Meeus, Astronomical Algorithms, example 13.b: Venus from Washington, 1987 April 10, 19:21 UT;
		// altitude 15.1249, azimuth 68.0337 from the south, so 248.0337 from the north.
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.clear();
		time.set(1987, Calendar.APRIL, 10, 19, 21, 0);
		// West longitudes are negative, and the calendar is set in UTC to the example's moment.
		CoordinateConverter converter = new CoordinateConverter(at(38.92139, -77.06556), time);
		HorizontalCoordinates venus = converter.convertToHorizontal(23.154623, -6.719892);
		assertEquals(15.1249, venus.altitude(), 0.01);
		assertEquals(248.0337, venus.azimuth(), 0.01);
	}

	@Test
	public void risingAndSettingOnBothHemispheres() {
		CoordinateConverter north = new CoordinateConverter(at(50, 0));
		CoordinateConverter south = new CoordinateConverter(at(-50, 0));
		CoordinateConverter equator = new CoordinateConverter(at(0, 0));
		// At 50 north the limit is declination -40 (90 - 50): -41 never rises, -39 does; for
		// setting, 41 never sets and 39 does. In the south the signs swap, and on the equator even
		// ±89 rise and set; answers are the strings Y and N.
		assertEquals("N", north.starRises(-41));
		assertEquals("Y", north.starRises(-39));
		assertEquals("N", north.starSets(41));
		assertEquals("Y", north.starSets(39));
		assertEquals("N", south.starRises(41));
		assertEquals("Y", south.starRises(39));
		assertEquals("N", south.starSets(-41));
		assertEquals("Y", south.starSets(-39));
		assertEquals("Y", equator.starRises(89));
		assertEquals("Y", equator.starSets(-89));
	}

	@Test
	public void algolMinimaFollowTheEphemeris() {
		Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		start.clear();
		start.set(2026, Calendar.DECEMBER, 16, 18, 0);
		// The start of that UTC day, 18 hours before start.
		long midnight = start.getTimeInMillis() - 18 * 3600 * 1000L;
		Calendar[] minima = AlgolMinima.getDates(25, start.getTimeInMillis());
		assertEquals(25, minima.length);
		// The period in milliseconds: 2.867362 × 86,400,000 ≈ 247,740,077.
		long period = Math.round(2.867362 * 24 * 3600 * 1000);
		assertTrue(minima[0].getTimeInMillis() > midnight);
		// The first minimum falls within one period, plus 20 minutes for the correction, after
		// that midnight.
		assertTrue(minima[0].getTimeInMillis() <= midnight + period + 20 * 60 * 1000L);
		for (int i = 1; i < minima.length; i++) {
			long gap = minima[i].getTimeInMillis() - minima[i - 1].getTimeInMillis();
			// The light-time correction moves each minimum by at most 8.3 minutes.
			assertEquals(period, gap, 18 * 60 * 1000L);
		}
	}

	@Test
	public void compassDirectionsChangeAtTheSectorBounds() {
		// Bounds 45 degrees apart: just below a bound gives the sector before it and the bound
		// itself the next one, so nextDown(22.5) is N and 22.5 is NE, while 337.5 wraps back to N.
		double[] bounds = { 22.5, 67.5, 112.5, 157.5, 202.5, 247.5, 292.5, 337.5 };
		String[] directions = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
		for (int i = 0; i < bounds.length; i++) {
			assertEquals(directions[i], HorizontalCoordinates.direction(Math.nextDown(bounds[i])));
			assertEquals(directions[i + 1], HorizontalCoordinates.direction(bounds[i]));
		}
		assertEquals("N", HorizontalCoordinates.direction(0));
	}

	@Test
	public void calculatorStatesFollowTheProviderAndLocation() {
		network(false, null);
		StarLocationCalculator calculator = StarLocationCalculator.getInstance(app());
		// Provider off and no manual location: disabled and not ready.
		assertTrue(calculator.isDisabled());
		assertFalse(calculator.isReady());

		locations().setProviderEnabled(NETWORK, true);
		// Turning the provider on leaves it stuck until refreshIfNecessary starts waiting for a
		// fix, and the fix makes it ready.
		assertTrue(calculator.isStuck());
		calculator.refreshIfNecessary();
		assertTrue(calculator.isWaiting());

		locations().simulateLocation(at(50, 0));
		idle();
		assertTrue(calculator.isReady());
		assertFalse(calculator.isReadyButStale());

		calculator.setManualLocation("10", "20");
		// A manual location marks the positions stale until the next refresh, after which the
		// location is the manual latitude 10.
		assertTrue(calculator.isReadyButStale());
		calculator.refreshIfNecessary();
		assertFalse(calculator.isReadyButStale());
		assertEquals(10, calculator.getLocation().getLatitude(), 0);

		calculator.removeManualLocation();
		locations().setProviderEnabled(NETWORK, false);
		// Removing the manual location with the provider off brings back the disabled state.
		assertTrue(calculator.isDisabled());
	}
}
