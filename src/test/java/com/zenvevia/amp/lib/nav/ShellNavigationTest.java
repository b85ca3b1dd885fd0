/*
 * Tests how the navigation manager turns stored content into screens. Each test seeds items and
 * their extra properties through CoreContent, asks the manager from Factory for an intent, a
 * fragment or a click result, and checks where it points and what extras it carries. The database
 * is emptied before every test and the RoboGuice injector is reset after it, so tests may reuse
 * item ids (7030 appears twice) without seeing each other's rows. Intents that leave the app are
 * checked by action and data, because they have no component.
 */
package com.zenvevia.amp.lib.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.SettingsFragment;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.auth.LoginActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.poi.PoiGroup;
import com.zenvevia.amp.lib.schedule.CategoriesActivity;
import com.zenvevia.amp.lib.schedule.DayEventActivity;
import com.zenvevia.amp.lib.schedule.MyScheduleActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.PageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** Item to screen: the intent the navigation manager builds for each item type, and the tab fragment. */
@RunWith(RobolectricTestRunner.class)
public class ShellNavigationTest {

	/**
	 * Runs before each test so lookups only find the items that test created; the reused id 7030
	 * depends on this.
	 */
	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	/**
	 * Clears RoboGuice state left by activities built in this test, so the next test starts with a
	 * fresh injector.
	 */
	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	/**
	 * Reads the class named by the intent's component; an intent without a component, such as an
	 * ACTION_VIEW one, would throw here, so those are asserted through getAction and getDataString
	 * instead.
	 */
	private static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * A POI menu whose only child is a page, with no overview, must still open; selecting the
	 * album tab, which has nothing behind it, must leave group_content empty rather than fail.
	 */
	@Test
	public void poiMenuWithoutOverviewOpensAndIgnoresMissingSections() {
		CoreContent.item(7030, "Barns", "Menu", "", -1, 0);
		CoreContent.iep(7030, "menutype", "poi");
		// The fifth argument makes this page a child of 7030, which is what the POI group shows.
		CoreContent.item(7031, "Info", "page", "<p>Open daily</p>", 7030, 1);
		Activity poi = Robolectric.buildActivity(PoiGroup.class,
				Factory.getNavigationManager().getIntentForItem(7030)).setup().get();
		assertFalse(poi.isFinishing());
		((android.widget.RadioGroup) poi.findViewById(com.zenvevia.amp.lib.R.id.poi_group)).check(com.zenvevia.amp.lib.R.id.albumButton);
		assertEquals(0, ((android.widget.FrameLayout) poi.findViewById(com.zenvevia.amp.lib.R.id.group_content)).getChildCount());
	}

	/**
	 * One item per mapped type; "Page" here and "page" in the click test both reach PageActivity,
	 * so the type spelling in the data may vary in case.
	 */
	@Test
	public void itemTypesLeadToTheirScreens() {
		NavigationManager nav = Factory.getNavigationManager();
		CoreContent.item(7001, "Things to do", "Menu", "", -1, 0);
		CoreContent.item(7002, "Photos", "Menu", "", -1, 0);
		CoreContent.iep(7002, "menutype", "grid");
		CoreContent.item(7003, "Barns", "Menu", "", -1, 0);
		CoreContent.iep(7003, "menutype", "poi");
		CoreContent.item(7004, "Hours", "Page", "<p>9-5</p>", -1, 0);
		CoreContent.iep(7004, "information", "Open daily");
		CoreContent.item(7005, "Members", "LoginScreen", "", -1, 0);
		CoreContent.item(7006, "Card", "MemberCard", "", -1, 0);
		CoreContent.iep(7006, "memberyeartext", "2026");
		CoreContent.item(7007, "Find", "search", "", -1, 0);
		CoreContent.item(7008, "Settings", "settings", "", -1, 0);
		CoreContent.item(7009, "Section", "Header", "", -1, 0);
		CoreContent.item(7010, "Site", "Url", "http://localhost/site", -1, 0);
		CoreContent.iep(7010, "externalurl", "true");

		assertEquals(MenuActivity.class.getName(), target(nav.getIntentForItem(7001)));
		assertEquals(GridMenuActivity.class.getName(), target(nav.getIntentForItem(7002)));
		// The POI intent carries the item's own id and name as the "Id" and "Name" extras.
		Intent poi = nav.getIntentForItem(7003);
		assertEquals(PoiGroup.class.getName(), target(poi));
		assertEquals(7003, poi.getIntExtra("Id", 0));
		assertEquals("Barns", poi.getStringExtra("Name"));

		Intent page = nav.getIntentForItem(7004);
		assertEquals(PageActivity.class.getName(), target(page));
		// The "information" property is passed on as the "Info" extra.
		assertEquals("Open daily", page.getStringExtra("Info"));
		assertEquals(LoginActivity.class.getName(), target(nav.getIntentForItem(7005)));
		Intent card = nav.getIntentForItem(7006);
		assertEquals(MemberCardActivity.class.getName(), target(card));
		assertEquals("2026", card.getStringExtra("memberyeartext"));
		assertEquals(SearchActivity.class.getName(), target(nav.getIntentForItem(7007)));
		assertEquals(SettingsActivity.class.getName(), target(nav.getIntentForItem(7008)));
		// A header gives a null intent rather than an exception, so callers must check for null
		// before starting anything.
		assertNull(nav.getIntentForItem(7009));
		// With externalurl set to true the Url item opens outside the app: an ACTION_VIEW intent
		// whose data is the item's content string.
		Intent site = nav.getIntentForItem(7010);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://localhost/site", site.getDataString());
	}

	/**
	 * Walks every type the manager reports and launches the screen it maps to, failing if any of
	 * them finishes itself on start.
	 */
	@Test
	public void everyKnownItemTypeOpensAScreen() throws Exception {
		NavigationManager nav = Factory.getNavigationManager();
		java.util.List<String> noScreen = new java.util.ArrayList<String>();
		// Ids start at 7501 because of the pre-increment; each child gets id + 1000 (7501 gets
		// 8501), which stays clear of the parents while there are fewer than 1000 types.
		int id = 7500;
		for (String type : nav.getItemTypes()) {
			CoreContent.item(++id, type, type, "http://localhost/" + type, -1, 0);
			CoreContent.iep(id, "filterkeywords", "Rodeo"); // what a keyword group lists
			CoreContent.iep(id, "mediaurl", "http://localhost/clip"); // what remote media shows
			CoreContent.iep(id, "playstorepackagename", "com.example.other"); // the app to launch
			CoreContent.item(id + 1000, "Overview", "page", "<p>About</p>", id, 1); // a child: menus, POI pages
			Intent intent = nav.getIntentForItem(id);
			// Types with no intent, or an intent without a component, are only collected; their
			// order must match the expected list, which follows getItemTypes.
			if (intent == null || intent.getComponent() == null) {
				noScreen.add(type);
				continue;
			}
			Class<? extends Activity> screen = Class.forName(target(intent)).asSubclass(Activity.class);
			try {
				Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
				// Runs the work posted to the main looper during setup, so a screen that finishes
				// itself from a posted callback is also caught.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				assertFalse(type, activity.isFinishing());
			} catch (Throwable t) {
				// Rewraps any failure with the type and screen name, since the loop otherwise
				// gives no hint which type broke.
				throw new AssertionError(type + " -> " + screen.getName(), t);
			}
		}
		// headers and footers open nothing, app launches leave the app, custom content is a subclass's hook
		assertEquals(java.util.Arrays.asList("header", "footer", "applaunch", "customcontentpointer"), noScreen);
	}

	/**
	 * The map bounds are stored as text properties, but the fragment arguments must hold them as
	 * doubles; if they stayed strings, getDouble would return the default 0 and the checks would
	 * fail.
	 */
	@Test
	public void advancedGpsMapGetsItsBoundsAsNumbers() {
		CoreContent.item(7020, "Grounds", "Map", "", -1, 0);
		CoreContent.iep(7020, "maptype", "advancedgps");
		CoreContent.iep(7020, "nelat", "29.71");
		CoreContent.iep(7020, "nelon", "-95.40");
		CoreContent.iep(7020, "swlat", "29.70");
		CoreContent.iep(7020, "swlon", "-95.41");
		Intent map = Factory.getNavigationManager().getIntentForItem(7020);
		assertEquals(GoogleMapActivity.class.getName(), target(map));
		Bundle args = NavigationManagerImpl.intentToFragmentArguments(map);
		// The 1e-9 tolerance allows for parsing "29.71" into a double.
		assertEquals(29.71, args.getDouble("nelat", 0), 1e-9);
		assertEquals(-95.40, args.getDouble("nelon", 0), 1e-9);
		assertEquals(29.70, args.getDouble("swlat", 0), 1e-9);
		assertEquals(-95.41, args.getDouble("swlon", 0), 1e-9);
	}

	/**
	 * getFragment picks the fragment matching the intent's target screen and copies the intent
	 * extras into its arguments, so "Id" and the item's own "ItemType" spelling arrive unchanged.
	 */
	@Test
	public void tabFragmentIsNamedAfterTheScreenAndGetsTheExtras() {
		NavigationManager nav = Factory.getNavigationManager();
		CoreContent.item(7030, "Hours", "Page", "<p>9-5</p>", -1, 0);
		CoreContent.item(7031, "Settings", "settings", "", -1, 0);
		Fragment page = nav.getFragment(nav.getIntentForItem(7030));
		assertTrue(page instanceof PageFragment);
		assertEquals(7030, page.getArguments().getInt("Id"));
		assertEquals("Page", page.getArguments().getString("ItemType"));
		assertTrue(nav.getFragment(nav.getIntentForItem(7031)) instanceof SettingsFragment);
	}

	/**
	 * A type the manager does not know falls back to PageActivity with the boolean extra "unknown"
	 * set.
	 */
	@Test
	public void unknownItemTypeOpensTheUnknownPage() {
		CoreContent.item(7040, "New thing", "hologram", "", -1, 0);
		Intent intent = Factory.getNavigationManager().getIntentForItem(7040);
		assertEquals(PageActivity.class.getName(), target(intent));
		assertTrue(intent.getBooleanExtra("unknown", false));
	}
	/**
	 * The click starts its screen asynchronously, so both checks poll with waitFor instead of
	 * reading the result right away.
	 */
	@Test
	public void tappedItemOpensItsScreenAndUnknownTypesAskForAnUpdate() throws Exception {
		CoreContent.item(7050, "Hours", "page", "<p>9-5</p>", 7098, 1);
		CoreContent.item(7051, "New thing", "hologram", "", -1, 0);
		final Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle extras = new Bundle();
		extras.putString("from", "menu");
		// The second argument, 7099, comes back as "MapId" (not the parent 7098), and the extra
		// bundle's "from" value is merged into the started intent.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(from, 7099, ItemManager.getItemForId(7050), extras);
		// A one-element array lets the anonymous condition hand the started intent back to the
		// test.
		final Intent[] opened = new Intent[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				opened[0] = shadowOf(from).getNextStartedActivity();
				return opened[0] != null;
			}
		}));
		assertEquals(PageActivity.class.getName(), target(opened[0]));
		assertEquals(7050, opened[0].getIntExtra("Id", 0));
		assertEquals(7099, opened[0].getIntExtra("MapId", 0));
		assertEquals("menu", opened[0].getStringExtra("from"));

		// Built in memory, not read back from the database, so the click works from the Item
		// object itself.
		Item unknown = new Item();
		unknown.setId(7051);
		unknown.setName("New thing");
		unknown.setItemType("hologram");
		// For an unknown type the click shows an "Update required" dialog instead of starting a
		// screen.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(from, 0, unknown);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && "Update required".equals(String.valueOf(shadowOf(alert).getTitle()));
			}
		}));
		assertNull(shadowOf(from).getNextStartedActivity());
	}

	/**
	 * When the package named by playstorepackagename is not installed, applaunch gives an
	 * ACTION_VIEW intent to the store details page for that package id.
	 */
	@Test
	public void appLaunchOpensTheStoreWhenTheAppIsMissing() {
		CoreContent.item(7060, "Our app", "applaunch", "", -1, 0);
		CoreContent.iep(7060, "playstorepackagename", "com.example.missing");
		Intent intent = Factory.getNavigationManager().getIntentForItem(7060);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://play.google.com/store/apps/details?id=com.example.missing", intent.getDataString());
	}
	/**
	 * itemLocation links item 7070 to location item 7071; the GPS intent passes the location's id
	 * as "parkId" and its lat, lon and span properties as double extras.
	 */
	@Test
	public void gpsButtonCentersTheMapOnTheItemsLocation() {
		CoreContent.item(7070, "Barn", "page", "", -1, 0);
		CoreContent.itemLocation(7070, 7071);
		CoreContent.item(7071, "Barn site", "location", "", -1, 0);
		CoreContent.iep(7071, "latsetting", "29.70");
		CoreContent.iep(7071, "lonsetting", "-95.40");
		CoreContent.iep(7071, "spansetting", "0.02");
		Intent map = Factory.getNavigationManager().getIntentForGpsMapButton(7070);
		assertEquals(GoogleMapActivity.class.getName(), target(map));
		assertEquals(7071, map.getIntExtra("parkId", 0));
		assertEquals(29.70, map.getDoubleExtra("centerLat", 0), 1e-9);
		assertEquals(-95.40, map.getDoubleExtra("centerLon", 0), 1e-9);
		assertEquals(0.02, map.getDoubleExtra("span", 0), 1e-9);
	}

	/**
	 * The schedule items exist only in memory; with true and no grouping the category intent opens
	 * DayEventActivity, while a groupby of "keywords" sends it to CategoriesActivity with the
	 * item's id.
	 */
	@Test
	public void scheduleIntentsFollowTheScheduleSettings() {
		Item schedule = new Item();
		schedule.setId(7080);
		NavigationManager nav = Factory.getNavigationManager();
		assertEquals(DayEventActivity.class.getName(), target(nav.getScheduleForCategory(schedule, 7080, true, null, 3)));
		assertEquals(MyScheduleActivity.class.getName(), target(nav.getSubScheduleIntentForItem(schedule, 7080, false, null)));
		Intent grouped = nav.getScheduleForCategory(scheduleGroupedByKeywords(), 7081, false, null, -1);
		assertEquals(CategoriesActivity.class.getName(), target(grouped));
		assertEquals(7081, grouped.getIntExtra("Id", 0));
	}

	/**
	 * Builds a schedule item whose only extra property is groupby=keywords.
	 */
	private static Item scheduleGroupedByKeywords() {
		Item schedule = new Item();
		schedule.setId(7081);
		java.util.Map<String, String> ieps = new java.util.HashMap<String, String>();
		ieps.put("groupby", "keywords");
		schedule.setItemExtraProps(ieps);
		return schedule;
	}
}
