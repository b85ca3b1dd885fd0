/*
 * Robolectric tests of the Google map screens: pins, info windows, the near-me search, saving and
 * finding a parked spot, slider categories, travel directions, tours and friend polling. Each test
 * writes its items, properties and locations into the main database, sets a location through
 * GoogleMapContent, and opens the screen through open. open resolves the item to GoogleMapActivity
 * and waits until the map has a type. marker, waitForMarkers and the main looper waits from
 * CoreContent then let the tests check what the map shows. Tests that need directions or friend
 * data start the local content server themselves, and RoboGuice is reset after each test.
 */
package com.zenvevia.amp.lib.map.gps_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.zenvevia.amp.lib.ff.Friend;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.HorizontalListView;
import com.zenvevia.amp.lib.map.gps_map.friend.FriendMarkers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvevia.amp.standin.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

/** The Google map screens opened from their items: pins, info windows, near me, my spot. */
// the JDK's TLS, which the stand-in server and the HTTP client use, cannot start with Conscrypt installed
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class GoogleMapScreenTest {
	// the content stays in the database between tests, so each test has its own ids
	private static final int PINS = 52200, NEAR_ME = 52230, SPOT = 52240, SLIDER = 52250, TRAVEL = 52260;
	/**
	 * Ids are spaced ten apart, and each test's child items use at most its base plus six, so no
	 * two tests touch the same rows.
	 */
	private static final int LANDMARK = 52270, TOUR = 52280, FRIENDS = 52290;

	/**
	 * Resets RoboGuice so injected singletons from this test do not carry into the next one.
	 */
	@After
	public void tearDown() {
		RoboGuice.util.reset();
	}

	/**
	 * The item must resolve to GoogleMapActivity, and setup() takes the activity through create,
	 * start and resume. The map type stays MAP_TYPE_NONE until the fragment configures it, so a
	 * type other than that counts as loaded; the wait gives up after 15 s.
	 */
	static GoogleMapActivity open(int itemId) throws InterruptedException {
		Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
		assertEquals(GoogleMapActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<GoogleMapActivity> controller = Robolectric.buildActivity(GoogleMapActivity.class, intent);
		final GoogleMapActivity activity = controller.setup().get();
		assertTrue("map loaded", CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return map(activity).getMapType() != GoogleMap.MAP_TYPE_NONE;
			}
		}));
		return activity;
	}

	/**
	 * The map fragment is hosted directly in the activity's content view.
	 */
	static AbstractGoogleMapFragment fragment(GoogleMapActivity activity) {
		return (AbstractGoogleMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * The log time is a string of epoch milliseconds, age earlier than now; every friend stands at
	 * the same point.
	 */
	private static Friend friend(String name, long age) {
		Friend friend = new Friend(name);
		friend.setLogTime(Long.toString(System.currentTimeMillis() - age));
		friend.setLatitude(40.72);
		friend.setLongitude(-74.0);
		return friend;
	}

	/**
	 * Every map lookup in these tests goes through the MapView with id R.id.map.
	 */
	static GoogleMap map(GoogleMapActivity activity) {
		return ((MapView) activity.findViewById(R.id.map)).getMap();
	}

	/**
	 * Waits for at least count markers, so extra markers such as My Spot or friends do not keep
	 * the wait from ending.
	 */
	static boolean waitForMarkers(final GoogleMap map, final int count) throws InterruptedException {
		return CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return map.getMarkers().size() >= count;
			}
		});
	}

	/**
	 * Returns the first marker with that title, or null; the tests give each place a distinct
	 * name.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/**
	 * A map item with no parent (-1) and the advancedgps map type; its two locations use ids map +
	 * 1 and map + 2 under it.
	 */
	private void mapWithTwoLocations(int map) {
		CoreContent.item(map, "Downtown", "Map", "<p>Downtown</p>", -1, 0);
		CoreContent.iep(map, "maptype", "advancedgps");
		GoogleMapContent.location(map + 1, "Museum", map, 40.7130, -74.0060, null);
		GoogleMapContent.location(map + 2, "Harbor", map, 40.7060, -74.0150, null);
	}

	@Test
	public void locationMapShowsPinsAndTheInfoWindowOpensTheItem() throws Exception {
		// The properties turn on the GPS info panel, cap pin size at 20 and accept every keyword,
		// so both locations pass the filter.
		mapWithTwoLocations(PINS);
		CoreContent.iep(PINS, "displaygpsinfo", "true");
		CoreContent.iep(PINS, "mappinmaxdimension", "20");
		CoreContent.iep(PINS, "FilterKeywords", "*");
		// Location services are on before the screen opens, which keeps the location-unavailable
		// alert from showing.
		GoogleMapContent.gpsOn();
		GoogleMapActivity activity = open(PINS);
		final GoogleMap map = map(activity);
		assertTrue(waitForMarkers(map, 2));
		// the first fix arrives after the map opened: the map moves there
		GoogleMapContent.settle();
		// A reading after the map opened moves the camera there; the wait passes once the camera
		// target latitude is within 1e-6 of 40.71.
		GoogleMapContent.fix(40.7100, -74.0100);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return Math.abs(map.getCameraPosition().target.latitude - 40.71) < 1e-6;
			}
		}));
		Marker museum = marker(map, "Museum");
		assertNotNull(museum);
		assertNotNull(marker(map, "Harbor"));
		assertEquals(40.7130, museum.getPosition().latitude, 1e-4);
		// the map's own pin size (dp; the test screen has density 1)
		assertEquals(20, museum.getIcon().getBitmap().getHeight());

		// the GPS information panel shows the fix
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_info_view).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.coords)).getText().toString().startsWith("Lat/Lon: 40.71"));

		museum.showInfoWindow();
		MapView view = (MapView) activity.findViewById(R.id.map);
		GoogleMapContent.settle();
		// The click on the info window shown for Museum starts its item, whose id PINS + 1 = 52201
		// travels in the "Id" extra.
		view.getInfoWindowView().performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the info window opens the location's item", opened);
		assertEquals(PINS + 1, opened.getIntExtra("Id", 0));
		// the first fix arrived with location services on: no "location unavailable" alert
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Either no alert was ever made, or the latest one is no longer showing.
		assertTrue(alert == null || !alert.isShowing());

		// "Near Me" from the menu lists the locations around the fix
		fragment(activity).onOptionsItemSelected(new ActionMenuItem(activity, 0, 2, 0, 0, "Near Me"));
		// The menu item with id 2 titled "Near Me" is passed straight to the fragment. The started
		// intent carries the nearMe flag and the latitude of the latest reading, 40.71.
		Intent nearMe = shadowOf(activity).getNextStartedActivity();
		assertTrue(nearMe.getBooleanExtra("nearMe", false));
		assertEquals(40.71, nearMe.getDoubleExtra("nearMeLat", 0), 1e-6);

		// a friend seen an hour ago is shown (greyed), one seen five hours ago no longer
		FriendMarkers friends = RoboGuice.getInjector(activity).getInstance(FriendMarkers.class);
		friends.init(fragment(activity));
		// Ages in milliseconds: 3,600,000 is one hour and 5 × 3,600,000 = 18,000,000 is five
		// hours.
		Friend recent = friend("Ann", 3600000L), gone = friend("Bob", 5 * 3600000L);
		// so is one with an icon of its own
		Friend withIcon = friend("Cy", 3600000L);
		withIcon.setImageUrl("http://localhost:9/cy.png");
		friends.redrawFriends(Arrays.asList(recent, gone, withIcon));
		assertNotNull(marker(map, "Ann"));
		assertEquals(null, marker(map, "Bob"));
		assertNotNull(marker(map, "Cy"));
	}

	@Test
	public void nearMeMapShowsOnlyTheLocationsWithinTheRadius() throws Exception {
		// A near-me finder item that shows its results as a map; its locations are roots (parent
		// 0), not children of the finder.
		CoreContent.item(NEAR_ME, "Near Me", "NearestLocationFinder", "<p>Near Me</p>", -1, 0);
		CoreContent.iep(NEAR_ME, "locationdisplayviewtype", "map");
		// A local HTTP server whose pin image gives the Cafe's marker its width of 20.
		com.sun.net.httpserver.HttpServer pins = GoogleMapContent.pinServer(20);
		String pinHost = "http://127.0.0.1:" + pins.getAddress().getPort();
		GoogleMapContent.location(NEAR_ME + 1, "Cafe", 0, 12.0030, 20.0040, pinHost + "/pins/cafe.png");
		// Pier's image URL cannot be loaded, so its marker falls back to the near-me pin with
		// height 48.
		GoogleMapContent.location(NEAR_ME + 2, "Pier", 0, 11.9960, 19.9950, "http://localhost:9/pins/pier.png");
		// about 55 miles away, outside the radius of R.integer.near_me_radius
		GoogleMapContent.location(NEAR_ME + 3, "Far Farm", 0, 12.8000, 20.0000, "http://localhost:9/pins/farm.png");
		// an image url that names no file
		GoogleMapContent.location(NEAR_ME + 4, "Kiosk", 0, 12.0010, 20.0010, "http://localhost:9/pins/");
		// Set before the screen opens, so the search is centred on 12.0, 20.0.
		GoogleMapContent.fix(12.0000, 20.0000);

		GoogleMapActivity activity = open(NEAR_ME);
		final GoogleMap map = map(activity);
		assertTrue(waitForMarkers(map, 3));
		GoogleMapContent.settle();
		List<Marker> markers = map.getMarkers();
		// Exactly three pins: Far Farm is outside the radius, and Kiosk is kept despite its image
		// URL.
		assertEquals(3, markers.size());
		assertNotNull(marker(map, "Cafe"));
		assertNotNull(marker(map, "Pier"));
		assertNotNull(marker(map, "Kiosk"));
		assertEquals(10f, map.getCameraPosition().zoom, 0.01);
		// each pin has its location's own image; one that cannot be loaded has the near-me pin
		assertEquals(20, marker(map, "Cafe").getIcon().getBitmap().getWidth());
		assertEquals(48, marker(map, "Pier").getIcon().getBitmap().getHeight());
		pins.stop(0);
	}

	@Test
	public void mySpotIsSavedAndFound() throws Exception {
		mapWithTwoLocations(SPOT);
		// This property makes the mark-my-spot button visible.
		CoreContent.iep(SPOT, "canmarkmyspot", "true");
		GoogleMapContent.fix(40.7100, -74.0100);
		GoogleMapActivity activity = open(SPOT);
		GoogleMap map = map(activity);
		ImageButton button = (ImageButton) activity.findViewById(R.id.mark_my_spot_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		// the toolbar's satellite/street toggle
		((android.widget.RadioGroup) activity.findViewById(R.id.map_view_group)).check(R.id.sat_view_tool_button);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		button.performClick();
		SharedPreferences prefs = activity.getSharedPreferences("MapSettings", 0);
		// Saved as integer millionths of a degree: 40.71 × 1e6 = 40,710,000 and −74.01 × 1e6 =
		// −74,010,000.
		assertEquals(40710000, prefs.getInt("ParkingLatitude1e6", 0));
		assertEquals(-74010000, prefs.getInt("ParkingLongitude1e6", 0));
		assertNotNull(marker(map, "My Spot"));

		// walk away, then ask to find the spot
		GoogleMapContent.fix(40.7500, -73.9800);
		GoogleMapContent.settle();
		// With a spot saved, the same button opens a list dialog. Its fourth entry (index 3) must
		// move the camera back to the saved spot and keep the activity open.
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		shadowOf(dialog).clickOnItem(3);
		GoogleMapContent.settle();
		LatLng target = map.getCameraPosition().target;
		assertEquals(40.7100, target.latitude, 1e-5);
		assertEquals(-74.0100, target.longitude, 1e-5);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aSliderButtonWithNoLocatedChildAddsNoPin() {
		// Ids five and six above SLIDER keep clear of the other slider test's rows.
		int map = SLIDER + 5, button = SLIDER + 6;
		CoreContent.item(map, "Uptown", "Map", "<p>Uptown</p>", -1, 0);
		// The button item is a child of the map but has no location child of its own.
		CoreContent.item(button, "Empty", "menu", "<p>Empty</p>", map, 0);
		CoreContent.iep(button, "sliderbuttonon", "http://localhost:9/empty_on.png");
		CoreContent.iep(button, "sliderbuttonoff", "http://localhost:9/empty_off.png");
		android.graphics.drawable.BitmapDrawable pin = new android.graphics.drawable.BitmapDrawable(
				RuntimeEnvironment.getApplication().getResources(),
				android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
		// The result is keyed by button item id. A button with no located child has null as its
		// locations, not an empty list.
		java.util.Map<Integer, LocationInfoManager.SliderItem> items = LocationInfoManager.getSliderMenuForMap(
				map, null, pin, 8, 8, RuntimeEnvironment.getApplication());
		assertEquals(null, items.get(button).getLocations());
	}

	@Test
	public void sliderButtonsShowAndHideTheirCategorysPins() throws Exception {
		int food = SLIDER + 1, shops = SLIDER + 2;
		CoreContent.item(SLIDER, "Downtown", "Map", "<p>Downtown</p>", -1, 0);
		CoreContent.iep(SLIDER, "maptype", "advancedgps");
		// The slider menu gives each child category a button that toggles its pins.
		CoreContent.iep(SLIDER, "useslidermenu", "true");
		CoreContent.item(food, "Food", "menu", "<p>Food</p>", SLIDER, 0);
		CoreContent.iep(food, "sliderbuttonon", "http://localhost:9/food_on.png");
		CoreContent.iep(food, "sliderbuttonoff", "http://localhost:9/food_off.png");
		CoreContent.item(shops, "Shops", "menu", "<p>Shops</p>", SLIDER, 0);
		CoreContent.iep(shops, "sliderbuttonon", "http://localhost:9/shops_on.png");
		CoreContent.iep(shops, "sliderbuttonoff", "http://localhost:9/shops_off.png");
		// Diner is filed under Food and Books under Shops; each is a location child of its
		// category.
		GoogleMapContent.location(SLIDER + 3, "Diner", food, 40.7130, -74.0060, null);
		GoogleMapContent.location(SLIDER + 4, "Books", shops, 40.7060, -74.0150, null);
		// the diner is filed under the map itself too, so it is one of the map's locations
		CoreContent.child(SLIDER, SLIDER + 3, 0);
		GoogleMapContent.fix(40.7100, -74.0100);

		GoogleMapActivity activity = open(SLIDER);
		final GoogleMap map = map(activity);
		final HorizontalListView slider = (HorizontalListView) activity.findViewById(R.id.listview);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return slider.getAdapter() != null && marker(map, "Diner") != null && marker(map, "Books") != null;
			}
		}));
		Marker diner = marker(map, "Diner");
		Marker books = marker(map, "Books");
		// Category pins start hidden until their button is turned on.
		assertFalse(diner.isVisible());
		assertFalse(books.isVisible());

		ListAdapter adapter = slider.getAdapter();
		assertEquals(2, adapter.getCount());
		// The adapter's row order is not fixed, so the Food row is picked by its item id.
		int foodRow = adapter.getItemId(0) == food ? 0 : 1;
		View foodButton = adapter.getView(foodRow, null, slider).findViewById(R.id.image);
		// The first click shows only Food's pins, and the second hides them again.
		foodButton.performClick();
		assertTrue(diner.isVisible());
		assertFalse(books.isVisible());
		foodButton.performClick();
		assertFalse(diner.isVisible());
		// no other pin of the map stays shown beside the slider's own
		for (Marker m : map.getMarkers()) {
			assertFalse(m.getTitle(), m.isVisible());
		}
	}

	@Test
	public void travelDirectionsAreDrawnAndFollowTheMode() throws Exception {
		ContentServer server = CoreContent.startServer();
		try {
			mapWithTwoLocations(TRAVEL);
			// The destination is written as a "lat,lng" string, and the same string titles its
			// marker.
			CoreContent.iep(TRAVEL, "traveldestinationvalue", "40.7500,-73.9800");
			CoreContent.iep(TRAVEL, "travelmode", "walking");
			GoogleMapContent.fix(40.7100, -74.0100);
			GoogleMapActivity activity = open(TRAVEL);
			final GoogleMap map = map(activity);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.directions_buttons).getVisibility());
			final TextView duration = (TextView) activity.findViewById(R.id.walking_dir_text);
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					// Directions are fetched asynchronously; the wait ends when one line is drawn
					// and the duration label ends in "walk".
					return map.getPolylines().size() == 1 && duration.getText().toString().endsWith("walk");
				}
			}));
			List<com.google.android.gms.maps.model.LatLng> line = map.getPolylines().get(0).getPoints();
			// The line starts at the current position, latitude 40.71, and ends at the
			// destination, longitude −73.98.
			assertEquals(40.71, line.get(0).latitude, 1e-5);
			assertEquals(-73.98, line.get(line.size() - 1).longitude, 1e-5);
			ListView list = (ListView) activity.findViewById(R.id.directions_list);
			// origin, the one step, destination
			assertEquals(3, list.getAdapter().getCount());
			assertNotNull(marker(map, "40.7500,-73.9800"));

			// Switching to driving changes the duration label, and the walking line is replaced,
			// so one polyline remains.
			activity.findViewById(R.id.drive_dir_tool_button).performClick();
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					return duration.getText().toString().endsWith("drive");
				}
			}));
			assertEquals(1, map.getPolylines().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void landmarkDirectionsAndTourLegsAreDrawn() throws Exception {
		ContentServer server = CoreContent.startServer();
		try {
			// "Directions" from a place's page: the map shows the landmark and the walk to it
			mapWithTwoLocations(LANDMARK);
			GoogleMapContent.fix(40.7100, -74.0100);
			Intent intent = Factory.getNavigationManager().getIntentForItem(LANDMARK);
			// The landmark is Museum (LANDMARK + 1), with walking directions asked for.
			intent.putExtra("LandmarkId", LANDMARK + 1);
			intent.putExtra("WalkingDirections", true);
			GoogleMapActivity activity = Robolectric.buildActivity(GoogleMapActivity.class, intent).setup().get();
			final GoogleMap map = map(activity);
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					return map.getPolylines().size() == 1;
				}
			}));
			// The third point of the drawn line lies at Museum's latitude 40.7130.
			assertEquals(40.7130, map.getPolylines().get(0).getPoints().get(2).latitude, 1e-5);
			assertEquals(3, ((ListView) activity.findViewById(R.id.directions_list)).getAdapter().getCount());

			// a walking tour of three stops: Start, then Next shows the first leg
			CoreContent.item(TOUR, "Old Town", "Tour", "<p>Old Town</p>", -1, 0);
			// The tour's legs are walking directions.
			CoreContent.iep(TOUR, "tourdirectionstype", "walking");
			GoogleMapContent.location(TOUR + 1, "Bridge", TOUR, 40.7000, -74.0000, null);
			GoogleMapContent.location(TOUR + 2, "Tower", TOUR, 40.7050, -74.0050, null);
			GoogleMapContent.location(TOUR + 3, "Market", TOUR, 40.7100, -74.0080, null);
			Intent tour = new Intent(activity, GoogleMapActivity.class);
			tour.putExtra("TourId", TOUR);
			tour.putExtra("StartTour", true);
			final GoogleMapActivity tourMap = Robolectric.buildActivity(GoogleMapActivity.class, tour).setup().get();
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					return ((TextView) tourMap.findViewById(R.id.tour_info_text)).getText().toString().contains("Bridge");
				}
			}));
			// Next moves from the first stop to the first leg, Bridge to Tower, with its walking
			// time and a single line.
			tourMap.findViewById(R.id.next_tour_button).performClick();
			String leg = ((TextView) tourMap.findViewById(R.id.tour_info_text)).getText().toString();
			assertTrue(leg, leg.endsWith("Bridge to Tower") && leg.contains("walk"));
			assertEquals(1, map(tourMap).getPolylines().size());

			// the same stops as the user's own tour (it has no TourId): Start shows the first stop
			com.zenvevia.amp.lib.tour.TourManager.emptyCustomTour();
			for (int stop = TOUR + 1; stop <= TOUR + 3; stop++) {
				com.zenvevia.amp.lib.tour.TourManager.addItemToTour(stop);
			}
			Intent custom = new Intent(activity, GoogleMapActivity.class);
			custom.putExtra("CustomTour", true);
			custom.putExtra("StartTour", true);
			final GoogleMapActivity customMap = Robolectric.buildActivity(GoogleMapActivity.class, custom).setup().get();
			// The info text is checked for null, as it may not exist yet in the custom tour's
			// layout.
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					TextView info = (TextView) customMap.findViewById(R.id.tour_info_text);
					return info != null && info.getText().toString().contains("Bridge");
				}
			}));

			// the same stops as a social tour: pins only, a tap on one opens its stop page
			Intent social = new Intent(activity, GoogleMapActivity.class);
			social.putExtra("TourId", TOUR);
			social.putExtra("SocialTour", true);
			GoogleMapActivity socialMap = Robolectric.buildActivity(GoogleMapActivity.class, social).setup().get();
			assertTrue(waitForMarkers(map(socialMap), 3));
			GoogleMapContent.settle();
			// Tower is TOUR + 2; tapping its info window must open SocialTourStopActivity for that
			// id.
			marker(map(socialMap), "Tower").showInfoWindow();
			((MapView) socialMap.findViewById(R.id.map)).getInfoWindowView().performClick();
			Intent stop = shadowOf(socialMap).getNextStartedActivity();
			assertEquals(com.zenvevia.amp.lib.tour.SocialTourStopActivity.class.getName(), stop.getComponent().getClassName());
			assertEquals(TOUR + 2, stop.getIntExtra("Id", 0));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTourSetUpAgainWhileLoadingGetsOnlyItsOwnLegs() throws Exception {
		// TourService keeps the tour in static state, so it is cleared first and given three
		// stops.
		TourService.restartTour();
		TourService.setDirectionType(-1);
		TourService.addTourLocation(new com.zenvevia.amp.lib.map.AmpLocation("Bridge", 40.70f, -74.00f, 0));
		TourService.addTourLocation(new com.zenvevia.amp.lib.map.AmpLocation("Tower", 40.705f, -74.005f, 0));
		TourService.addTourLocation(new com.zenvevia.amp.lib.map.AmpLocation("Market", 40.71f, -74.008f, 0));
		// The second setupTour runs while the first one's tasks are still queued.
		TourService.setupTour(null);
		TourService.setupTour(null);
		// Waits for the queued background tasks, then runs their results on the main looper; three
		// stops must give two legs, not the legs of both setups.
		CoreContent.awaitQueuedTasks();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, TourService.getCurrentTour().size());
	}

	@Test
	public void friendsArePolledFromTheFriendFinderServiceOntoTheMap() throws Exception {
		ContentServer server = CoreContent.startServer();
		android.content.ContentValues friend = new android.content.ContentValues();
		// the information desk of the served content, a friend who never times out
		friend.put("Pin", 1000);
		friend.put("Name", "Info Desk");
		// direction downloads left by the tours above would hold the map's load task back past the
		// first poll, which finds the markers not set up yet; the next poll comes 8 s later
		CoreContent.awaitQueuedTasks();
		// The row has only Pin and Name, so the position checked below must come from the polled
		// friend-finder service.
		CoreContent.insert("Friends", friend);
		// the maps that show friends, listed with a space after the comma
		CoreContent.setting("friendfindermapids", "1, " + FRIENDS);
		try {
			// FRIENDS is now in the friend-finder map list, so opening this map starts polling.
			mapWithTwoLocations(FRIENDS);
			final GoogleMap map = map(open(FRIENDS));
			assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
				public boolean holds() {
					return marker(map, "Info Desk") != null;
				}
			}));
			assertEquals(40.7581, marker(map, "Info Desk").getPosition().latitude, 1e-4);
		} finally {
			// Removes the friend and the map list, and reloads the settings cache so later tests
			// no longer see this map as one that shows friends.
			CoreContent.delete("Friends", "Pin=?", "1000");
			CoreContent.delete("AppDomainSettings", "Name=?", "friendfindermapids");
			com.zenvevia.amp.lib.LibraryApplication.populateAppDomainSettings();
			server.stop();
		}
	}
}
