/*
 * Tests the three parking map screens end to end: the item row opens the right activity, each lot
 * shows its fill level at its configured spot, and a tap on a lot opens that lot's page. setUp
 * serves a plain image and a two-lot status list from MapFileServer. It binds HostProvider to that
 * server through RoboGuice and writes a map item with two lot children. It also fills
 * ParkingService's static position and tap tables for both the on-site and express variants. Those
 * tables are static, so tearDown clears them and resets the injector. The open helper resolves and
 * draws a screen, and checkLabelsAndTap then checks the labels and the tap; the advanced test
 * works through Google Map markers instead.
 */
package com.zenvevia.amp.lib.map.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.AmpModule;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.map.MapContent;
import com.zenvevia.amp.lib.map.MapFileServer;
import com.zenvevia.amp.lib.map.MyPoint;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Parking image maps: each lot's fill level at its place, a tap on a lot opens it. */
@RunWith(RobolectricTestRunner.class)
public class ParkingMapTest {
	/**
	 * These ids must agree across the item rows, the served status JSON and the static
	 * ParkingService tables.
	 */
	private static final int MAP = 7400, NORTH = 7401, SOUTH = 7402;
	private MapFileServer server;

	@Before
	public void setUp() throws Exception {
		server = new MapFileServer();
		Application app = RuntimeEnvironment.getApplication();
		// The image is 1024 by 1024, so every pixel position used below, up to 700 plus the 120
		// extent, lies inside it.
		server.serve("/maps/lots.png", "image/png", MapContent.png(new File(app.getCacheDir(), "lots-src.png"), 1024, 1024, 0xCCCCCC));
		// NORTH is 73 percent full and shows as "73%"; SOUTH at 100 shows as a flashing "FULL"
		// label, as checkLabelsAndTap expects.
		server.serve("/parking.svc/app/" + AppDomain.getAppDomainID() + "/lots", "application/json",
				("[{\"ItemId\":" + NORTH + ",\"PercentFull\":73,\"Type\":\"percentage\",\"Enabled\":true,\"Rank\":1},"
				+ "{\"ItemId\":" + SOUTH + ",\"PercentFull\":100,\"Type\":\"percentage\",\"Enabled\":true,\"Rank\":2}]").getBytes("UTF-8"));
		final String base = server.base();
		// Modules.override keeps AmpModule's bindings and replaces only HostProvider, so the
		// activities built through RoboGuice fetch status from the local server.
		RoboGuice.setBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE,
				Modules.override(RoboGuice.newDefaultRoboModule(app), new AmpModule()).with(new AbstractModule() {
					@Override
					protected void configure() {
						bind(HostProvider.class).toInstance(new HostProvider() {
							@Override
							public String getDataServiceUrl() {
								return base;
							}
						});
					}
				}));

		MapContent.item(MAP, "Parking", "map", 0);
		// The server base followed by the path without its leading slash names the image served
		// above.
		MapContent.iep(MAP, "MapUrl", server.base() + "maps/lots.png");
		MapContent.item(NORTH, "North Lot", "page", MAP);
		MapContent.item(SOUTH, "South Lot", "page", MAP);

		// Each lot's label is expected at these image coordinates; checkLabelsAndTap asserts the
		// "73%" label at (300, 700).
		ParkingService.ON_SITE_INFO.put(NORTH, new ParkingService.ParkingDetails(300, 700, Color.BLUE));
		ParkingService.ON_SITE_INFO.put(SOUTH, new ParkingService.ParkingDetails(700, 300, Color.BLUE));
		// The tap in checkLabelsAndTap at image pixel (310, 690) lands in NORTH's entry, which
		// starts at (250, 650), and not in SOUTH's, which starts at (650, 250).
		ParkingService.ONSITE_BUTTON_INFO.add(new ParkingService.ParkingButtonInfo(NORTH, 250, 650, 120, 80));
		ParkingService.ONSITE_BUTTON_INFO.add(new ParkingService.ParkingButtonInfo(SOUTH, 650, 250, 120, 80));
		// The express tables get the same entries, so both map types can share one set of
		// expectations.
		ParkingService.EXPRESS_INFO.putAll(ParkingService.ON_SITE_INFO);
		ParkingService.EXPRESS_BUTTON_INFO.addAll(ParkingService.ONSITE_BUTTON_INFO);
	}

	@After
	public void tearDown() {
		server.stop();
		// The static tables would otherwise carry this test's lots into the next one.
		ParkingService.ON_SITE_INFO.clear();
		ParkingService.ONSITE_BUTTON_INFO.clear();
		ParkingService.EXPRESS_INFO.clear();
		ParkingService.EXPRESS_BUTTON_INFO.clear();
		RoboGuice.util.reset();
	}

	/**
	 * Asserts that navigation picks the expected activity, builds it, and returns its
	 * ParkingMapView after one draw.
	 */
	private ParkingMapView open(Class<? extends Activity> expected) {
		Intent intent = Factory.getNavigationManager().getIntentForItem(MAP);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
		// Idling the main looper runs any work the activity posted while loading.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.map_frame);
		ParkingMapView view = null;
		// All children of the frame are scanned, and the last ParkingMapView found is the one
		// used.
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof ParkingMapView) {
				view = (ParkingMapView) frame.getChildAt(i);
			}
		}
		assertNotNull(view);
		assertNotNull("the parking image is shown", view.mMap);
		// The labels in texts are read only after this draw onto an offscreen bitmap the size of
		// the view.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return view;
	}

	private void checkLabelsAndTap(ParkingMapView view) {
		// There is one label per lot: the "73%" branch checks NORTH, and anything else must be
		// SOUTH's flashing "FULL".
		assertEquals(2, view.texts.size());
		for (ParkingMapView.TextLayer text : view.texts) {
			if (text.getText().equals("73%")) {
				assertEquals(300, text.getPoint().x, 0);
				assertEquals(700, text.getPoint().y, 0);
				assertTrue(!text.isFlashing());
			} else {
				assertEquals("FULL", text.getText());
				assertEquals(700, text.getPoint().x, 0);
				assertTrue(text.isFlashing());
			}
		}

		Activity activity = (Activity) view.getContext();
		// pxlToCvs maps image pixels to view coordinates, which is what the tap needs; (310, 690)
		// falls inside NORTH's tap area.
		MyPoint inNorth = view.pxlToCvs(new MyPoint(310, 690));
		MapContent.tap(view, (float) inNorth.x, (float) inNorth.y);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(NORTH, opened.getIntExtra("Id", 0));
		// the lot page reads the value as text and adds the percent sign itself
		assertEquals("73", opened.getStringExtra("parkingPercentFull"));
	}

	@Test
	public void onSiteParkingMapOpensFromItsItem() {
		// A Gps map with the OnSiteParkingMap type and lat/lon bounds routes to
		// GpsParkingMapActivity.
		MapContent.iep(MAP, "maptype", "Gps");
		MapContent.iep(MAP, "parkingmaptype", "OnSiteParkingMap");
		MapContent.iep(MAP, "locationaware", "true");
		MapContent.iep(MAP, "minlat", "29.70");
		MapContent.iep(MAP, "minlon", "-95.41");
		MapContent.iep(MAP, "maxlat", "29.71");
		MapContent.iep(MAP, "maxlon", "-95.40");

		checkLabelsAndTap(open(GpsParkingMapActivity.class));
	}

	@Test
	public void expressParkingMapOpensFromItsItem() {
		// A Static map with the RodeoExpressParkingMap type routes to ExpressParkingMapActivity,
		// with no bounds needed.
		MapContent.iep(MAP, "maptype", "Static");
		MapContent.iep(MAP, "parkingmaptype", "RodeoExpressParkingMap");

		checkLabelsAndTap(open(ExpressParkingMapActivity.class));
	}

	@Test
	public void advancedParkingMapShowsEachLotsStatus() throws Exception {
		// The advancedgps type takes its bounds as NE and SW corners; the camera assertions below
		// derive the centre from them.
		MapContent.iep(MAP, "maptype", "advancedgps");
		MapContent.iep(MAP, "parkingmaptype", "AdvancedParking");
		MapContent.iep(MAP, "neLat", "29.71");
		MapContent.iep(MAP, "neLon", "-95.40");
		MapContent.iep(MAP, "swLat", "29.70");
		MapContent.iep(MAP, "swLon", "-95.41");
		MapContent.location(NORTH, "North Lot", MAP, 29.708, -95.408);
		MapContent.iep(NORTH, "LocationType", "parking");
		// the south lot is drawn as an outline
		MapContent.location(SOUTH, "South Lot", MAP, 29.702, -95.402);
		// The three-point overlay is expected to become exactly one polygon on the map.
		MapContent.iep(SOUTH, "overlay", "{\"fill\":{\"color\":{\"red\":0,\"green\":0,\"blue\":255,\"alpha\":0.5}},"
				+ "\"stroke\":{\"color\":{\"red\":0,\"green\":0,\"blue\":0,\"alpha\":1},\"width\":2},"
				+ "\"points\":[{\"x\":29.701,\"y\":-95.403},{\"x\":29.703,\"y\":-95.403},{\"x\":29.703,\"y\":-95.401}]}");

		Intent intent = Factory.getNavigationManager().getIntentForItem(MAP);
		assertEquals(AdvancedParkingMapActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AdvancedParkingMapActivity.class, intent).setup().get();
		MapView view = (MapView) activity.findViewById(R.id.map);
		GoogleMap map = view.getMap();
		// the lots' markers carry their status once the parking update is in
		Marker north = null;
		Marker south = null;
		// This polls up to 300 times with a 10 ms pause, about 3 seconds, until both lots' markers
		// carry a snippet; if time runs out, the snippet assertions below fail on a null marker.
		for (int i = 0; i < 300 && (north == null || south == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			for (Marker m : map.getMarkers()) {
				if (m.getSnippet() != null && "North Lot".equals(m.getTitle())) {
					north = m;
				} else if (m.getSnippet() != null && "South Lot".equals(m.getTitle())) {
					south = m;
				}
			}
		}
		// the map opens on the middle of its configured bounds
		LatLng target = map.getCameraPosition().target;
		// The centre is the midpoint of the bounds: (29.70 + 29.71) / 2 = 29.705 and (-95.41 +
		// -95.40) / 2 = -95.405.
		assertEquals(29.705, target.latitude, 1e-6);
		assertEquals(-95.405, target.longitude, 1e-6);
		assertEquals("73% Full", north.getSnippet());
		assertEquals("100% Full", south.getSnippet());
		assertEquals(1, map.getPolygons().size());

		// A click on the shown info window must open the lot page with the same extras as a tap on
		// the image maps.
		north.showInfoWindow();
		shadowOf(Looper.getMainLooper()).idle();
		view.getInfoWindowView().performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(NORTH, opened.getIntExtra("Id", 0));
		assertEquals("73", opened.getStringExtra("parkingPercentFull"));
	}
}
