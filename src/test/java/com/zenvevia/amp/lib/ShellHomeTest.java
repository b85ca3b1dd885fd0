/*
 * Robolectric tests for the three home screens that Factory.getHomeActivity can pick: the tabbed
 * MainActivity, the slider AmpFragmentActivity and the sub-level HomeActivity. Each test starts
 * from an emptied database and seeds items and settings through CoreContent. It then builds the
 * activity and idles the main looper, so posted fragment and tab work has run before anything is
 * asserted. Settings such as appnavigationstyle must be written before getHomeActivity is called,
 * because the returned intent's target class depends on them. The RoboGuice injectors are reset
 * after every test so injected state does not carry over.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;
import android.webkit.WebView;

import java.time.Duration;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.menu.MenuFragment;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.web.PageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

/** The home screens: tabs with the drawer, the slider home and the sub-level home. */
@RunWith(RobolectricTestRunner.class)
public class ShellHomeTest {

	/**
	 * Runs before every test, so the items one test inserts are never seen by the next.
	 */
	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		// Drops RoboGuice's injectors, so the next test builds fresh injected objects over its own
		// database.
		RoboGuice.util.reset();
	}

	/** A root menu with two pages and a header between them. */
	private static void rootWithTwoPages() {
		// Item 7100 is the root, with parent 0; the other three hang under it at positions 1 to 3,
		// with the header in the middle.
		CoreContent.item(7100, "Home", "menu", "", 0, 0);
		CoreContent.item(7101, "Welcome", "page", "<p>Welcome</p>", 7100, 1);
		CoreContent.item(7102, "Section", "header", "", 7100, 2);
		CoreContent.item(7103, "News", "page", "<p>News</p>", 7100, 3);
	}

	/**
	 * Only valid when no navigation style is set, so the factory targets MainActivity; the first
	 * assertion fails early otherwise.
	 */
	private static MainActivity startHome(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, and the idle afterwards flushes the work they
		// posted to the main looper.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void tabbedHomeShowsOneTabPerItemAndOpensThePushedItem() {
		rootWithTwoPages();
		Intent home = Factory.getHomeActivity();
		home.putExtra("ItemIdToLoad", 7103);
		MainActivity activity = startHome(home);

		// Three children but two tabs, because the header gets none: Welcome is tab 0 and News tab
		// 1, so pushing 7103 selects "News".
		assertEquals(2, activity.getSupportActionBar().getTabCount());
		assertEquals("News", activity.getSupportActionBar().getSelectedTab().getText());
		Fragment shown = activity.getVisibleFragment();
		assertTrue(shown instanceof PageFragment);
		// The fragment receives the item id under the "Id" argument.
		assertEquals(7103, shown.getArguments().getInt("Id"));
		assertTrue("tab fragments offer their own menu items", shown.hasOptionsMenu());
		// an item the home does not know goes on to the fragment
		assertFalse(activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, 4242, 0, 0, "Map")));
	}

	@Test
	public void refreshInAUrlTabReloadsThePage() {
		CoreContent.item(7110, "Home", "menu", "", 0, 0);
		// A url item, whose tab shows a web page rather than stored HTML.
		CoreContent.item(7111, "Site", "url", "http://localhost/site", 7110, 1);
		MainActivity activity = startHome(Factory.getHomeActivity());
		WebView web = null;
		// The visible tab is the fragment whose menu is visible and whose view holds a webview;
		// the other tab fragments fail that check.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f.isMenuVisible() && f.getView() != null && f.getView().findViewById(R.id.webview) != null) {
				web = (WebView) f.getView().findViewById(R.id.webview); // the page on screen
			}
		}
		// Loading a different URL first means the last loaded URL can only be the site again if
		// Refresh really reloads it.
		web.loadUrl("about:blank");

		MenuBuilder menu = new MenuBuilder(activity);
		// onPreparePanel fills the empty menu; the home is expected to put Refresh at index 0.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem refresh = menu.getItem(0);
		assertEquals("Refresh", refresh.getTitle());
		// A true result means the home consumed the item itself instead of passing it to the
		// fragment.
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh));
		assertEquals("http://localhost/site", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void homeIconOpensTheDrawer() {
		rootWithTwoPages();
		// With AppSettingsScreenEnabled set, the home icon is expected to open the drawer rather
		// than start another activity, which the last assertion checks.
		CoreContent.setting("AppSettingsScreenEnabled", "true");
		MainActivity activity = startHome(Factory.getHomeActivity());
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.drawer)));

		assertTrue(activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "Home")));
		// the drawer slides in while it is drawn
		for (int i = 0; i < 100; i++) {
			// Each step advances the looper by 20 ms, 100 steps giving two seconds. computeScroll
			// drives the drawer's slide by hand because nothing is drawn in the test.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.drawer)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sliderHomeShowsTheFirstItemWithTheDrawer() throws Exception {
		rootWithTwoPages();
		// Switches the factory to the slider home, checked on the next lines by the intent's
		// target class.
		CoreContent.setting("appnavigationstyle", "slider");
		Intent home = Factory.getHomeActivity();
		assertEquals(AmpFragmentActivity.class.getName(), home.getComponent().getClassName());
		final AmpFragmentActivity activity = Robolectric.buildActivity(AmpFragmentActivity.class, home).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertTrue(shown instanceof PageFragment);
		// With no pushed id, the slider shows the first root item, 7101.
		assertEquals(7101, shown.getArguments().getInt("Id"));
		assertTrue(shown.hasOptionsMenu());

		// the drawer lists the root items; a tap opens one
		final SlideMenuFragment drawer = (SlideMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer);
		// The drawer's adapter is filled after startup, so the test polls for it before tapping a
		// row.
		assertTrue(CoreContent.waitFor(() -> drawer.getListAdapter() != null));
		drawer.getListView().performItemClick(null, 3, 3);
		// A one-element array lets the lambda store the intent it found, since a lambda may only
		// capture effectively final locals.
		final Intent[] opened = new Intent[1];
		assertTrue(CoreContent.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals(7103, opened[0].getIntExtra("Id", 0));
	}

	@Test
	public void subLevelHomeListsTheRootMenu() {
		rootWithTwoPages();
		// The sub-level style makes the factory target HomeActivity, which lists the root menu
		// 7100 in a MenuFragment.
		CoreContent.setting("appnavigationstyle", "sublevel");
		Intent home = Factory.getHomeActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(shown instanceof MenuFragment);
		assertEquals(7100, shown.getArguments().getInt("Id"));
	}

	@Test
	public void pushedTabIsNotSelectedAgainOnTheNextResume() {
		rootWithTwoPages();
		Intent home = Factory.getHomeActivity();
		home.putExtra("ItemIdToLoad", 7103);
		// The controller is kept so the lifecycle can be replayed below.
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				Robolectric.buildActivity(MainActivity.class, home).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = controller.get();
		assertEquals("News", activity.getSupportActionBar().getSelectedTab().getText());
		// The user moves to the first tab after the pushed item was shown.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		// back from another screen
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Welcome must still be selected, so ItemIdToLoad is applied once and not on every resume;
		// if the push were handled again, News would come back.
		assertEquals("Welcome", activity.getSupportActionBar().getSelectedTab().getText());
	}
}
