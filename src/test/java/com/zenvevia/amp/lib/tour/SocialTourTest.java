/*
 * Checks the tour screens against items seeded in the Before method: a tour menu and the Old Town
 * tour with two located page stops. Single tests add a map, a location, a social tour or an event.
 * Activities are opened from the intents the navigation manager builds for an item. loaded waits
 * until the list fragment holds more than two rows, that is, the header and button rows plus at
 * least one stop. The custom tour is kept in TourManager's table, so tests that add to it empty it
 * in finally. RoboGuice is reset after each test.
 */
package com.zenvevia.amp.lib.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.SocialContent;
import com.zenvevia.amp.lib.item.Item;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/** A tour and its map, the tour menu with "My Tour", the custom tour kept in its table and its locations added, and a social tour. */
@RunWith(RobolectricTestRunner.class)
public class SocialTourTest {
	/**
	 * Item ids used both as rows and as parents: the tour menu, the Old Town tour and its two
	 * stops, and the social tour and its stop.
	 */
	private static final int MENU = 9510, TOUR = 9500, CHURCH = 9501, BRIDGE = 9502, SOCIAL = 9520, MARKET = 9521;

	@Before
	public void content() {
		CoreContent.item(MENU, "Tours", "menu", "<p>" + "Tours" + "</p>", 0, 1);
		// The menutype property makes the navigation manager open the menu as TourMenuActivity.
		CoreContent.iep(MENU, "menutype", "tour");
		CoreContent.item(TOUR, "Old Town", "tour", "<p>" + "Old Town" + "</p>", MENU, 1);
		CoreContent.item(CHURCH, "Church", "page", "<p>" + "Church" + "</p>", TOUR, 1);
		CoreContent.item(BRIDGE, "Bridge", "page", "<p>" + "Bridge" + "</p>", TOUR, 2);
		CoreContent.location(CHURCH, "Church", 40.01, -75.01);
		CoreContent.location(BRIDGE, "Bridge", 40.02, -75.02);
	}

	@After
	public void reset() {
		RoboGuice.util.reset();
	}

	private static ListFragment loaded(final FragmentActivity activity) throws Exception {
		final ListFragment[] list = new ListFragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				list[0] = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				// A count above two means a stop row follows the header and button rows; the
				// social tour tests use their own waits, since their lists have no such rows.
				return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() > 2;
			}
		}));
		return list[0];
	}

	@Test
	public void tourShowsItsStopsAfterHeaderAndButtons() throws Exception {
		CoreContent.item(9540, "Old Town Map", "map", "<p>" + "Old Town Map" + "</p>", 0, 9);
		// The Map button passes these two tour properties on as the Id and mappinpath extras.
		CoreContent.iep(TOUR, "tourmapid", "9540");
		CoreContent.iep(TOUR, "mappinpath", "pins/oldtown");
		Intent intent = Factory.getNavigationManager().getIntentForItem(TOUR);
		assertEquals(TourActivity.class.getName(), intent.getComponent().getClassName());
		ListFragment tour = loaded(Robolectric.buildActivity(TourActivity.class, intent).setup().get());
		// Header, button row, then Church and Bridge in their order values 1 and 2.
		assertEquals(4, tour.getListAdapter().getCount());
		assertEquals("Church", ((Item) tour.getListAdapter().getItem(2)).getName());
		assertEquals("Bridge", ((Item) tour.getListAdapter().getItem(3)).getName());

		// the Map button opens the tour map with the tour's pins
		tour.getListAdapter().getView(1, null, tour.getListView()).findViewById(R.id.map_button).performClick();
		Intent map = shadowOf(tour.getActivity()).getNextStartedActivity();
		assertEquals(9540, map.getIntExtra("Id", 0));
		assertEquals(TOUR, map.getIntExtra("TourId", 0));
		assertEquals("pins/oldtown", map.getStringExtra("mappinpath"));
	}

	@Test
	public void addButtonPicksALocationForMyTour() throws Exception {
		CoreContent.item(9503, "Harbour", "location", "<p>" + "Harbour" + "</p>", 0, 5);
		CoreContent.location(9503, "Harbour", 40.04, -75.04);
		// The custom tour starts with only Church in it, so the list has one stop row and loaded
		// can finish.
		TourManager.emptyCustomTour();
		TourManager.addItemToTour(CHURCH);
		try {
			// The menu item's intent with its class switched, carrying the same Id extra that My
			// Tour uses.
			Intent myTour = Factory.getNavigationManager().getIntentForItem(MENU)
					.setClass(RuntimeEnvironment.getApplication(), CustomTourActivity.class);
			ListFragment custom = loaded(Robolectric.buildActivity(CustomTourActivity.class, myTour).setup().get());
			custom.getListAdapter().getView(1, null, custom.getListView()).findViewById(R.id.add_button).performClick();
			Intent pick = shadowOf(custom.getActivity()).getNextStartedActivity();
			assertEquals(TourLocationsActivity.class.getName(), pick.getComponent().getClassName());

			final FragmentActivity picker = Robolectric.buildActivity(TourLocationsActivity.class, pick).setup().get();
			final TourLocationsFragment[] locations = new TourLocationsFragment[1];
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					locations[0] = (TourLocationsFragment) picker.getSupportFragmentManager().findFragmentById(android.R.id.content);
					// Waits until the location list reports that it has finished loading.
					return locations[0].isFinishedLoading();
				}
			}));
			int harbour = 0;
			// Scans the rows by position for Harbour; if it is missing, getItem runs past the list
			// and the test fails.
			while (!"Harbour".equals(locations[0].getItem(harbour).getName())) {
				harbour++;
			}
			// Picking a location adds it to the custom tour and closes the picker.
			locations[0].handleItemClick(harbour, harbour);
			assertTrue(TourManager.isInTour(9503));
			assertTrue(picker.isFinishing());
		} finally {
			TourManager.emptyCustomTour();
		}
	}

	@Test
	public void myTourKeepsTheCustomTour() throws Exception {
		Intent intent = Factory.getNavigationManager().getIntentForItem(MENU);
		assertEquals(TourMenuActivity.class.getName(), intent.getComponent().getClassName());
		FragmentActivity menuActivity = Robolectric.buildActivity(TourMenuActivity.class, intent).setup().get();
		TourMenuFragment menu = (TourMenuFragment) loaded(menuActivity);
		// Position 1 of the tour menu is My Tour, which opens CustomTourActivity with the menu's
		// id.
		menu.handleItemClick(1, 1);
		Intent myTour = shadowOf(menuActivity).getNextStartedActivity();
		assertEquals(CustomTourActivity.class.getName(), myTour.getComponent().getClassName());
		assertEquals(MENU, myTour.getIntExtra("Id", 0));

		// Bridge is added before Church, so the custom tour keeps insertion order rather than the
		// stops' order in Old Town.
		TourManager.addItemToTour(BRIDGE);
		TourManager.addItemToTour(CHURCH);
		ActivityController<CustomTourActivity> controller = Robolectric.buildActivity(CustomTourActivity.class, myTour).setup();
		ListFragment custom = loaded(controller.get());
		assertEquals(4, custom.getListAdapter().getCount());
		assertEquals("Bridge", ((Item) custom.getListAdapter().getItem(2)).getName());
		// The kept order is read only after pause, once the screen has been left.
		controller.pause();
		List<Item> kept = TourManager.getCustomTourItems();
		assertEquals(2, kept.size());
		assertEquals(BRIDGE, kept.get(0).getId());
		assertEquals(CHURCH, kept.get(1).getId());
	}

	@Test
	public void socialTourShowsStopsWithTheirNextEvent() throws Exception {
		CoreContent.item(SOCIAL, "Market Walk", "tour", "<p>" + "Market Walk" + "</p>", 0, 2);
		CoreContent.iep(SOCIAL, "tourtype", "social");
		CoreContent.item(MARKET, "Market Hall", "page", "<p>" + "Market Hall" + "</p>", SOCIAL, 1);
		CoreContent.iep(MARKET, "tourstopdescription", "The old market");
		CoreContent.location(MARKET, "Market Hall", 40.03, -75.03);
		CoreContent.item(9530, "Tasting", "event", "<p>" + "Tasting" + "</p>", 0, 1);
		// Places the Tasting event at the Market Hall stop.
		SocialContent.event(9531, 9530, MARKET, 0, 23, 23);
		Intent intent = Factory.getNavigationManager().getIntentForItem(SOCIAL);
		assertEquals(SocialTourIntroActivity.class.getName(), intent.getComponent().getClassName());
		final FragmentActivity activity = Robolectric.buildActivity(SocialTourIntroActivity.class, intent).setup().get();
		final ListFragment[] list = new ListFragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				list[0] = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				// The social tour here has no header rows, so exactly one row, the single stop,
				// ends the wait.
				return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() == 1;
			}
		}));
		View row = list[0].getListAdapter().getView(0, null, list[0].getListView());
		assertEquals("The old market", ((TextView) row.findViewById(R.id.brief_description)).getText().toString());
		// the stop's next event today, which starts at 11 PM
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
			assertEquals("Tasting 11:00 PM - 11:00 PM", ((TextView) row.findViewById(R.id.event_name)).getText().toString());
		}

		// A click on row 0 opens the stop screen, which must show SocialTourStopFragment.
		list[0].getListView().performItemClick(null, 0, 0);
		Intent stop = shadowOf(activity).getNextStartedActivity();
		assertEquals(SocialTourStopActivity.class.getName(), stop.getComponent().getClassName());
		FragmentActivity stopScreen = Robolectric.buildActivity(SocialTourStopActivity.class, stop).setup().get();
		assertEquals(SocialTourStopFragment.class, stopScreen.getSupportFragmentManager()
				.findFragmentById(android.R.id.content).getClass());
	}

	@Test
	public void tourHeaderTextTakesTheDomainColourAsSixHexDigits() throws Exception {
		// The colour is given as decimal RGB, and the header HTML must carry it as six hex digits:
		// 0,0,255 gives #0000ff.
		CoreContent.setting("tourcontenttextcolor", "0,0,255");
		try {
			ListFragment tour = loaded(Robolectric.buildActivity(TourActivity.class,
					Factory.getNavigationManager().getIntentForItem(TOUR)).setup().get());
			View header = tour.getListAdapter().getView(0, null, tour.getListView());
			android.webkit.WebView web = (android.webkit.WebView) header.findViewById(R.id.webview);
			String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("color:#0000ff"));
		} finally {
			// Removes the setting and reloads the domain settings, so later tests see the default
			// colour.
			CoreContent.delete("AppDomainSettings", "Name=?", "tourcontenttextcolor");
			com.zenvevia.amp.lib.LibraryApplication.populateAppDomainSettings();
		}
	}
	@Test
	public void socialTourHeaderRowsAreNotRecycledAsStops() throws Exception {
		CoreContent.item(9523, "Harbour Walk", "tour", "<p>Harbour Walk</p>", 0, 3);
		CoreContent.iep(9523, "tourtype", "social");
		// A header item with order 0 comes before the Pier stop, so the list has two rows.
		CoreContent.item(9524, "Intro", "header", "<p>Intro</p>", 9523, 0);
		CoreContent.iep(9524, "tourstopdescription", "Intro");
		CoreContent.item(9525, "Pier", "page", "<p>Pier</p>", 9523, 1);
		CoreContent.iep(9525, "tourstopdescription", "The pier");
		Intent intent = Factory.getNavigationManager().getIntentForItem(9523);
		final FragmentActivity activity = Robolectric.buildActivity(SocialTourIntroActivity.class, intent).setup().get();
		final ListFragment[] list = new ListFragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				list[0] = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return list[0] != null && list[0].getListAdapter() != null && list[0].getListAdapter().getCount() == 2;
			}
		}));
		android.widget.ListAdapter adapter = list[0].getListAdapter();
		// Different view types keep a header row's view from being handed back for reuse as a stop
		// row.
		assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));
	}
}
