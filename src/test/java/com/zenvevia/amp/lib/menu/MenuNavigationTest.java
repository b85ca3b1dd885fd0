/*
 * Checks that every menu screen opens from an item of its type, lists that item's children and
 * opens the child that was tapped. Each test writes Item and ItemSubItem rows through CoreContent.
 * intentFor asserts which activity the navigation manager routes to, and Robolectric builds that
 * activity. Rows load asynchronously, so listOf, assertRows and waitForStarted poll with
 * CoreContent.waitFor before they assert. Openings are checked through the next started intent's
 * Id extra. Before each test, Factory's static database fields are cleared. One test serves an
 * icon from a local HttpServer, and PbnMenuActivity forces the is_pbn flag through its resources.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Each menu type opens from an item of that type the way the app navigates, lists the item's
 * children by name and opens the tapped child.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuNavigationTest {

	/**
	 * Factory keeps its databases in static fields, which outlive a test; each test opens them
	 * again in its own application directory, so the main and the user database sit side by side.
	 */
	@Before
	public void openDatabasesInThisTestsDirectory() throws Exception {
		// These names must match Factory's declared fields, or getDeclaredField throws and every
		// test fails; favoritesSurviveARestart calls this again mid-test to mimic a restart.
		for (String name : new String[] { "database", "userDatabase" }) {
			Field field = Factory.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Writes the item row and its ItemSubItem link under parentId; rank orders the item among its
	 * siblings, and its Content is its name wrapped in a paragraph.
	 */
	private static void item(int id, String name, String type, int parentId, int rank, String imageUrl) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", type);
		item.put("Content", "<p>" + name + "</p>");
		item.put("ImageUrl", imageUrl);
		CoreContent.insert("Item", item);
		ContentValues sub = new ContentValues();
		sub.put("ParentId", parentId);
		sub.put("ChildId", id);
		sub.put("Rank", rank);
		CoreContent.insert("ItemSubItem", sub);
	}

	/** A menu item under the root with two page children (names given in rank order). */
	private static void menuWithTwoPages(int id, String name, String type, String first, String second) {
		// The menu's own rank is its id, and its children take the next two ids with ranks 1 and
		// 2, so for example 8100 gives Alpha 8101 and Beta 8102.
		item(id, name, type, 1, id, "");
		item(id + 1, first, "page", id, 1, "http://localhost:9/" + (id + 1) + ".png");
		item(id + 2, second, "page", id, 2, "http://localhost:9/" + (id + 2) + ".png");
	}

	/** A menu under the root with letter sections; a null header leaves the header row out. */
	private static <T extends FragmentActivity> T letteredMenu(Class<T> type, int id, String header, String... names) {
		// favoritesenabled is "true" only when FavoritableMenuActivity is requested, so that
		// intentFor routes there. For id 8700 with three names, the header is 8701 and the names
		// are 8702 to 8704, which is why the next lettered menu starts at 8710.
		item(id, "Lettered", "menu", 1, id, "");
		CoreContent.iep(id, "hasalphabeticalsections", "true");
		CoreContent.iep(id, "favoritesenabled", String.valueOf(type == FavoritableMenuActivity.class));
		if (header != null) item(id + 1, header, "header", id, 1, "");
		for (int i = 0; i < names.length; i++) item(id + 2 + i, names[i], "page", id, 2 + i, "");
		return Robolectric.buildActivity(type, intentFor(id, type)).setup().get();
	}

	/**
	 * Every test goes through the app's routing, so a wrong mapping from item type or property to
	 * screen fails here.
	 */
	private static Intent intentFor(int id, Class<?> expected) {
		Item item = ItemManager.getItemForId(id);
		Intent intent = Factory.getNavigationManager().getIntentForItem(item);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The menu fragment is looked up in the activity's content container.
	 */
	private static Fragment hosted(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * A fresh row view is built for each call, so the value reflects the adapter's current data
	 * rather than a recycled view.
	 */
	private static String rowName(AdapterView<?> list, int position) {
		Adapter adapter = list.getAdapter();
		View row = adapter.getView(position, null, list);
		TextView name = (TextView) row.findViewById(R.id.name);
		return name == null ? null : name.getText().toString(); // a header row has no name view
	}

	/**
	 * This waits for at least one row, so it cannot confirm an empty list; empty cases read
	 * getCount directly. It then checks the exact count and each name in order, with null standing
	 * for a header row.
	 */
	private static void assertRows(final AdapterView<?> list, String... names) throws InterruptedException {
		assertTrue("rows loaded", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		}));
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], rowName(list, i));
		}
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so the single result is kept in a
	 * one-slot array the anonymous condition can write to.
	 */
	private static Intent waitForStarted(final Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		assertTrue("next screen started", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		return started[0];
	}

	/**
	 * The click passes the adapter's item id for that position, the same arguments a real tap
	 * would give the listener.
	 */
	private static void tap(AdapterView<?> list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/**
	 * The hosted fragment must be an AbstractMenuFragment, and its list is returned only after it
	 * reports that loading has finished.
	 */
	private static ListView listOf(FragmentActivity activity) throws InterruptedException {
		final AbstractMenuFragment fragment = (AbstractMenuFragment) hosted(activity);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return fragment.isFinishedLoading();
			}
		}));
		return fragment.getListView();
	}

	@Test
	public void plainMenuListsChildrenAndOpensTheTappedOne() throws Exception {
		menuWithTwoPages(8100, "Plain", "menu", "Alpha", "Beta");
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intentFor(8100, MenuActivity.class))
				.setup().get();
		assertEquals(8100, activity.getRootId());
		ListView list = listOf(activity);
		assertRows(list, "Alpha", "Beta");
		// a row without any configured colour is readable
		int color = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getCurrentTextColor();
		// The unsigned shift leaves only the alpha byte, so opaque black 0xFF000000 gives 255,
		// while 0 would mean the text is invisible.
		assertFalse("text is not transparent", (color >>> 24) == 0);

		// Position 1 is the rank-2 child, Beta, with id 8102.
		tap(list, 1);
		Intent next = waitForStarted(activity);
		assertEquals(8102, next.getIntExtra("Id", 0));
		assertEquals("Beta", next.getStringExtra("Name"));
	}

	@Test
	public void rowsTakeTheMenuTextColourTheirIconAndTheDisclosureArrow() throws Exception {
		// The image is read relative to the working directory and served for every path by a
		// server on a free port, since port 0 means any.
		final byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/homepage_image1.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			}
		});
		server.start();
		menuWithTwoPages(8700, "Styled", "menu", "First", "Second");
		// Only item 8701 gets an icon, so only row 0's image is awaited below.
		ContentValues icon = new ContentValues();
		icon.put("ImageFileName", "first.png");
		icon.put("ImageUrl", "http://localhost:" + server.getAddress().getPort() + "/first.png");
		DatabaseService db = Factory.getMainDatabase();
		db.lock();
		db.update("Item", icon, "_id=?", "8701");
		db.unlock();
		// "255,0,0" must come out as Color.RED on the row's name.
		CoreContent.iep(8700, "childrencelltextcolor", "255,0,0");
		ContentValues setting = new ContentValues();
		setting.put("Name", "ShowDisclosureIndicator");
		setting.put("Value", "true");
		CoreContent.insert("AppDomainSettings", setting);
		// The new AppDomainSettings row takes effect only after the settings are reloaded, which
		// must happen before the activity is built.
		com.zenvevia.amp.lib.LibraryApplication.populateAppDomainSettings();
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intentFor(8700, MenuActivity.class))
				.setup().get();
		ListView list = listOf(activity);
		assertRows(list, "First", "Second");
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(android.graphics.Color.RED, ((TextView) row.findViewById(R.id.name)).getCurrentTextColor());
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.nextarrow)).getDrawable());
		final ListView rows = list;
		assertTrue("the icon is loaded from its url", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				android.graphics.drawable.Drawable image = ((android.widget.ImageView) rows.getAdapter()
						.getView(0, null, rows).findViewById(R.id.image)).getDrawable();
				// The placeholder drawable can be showing while the download is still pending, so
				// only a drawable from another source counts as loaded.
				return image != null && shadowOf(image).getCreatedFromResId() != R.drawable.placeholder;
			}
		}));
		server.stop(0);
	}

	/** The menu screen of an app built with is_pbn set. */
	public static class PbnMenuActivity extends MenuActivity {
		/**
		 * Built once, on first use, then returned on every later call.
		 */
		private Resources pbn;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			if (pbn == null) {
				pbn = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// is_pbn always reads true here; every other boolean comes from the real
						// resources.
						return id == R.bool.is_pbn || base.getBoolean(id);
					}
				};
			}
			return pbn;
		}
	}

	@Test
	public void menuOfAMapRemindsToCacheItUntilToldNotTo() throws Exception {
		menuWithTwoPages(8800, "Trails", "menu", "East", "West");
		CoreContent.itemLocation(8800, 5);
		Intent intent = intentFor(8800, MenuActivity.class);
		// The intent is resolved for MenuActivity and then retargeted, so its extras are kept
		// while the is_pbn subclass runs.
		intent.setClass(RuntimeEnvironment.getApplication(), PbnMenuActivity.class);
		PbnMenuActivity activity = Robolectric.buildActivity(PbnMenuActivity.class, intent).setup().get();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView choices = (ListView) dialog.findViewById(R.id.list);

		// Choice 0 opens the cached-maps instructions by bookmark; choice 1 closes the dialog and
		// stores showCacheReminder as false. The default of true makes the last assertion fail if
		// the key was never written.
		choices.performItemClick(null, 0, 0);
		assertEquals("cached_maps_instructions", waitForStarted(activity).getStringExtra("bookmark"));
		choices.performItemClick(null, 1, 1);
		assertFalse(dialog.isShowing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(MenuFragment.PREFS_NAME, 0)
				.getBoolean("showCacheReminder", true));
	}

	@Test
	public void staticHeaderPropertyTakesTheFirstRowOutOfTheList() throws Exception {
		// With StaticHeader set, the rank-1 header is taken out of the list, leaving One and Two
		// as its rows.
		item(8150, "Headed", "menu", 1, 1, "");
		CoreContent.iep(8150, "StaticHeader", "true");
		item(8151, "Intro", "header", 8150, 1, "");
		item(8152, "One", "page", 8150, 2, "");
		item(8153, "Two", "page", 8150, 3, "");
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intentFor(8150, MenuActivity.class))
				.setup().get();
		assertRows(listOf(activity), "One", "Two");
	}

	@Test
	public void staticHeaderOnAnEmptyMenuLeavesAnEmptyList() throws Exception {
		// An empty menu gives StaticHeader no first row to take, and the list must still load and
		// stay empty.
		item(8160, "Empty headed", "menu", 1, 1, "");
		CoreContent.iep(8160, "StaticHeader", "true");
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intentFor(8160, MenuActivity.class))
				.setup().get();
		assertEquals(0, listOf(activity).getAdapter().getCount());
	}

	@Test
	public void imageStaticHeaderWithoutAHeightTakesTheDefault() throws Exception {
		// The image header has no height property, and the menu must still load with its one page
		// row.
		item(8170, "Headed", "menu", 1, 1, "");
		CoreContent.iep(8170, "StaticHeader", "true");
		item(8171, "Banner", "header", 8170, 1, "");
		CoreContent.iep(8171, "headertype", "image");
		item(8172, "One", "page", 8170, 2, "");
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intentFor(8170, MenuActivity.class))
				.setup().get();
		assertRows(listOf(activity), "One");
	}

	@Test
	public void keywordGroupWithoutKeywordsListsNothing() throws Exception {
		// No filterkeywords property is set, so nothing matches.
		item(8520, "Untagged", "KeywordGroup", 1, 1, "");
		KeywordGroupActivity activity = Robolectric.buildActivity(KeywordGroupActivity.class,
				intentFor(8520, KeywordGroupActivity.class)).setup().get();
		assertEquals(0, listOf(activity).getAdapter().getCount());
	}

	@Test
	public void keywordGroupListsTheItemsCarryingItsKeywords() throws Exception {
		item(8500, "Tagged", "KeywordGroup", 1, 1, "");
		CoreContent.iep(8500, "filterkeywords", "red,blue");
		// The pages hang under 8590, not under the group, so they can reach the list only through
		// their keywords.
		item(8501, "Red thing", "page", 8590, 1, "");
		item(8502, "Blue thing", "page", 8590, 2, "");
		item(8503, "Green thing", "page", 8590, 3, "");
		String[] words = { "red", "blue", "green" };
		// Keyword 8510 + i is linked to item 8501 + i, so red goes to 8501, blue to 8502 and green
		// to 8503.
		for (int i = 0; i < 3; i++) {
			ContentValues keyword = new ContentValues();
			keyword.put("_id", 8510 + i);
			keyword.put("Keyword", words[i]);
			CoreContent.insert("Keywords", keyword);
			ContentValues link = new ContentValues();
			link.put("ItemID", 8501 + i);
			link.put("KeywordID", 8510 + i);
			CoreContent.insert("ItemKeywords", link);
		}
		KeywordGroupActivity activity = Robolectric.buildActivity(KeywordGroupActivity.class,
				intentFor(8500, KeywordGroupActivity.class)).setup().get();
		ListView list = listOf(activity);
		// Only red and blue match, and they are listed by name, not rank, so the Blue thing (rank
		// 2) comes before the Red thing (rank 1); tapping position 1 opens 8501.
		assertRows(list, "Blue thing", "Red thing");

		tap(list, 1);
		assertEquals(8501, waitForStarted(activity).getIntExtra("Id", 0));
	}

	@Test
	public void gridMenuShowsCellsAndOpensTheTappedOne() throws Exception {
		menuWithTwoPages(8300, "Grid", "menu", "North", "South");
		CoreContent.iep(8300, "menutype", "grid");
		// The footer child must not become a grid cell; the grid still holds only North and South.
		item(8303, "Credits", "footer", 8300, 3, "");
		GridMenuActivity activity = Robolectric.buildActivity(GridMenuActivity.class,
				intentFor(8300, GridMenuActivity.class)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.grid_view);
		assertRows(grid, "North", "South");
		assertEquals("the footer shows under the grid", View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());

		tap(grid, 0);
		assertEquals(8301, waitForStarted(activity).getIntExtra("Id", 0));
	}

	@Test
	public void imageMenuListsChildrenAboveThePictures() throws Exception {
		menuWithTwoPages(8400, "Pictures", "menu", "Lake", "Mountain");
		CoreContent.iep(8400, "menutype", "image");
		ImageMenuActivity activity = Robolectric.buildActivity(ImageMenuActivity.class,
				intentFor(8400, ImageMenuActivity.class)).setup().get();
		ListView list = listOf(activity);
		assertRows(list, "Lake", "Mountain");
		// the front picture fades out to the next one after about 4 s
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals("Picture 2", activity.findViewById(R.id.homepage_top).getContentDescription());

		tap(list, 1);
		assertEquals(8402, waitForStarted(activity).getIntExtra("Id", 0));
	}

	@Test
	public void rotatingImageMenuShowsIconButtonsThatOpenTheirItem() throws Exception {
		menuWithTwoPages(8600, "Rotating", "menu", "Left", "Right");
		CoreContent.iep(8600, "menutype", "rotatingimage");
		CoreContent.iep(8600, "rotatingimagepaths", "http://localhost:9/a.png,http://localhost:9/b.png");
		CoreContent.iep(8600, "icondisplaytype", "icontext");
		final RotatingImageMenuActivity activity = Robolectric.buildActivity(RotatingImageMenuActivity.class,
				intentFor(8600, RotatingImageMenuActivity.class)).setup().get();
		// The button tags are set once the buttons are bound to their items, so the labels are
		// read only after that.
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return activity.findViewById(R.id.button1).getTag() != null;
			}
		}));
		assertEquals("Left", ((TextView) activity.findViewById(R.id.btn_label0)).getText().toString());
		assertEquals("Right", ((TextView) activity.findViewById(R.id.btn_label1)).getText().toString());
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager);
		// There is one page per path in rotatingimagepaths; after 11 seconds with the default of
		// 10, the pager has moved to item 1.
		assertEquals(2, pager.getAdapter().getCount());
		// the pictures turn by themselves every imagerotationseconds (10 by default)
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals(1, pager.getCurrentItem());

		((ImageButton) activity.findViewById(R.id.button1)).performClick();
		assertEquals(8602, waitForStarted(activity).getIntExtra("Id", 0));
	}

	@Test
	public void rotatingImageMenuWithoutPicturesStillShowsItsButtons() throws Exception {
		menuWithTwoPages(8610, "Still", "menu", "Left", "Right");
		CoreContent.iep(8610, "menutype", "rotatingimage");
		final RotatingImageMenuActivity activity = Robolectric.buildActivity(RotatingImageMenuActivity.class,
				intentFor(8610, RotatingImageMenuActivity.class)).setup().get();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return activity.findViewById(R.id.button1).getTag() != null;
			}
		}));
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.view_pager);
		// No paths give an empty pager; idling past the rotation interval must then pass without
		// error.
		assertEquals(0, pager.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
	}

	@Test
	public void plainMenuLetterBarFindsRangesStartingAtTheFirstRow() throws Exception {
		// a header whose rows all fall before G: A-F lists them all, a later range only the header
		MenuActivity cafes = letteredMenu(MenuActivity.class, 8700, "Cafe intro", "Aroma", "Bean Bar", "Crumbs");
		ListView list = listOf(cafes);
		cafes.findViewById(R.id.af_button).performClick();
		// The header row has no name view and so appears as null.
		assertRows(list, null, "Aroma", "Bean Bar", "Crumbs");
		cafes.findViewById(R.id.gl_button).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// no header and a first row past F: A-F is empty and each row sits in its own range
		MenuActivity galleries = letteredMenu(MenuActivity.class, 8710, null, "Grand Gallery", "Maritime Hall", "Zeal Studio");
		list = listOf(galleries);
		// Maritime Hall sits in M-R, so G-L and S-Z each hold a single row.
		galleries.findViewById(R.id.af_button).performClick();
		assertEquals(0, list.getAdapter().getCount());
		galleries.findViewById(R.id.gl_button).performClick();
		assertRows(list, "Grand Gallery");
		galleries.findViewById(R.id.sz_button).performClick();
		assertRows(list, "Zeal Studio");
		// a header alone under A-F opens nothing when tapped
		MenuActivity harbour = letteredMenu(MenuActivity.class, 8720, "Harbour intro", "Pier One");
		list = listOf(harbour);
		harbour.findViewById(R.id.af_button).performClick();
		// Position 0 is the header row, and tapping it must start nothing.
		tap(list, 0);
		assertNull(shadowOf(harbour).getNextStartedActivity());
	}

	@Test
	public void favoritableMenuKeepsItsHeaderOnceAndFiltersByLetter() throws Exception {
		item(8250, "Fruit", "menu", 1, 1, "");
		CoreContent.iep(8250, "favoritesenabled", "true");
		CoreContent.iep(8250, "hasalphabeticalsections", "true");
		item(8251, "About fruit", "header", 8250, 1, "");
		// In rank order the rows are Grape, Apple and Science, but Apple is expected first after
		// the header, so the rows are listed by name.
		item(8252, "Grape", "page", 8250, 2, "");
		item(8253, "Apple", "page", 8250, 3, "");
		item(8254, "Science", "page", 8250, 4, "");
		FavoritableMenuActivity activity = Robolectric.buildActivity(FavoritableMenuActivity.class,
				intentFor(8250, FavoritableMenuActivity.class)).setup().get();
		ListView list = listOf(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alpha_bar).getVisibility());
		// The full list is the header plus three names, four rows in all.
		assertEquals(4, list.getAdapter().getCount());
		// the header row renders without a favourite toggle
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.favorite) == null);
		assertEquals("Apple", rowName(list, 1));
		// M-R is empty: only the header, whether tapped first or after S-Z
		activity.findViewById(R.id.mr_button).performClick();
		assertEquals(1, list.getAdapter().getCount());

		// A-F holds the header plus Apple, two rows in all.
		activity.findViewById(R.id.af_button).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Apple", rowName(list, 1));
		// with M-R empty, S-Z still starts at its first name
		activity.findViewById(R.id.sz_button).performClick();
		assertEquals("Science", rowName(list, 1));
		activity.findViewById(R.id.mr_button).performClick();
		assertEquals(1, list.getAdapter().getCount());
		// with every row before G, A-F lists them all under the header
		FavoritableMenuActivity shops = letteredMenu(FavoritableMenuActivity.class, 8730, "Shop intro", "Bakery", "Deli");
		list = listOf(shops);
		shops.findViewById(R.id.af_button).performClick();
		assertRows(list, null, "Bakery", "Deli");
	}

	@Test
	public void favoritableMenuWithoutLettersHidesTheLetterBar() throws Exception {
		// No hasalphabeticalsections property is set, so the letter bar must stay hidden across a
		// pause and resume and after the right and left buttons are used.
		menuWithTwoPages(8270, "Plain faves", "menu", "Kiwi", "Lime");
		CoreContent.iep(8270, "favoritesenabled", "true");
		ActivityController<FavoritableMenuActivity> controller = Robolectric.buildActivity(
				FavoritableMenuActivity.class, intentFor(8270, FavoritableMenuActivity.class)).setup();
		assertRows(listOf(controller.get()), "Kiwi", "Lime");
		controller.pause().resume();
		controller.get().findViewById(R.id.rightButton).performClick();
		controller.get().findViewById(R.id.leftButton).performClick();
		assertEquals(View.GONE, controller.get().findViewById(R.id.alpha_bar).getVisibility());
	}

	@Test
	public void favoritesSurviveARestart() throws Exception {
		menuWithTwoPages(8200, "Faves", "menu", "Apple", "Banana");
		CoreContent.iep(8200, "favoritesenabled", "true");
		Intent intent = intentFor(8200, FavoritableMenuActivity.class);
		ActivityController<FavoritableMenuActivity> first = Robolectric.buildActivity(FavoritableMenuActivity.class,
				intent).setup();
		ListView list = listOf(first.get());
		assertRows(list, "Apple", "Banana");
		// the row toggles are laid out only once the list is measured
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Child 1 is Banana's row, so Banana becomes the favourite.
		ToggleButton toggle = (ToggleButton) list.getChildAt(1).findViewById(R.id.favorite);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(toggle.isChecked());
		// The first screen is destroyed and the database fields are cleared, so what follows reads
		// only stored state.
		first.pause().stop().destroy();
		openDatabasesInThisTestsDirectory();

		// a new screen reads the favourites back from the user database
		List<Item> items = ItemManager.getMenuItemsWithFavoriteStatus(8200);
		// The list comes back in rank order: Apple is not a favourite and Banana is.
		assertFalse(items.get(0).isFavorite());
		assertTrue(items.get(1).isFavorite());
		FavoritableMenuActivity second = Robolectric.buildActivity(FavoritableMenuActivity.class,
				intentFor(8200, FavoritableMenuActivity.class)).setup().get();
		ListView again = listOf(second);
		assertRows(again, "Apple", "Banana");
		// rightButton limits the list to favourites, leaving only Banana, so tapping position 0
		// opens 8202.
		second.findViewById(R.id.rightButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertRows(again, "Banana");

		tap(again, 0);
		assertEquals(8202, waitForStarted(second).getIntExtra("Id", 0));
	}
}
