/*
 * Starts the app's screens under Robolectric and checks, through the shadows of activities, lists
 * and menus, which screen each button, list row and menu item opens next. The start, click, next,
 * list and column helpers come from AppTestCase; next takes an activity and a class and hands back
 * a started activity of that class, which later checks use.
 */
package org.taltatro.starodyssey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1, 2, 6, 16 and 17: the main screen, night mode, the explore menu, About and Up. */
public class MainMenuTest extends AppTestCase {

	private MainMenu mainMenu() {
		// The intent names MainMenu explicitly and uses the application context, so each test gets
		// its own newly started menu.
		return start(MainMenu.class, new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
	}

	@Test
	public void mainScreenOpensEachScreen() {
		MainMenu menu = mainMenu();
		click(menu, R.string.browse_stars);
		next(menu, BrowseStars.class);
		click(menu, R.string.explore);
		next(menu, Explore.class);
		click(menu, R.string.about);
		next(menu, About.class);

		// clickMenuItem returning true means the activity handled the options item.
		assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_settings));
		next(menu, Preference.class);
		// Only that search is handled is checked; no following screen is asserted.
		assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_search));
	}

	@Test
	public void toggleSwitchesBetweenNightAndDay() {
		MainMenu night = mainMenu();
		// Night is the default: a fresh MainMenu uses the dark theme and offers the day-mode
		// label.
		assertEquals(R.style.Theme_StarOdyssey, (int) shadowOf(night).callGetThemeResId());
		TextView toggle = (TextView) night.findViewById(R.id.toggle_button);
		assertEquals(night.getString(R.string.day_mode_button), toggle.getText().toString());

		toggle.performClick();
		// The toggle finishes this menu and starts a new one, so the new theme is read from the
		// activity that next returns.
		assertTrue(night.isFinishing());
		MainMenu day = next(night, MainMenu.class);
		assertEquals(R.style.Theme_StarOdyssey_Light, (int) shadowOf(day).callGetThemeResId());
		toggle = (TextView) day.findViewById(R.id.toggle_button);
		assertEquals(day.getString(R.string.night_mode_button), toggle.getText().toString());

		toggle.performClick();
		assertEquals(R.style.Theme_StarOdyssey, (int) shadowOf(next(day, MainMenu.class)).callGetThemeResId());
	}

	@Test
	public void exploreListsItsRowsInOrder() {
		MainMenu menu = mainMenu();
		click(menu, R.string.explore);
		Explore explore = next(menu, Explore.class);
		ListView rows = list(explore, android.R.id.list);
		String[] titles = explore.getResources().getStringArray(R.array.explore_item_titles);
		String[] subtitles = explore.getResources().getStringArray(R.array.explore_item_subtitles);
		assertEquals(java.util.Arrays.asList(titles), column(rows, R.id.explore_title));
		assertEquals(java.util.Arrays.asList(subtitles), column(rows, R.id.explore_subtitle));
		// Rows 0 to 4 open ExploreItem with their position as the type extra; row 5, the sixth,
		// opens the eclipse schedule instead.
		assertEquals(6, titles.length);

		for (int position = 0; position < 5; position++) {
			shadowOf(rows).performItemClick(position);
			Intent intent = shadowOf(explore).getNextStartedActivity();
			assertEquals(ExploreItem.class.getName(), intent.getComponent().getClassName());
			// The default of -1 makes a missing extra fail, since no position is negative.
			assertEquals(position, intent.getIntExtra(ExploreItemFragment.EXPLORE_TYPE_KEY, -1));
		}
		shadowOf(rows).performItemClick(5);
		next(explore, AlgolEclipseSchedule.class);
	}

	@Test
	public void aboutShowsItsText() {
		MainMenu menu = mainMenu();
		click(menu, R.string.about);
		About about = next(menu, About.class);
		assertTrue(shadowOf(about.getWindow().getDecorView()).innerText()
				.contains(about.getString(R.string.about_text)));
	}

	@Test
	public void upReturnsToMainMenuFromEverySubScreen() {
		Class<?>[] screens = { BrowseStars.class, Explore.class, ExploreItem.class,
				AlgolEclipseSchedule.class, Star.class, About.class, Search.class };
		for (Class<?> screen : screens) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
			// The star id goes on every intent, so screens that read it find a value.
			intent.putExtra(Star.ID, "1");
			@SuppressWarnings("unchecked")
			Activity activity = start((Class<Activity>) screen, intent);
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			Intent up = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainMenu.class.getName(), up.getComponent().getClassName());
			// The screen's simple name is the failure message, and the bit mask tests that the up
			// intent clears the stack above MainMenu.
			assertTrue(screen.getSimpleName(), (up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}
}
