/*
 * Drives the nearest-location screens under Robolectric, with items and coordinates inserted
 * through CoreContent and the device position set through GoogleMapContent.fix. The lists fill in
 * asynchronously, so each test polls: it runs the pending main-looper tasks, checks the adapter,
 * and sleeps briefly before trying again. Sorting, row reuse, case-insensitive search and the
 * no-GPS dialog are checked from the activities down to the adapter rows. The last test starts the
 * send-location service against a content server and polls until the server records the posted
 * position; RoboGuice state is reset after every test.
 */
package com.zenvevia.amp.lib.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapContent;
import com.zenvevia.amp.standin.ContentServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;


import roboguice.RoboGuice;

/** The nearest-locations list opened from its item: nearest first, filtered by name on search. */
// the JDK's TLS, which the stand-in server and the HTTP client use, cannot start with Conscrypt installed
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
	/**
	 * The ids share one range so they do not collide with rows other tests insert.
	 */
	private static final int NLF = 52300, NEAR = 52301, MIDDLE = 52302, FAR = 52303;

	@After
	public void tearDown() {
		// Clears RoboGuice's cached state so the next test's activities start from a fresh setup.
		RoboGuice.util.reset();
	}

	/**
	 * A location needs both an Item row of type Page and its coordinates; the second call relies
	 * on the first having created the item.
	 */
	static void location(int id, String name, double latitude, double longitude) {
		ContentValues item = new ContentValues();
		item.put("_id", id);
		item.put("Name", name);
		item.put("ItemType", "Page");
		CoreContent.insert("Item", item);
		CoreContent.location(id, name, latitude, longitude);
	}

	/**
	 * Polls up to 300 times with 10 ms sleeps, about three seconds, running queued main-looper
	 * work each time so results posted from background threads reach the adapter. After the
	 * timeout it returns whatever adapter there is, possibly null or short, and leaves the
	 * caller's assertion to fail.
	 */
	static ListAdapter waitForList(NearestLocationFragment fragment, int count) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ListAdapter adapter = fragment.getListAdapter();
			if (adapter != null && adapter.getCount() >= count) {
				return adapter;
			}
			Thread.sleep(10);
		}
		return fragment.getListAdapter();
	}

	private void content() {
		ContentValues item = new ContentValues();
		item.put("_id", NLF);
		item.put("Name", "Nearest");
		item.put("ItemType", "NearestLocationFinder");
		CoreContent.insert("Item", item);
		// Inserted far, near, middle, so a correct order cannot come from insertion order alone.
		location(FAR, "Far Quay Gate", 10.0400, 10.0100);
		location(NEAR, "Near Quay Gate", 10.0010, 10.0100);
		location(MIDDLE, "Middle Quay Gate", 10.0150, 10.0100);
		// The position shares the locations' longitude and lies south of all three, so distance
		// grows with latitude: 0.001, 0.015 and 0.04 degrees, roughly 111 m, 1.7 km and 4.4 km.
		GoogleMapContent.fix(10.0000, 10.0100);
	}

	@Test
	public void nearestListSortsByDistance() throws Exception {
		content();
		// The intent is chosen from the item's NearestLocationFinder type, which the next
		// assertion checks.
		Intent intent = Factory.getNavigationManager().getIntentForItem(NLF);
		assertEquals(NearestLocationActivity.class.getName(), intent.getComponent().getClassName());
		NearestLocationActivity activity = Robolectric.buildActivity(NearestLocationActivity.class, intent)
				.setup().get();
		NearestLocationFragment fragment = (NearestLocationFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListAdapter adapter = waitForList(fragment, 3);
		assertTrue(adapter.getCount() >= 3);
		assertEquals("Near Quay Gate", fragment.getItem(0).getName());
		assertEquals("Middle Quay Gate", fragment.getItem(1).getName());
		assertEquals("Far Quay Gate", fragment.getItem(2).getName());
		// 0.04 degrees of latitude is about 4.4 km, so the farthest gate must be over 4000 m away.
		assertTrue(fragment.getItem(2).getLocation().getDistance() > 4000);
	}

	@Test
	public void aRecycledRowShowsItsDistanceAgain() throws Exception {
		content();
		// standing at the near gate, whose zero distance is hidden
		GoogleMapContent.fix(10.0010, 10.0100);
		NearestLocationActivity activity = Robolectric.buildActivity(NearestLocationActivity.class,
				Factory.getNavigationManager().getIntentForItem(NLF)).setup().get();
		NearestLocationFragment fragment = (NearestLocationFragment) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListAdapter adapter = waitForList(fragment, 3);
		assertEquals("Near Quay Gate", fragment.getItem(0).getName());
		// A null convertView makes the adapter inflate a new row; standing on the near gate, its
		// zero distance is hidden.
		android.view.View row = adapter.getView(0, null, fragment.getListView());
		assertEquals(android.view.View.GONE, row.findViewById(com.zenvevia.amp.lib.R.id.distance).getVisibility());
		// Passing the first row back as convertView makes the adapter reuse it, so the distance
		// view it hid must be shown again for the middle gate, about 1.6 km away.
		row = adapter.getView(1, row, fragment.getListView());
		assertEquals(android.view.View.VISIBLE, row.findViewById(com.zenvevia.amp.lib.R.id.distance).getVisibility());
	}

	@Test
	public void searchFromTheMapKeepsTheMatchingLocations() throws Exception {
		content();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationsActivity.class);
		// Opens the full locations list filtered by a query, not the nearest-to-me list.
		intent.putExtra("nearMe", false);
		intent.putExtra("query", "quay gate");
		LocationsActivity all = Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();
		NearestLocationFragment fragment = (NearestLocationFragment) all.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		// The lower-case query matches all three names, so matching ignores case.
		assertEquals(3, waitForList(fragment, 3).getCount());

		// with location services off the list still loads, and the user is told why there are no distances
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is turned off before the second activity is built, so that activity starts without a
		// provider.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// An upper-case query that only the middle gate matches.
		intent.putExtra("query", "MIDDLE QUAY");
		LocationsActivity one = Robolectric.buildActivity(LocationsActivity.class, intent).setup().get();
		fragment = (NearestLocationFragment) one.getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListAdapter adapter = waitForList(fragment, 1);
		// Keeps running the main looper after the list is ready, so the dialog posted about
		// disabled location services has time to appear.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, adapter.getCount());
		assertEquals("Middle Quay Gate", fragment.getItem(0).getName());
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void sendLocationServicePostsTheNextFix() throws Exception {
		// The server is started before the service and stopped in finally, so a failed assertion
		// does not leave it running.
		ContentServer server = CoreContent.startServer();
		try {
			TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The server keys posted positions by this device id, which the poll below uses;
			// reading it needs the phone-state permission granted next.
			shadowOf(phone).setDeviceId("device-8300");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
			LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// Only create is run; the service must register for updates on its own.
			Robolectric.buildService(SendLocationService.class).create();
			// About 300 ms of looper work before the position is set, so the service is listening
			// when it arrives.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			GoogleMapContent.fix(40.7100, -74.0100);
			JsonObject posted = null;
			// Polls for up to about three seconds until the server has a position for the device.
			for (int i = 0; i < 300 && posted == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
				posted = server.getLastLocation("device-8300");
			}
			assertTrue("the fix reached the server", posted != null);
			assertEquals(40.71, posted.get("Latitude").getAsDouble(), 1e-6);
			assertEquals(-74.01, posted.get("Longitude").getAsDouble(), 1e-6);
			// The provider reported is the one whose location was set, GPS.
			assertEquals("gps", posted.get("Provider").getAsString());
		} finally {
			server.stop();
		}
	}
}
