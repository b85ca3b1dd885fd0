/*
 * Opens each kind of image map from its item, as the navigation manager resolves it, against a
 * local server that serves one SIZE by SIZE PNG. After one draw the view fits the image to its
 * width, which fixes the zoom used to turn map pixels into canvas points. Tests then drag or tap
 * on the canvas: panning must move the centre by the drag over the zoom within the image's bounds,
 * and a tap at a location's pixel must start that location's item. GPS maps map latitude and
 * longitude between two corners; cartesian maps read pixels from the location's coordinates.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The image maps open from their item type and place their locations where their maths says:
 * static (pan only), GPS (between two reference corners) and cartesian (pixels in the location).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageMapTest {
	/**
	 * The image is square, so after fitting to width the zoom is view width over 1024.
	 */
	private static final int SIZE = 1024;
	private MapFileServer server;
	private String imageUrl;

	@Before
	public void serveMapImage() throws Exception {
		server = new MapFileServer();
		// The image file is written into the app's cache directory and served under this path for
		// the whole test.
		server.serve("/maps/grounds.png", "image/png", MapContent.png(
				new File(RuntimeEnvironment.getApplication().getCacheDir(), "grounds-src.png"), SIZE, SIZE, 0xDDEEDD));
		imageUrl = server.base() + "maps/grounds.png";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Fails early if the item resolves to another activity, then runs work queued during setup so
	 * the map is in place.
	 */
	private Activity open(int mapId, Class<?> expected) {
		Intent intent = Factory.getNavigationManager().getIntentForItem(mapId);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Activity activity = Robolectric.buildActivity((Class<Activity>) expected, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Returns the first map view among the direct children of map_frame, or null if there is none.
	 */
	private static AbstractMapView mapViewIn(Activity activity) {
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.map_frame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof AbstractMapView) {
				return (AbstractMapView) frame.getChildAt(i);
			}
		}
		return null;
	}

	/** Draws once, which fixes the fit-to-width zoom. */
	private static void draw(View view) {
		// The view must already be laid out; a zero size would fail here rather than draw nothing.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps the canvas point of a map pixel and returns the item id opened, or 0. */
	private static int tapPixel(Activity activity, AbstractMapView view, double px, double py) {
		// Checks pxlToCvs against the centred fit-to-width formula first; for a 480-wide view the
		// zoom is 0.46875, so pixel x 256 maps to 240 + (256 - 512) * 0.46875 = 120.
		MyPoint cvs = view.pxlToCvs(new MyPoint(px, py));
		double zoom = (double) view.getWidth() / SIZE;
		assertEquals(view.getWidth() / 2.0 + (px - SIZE / 2.0) * zoom, cvs.x, 0.01);
		assertEquals(view.getHeight() / 2.0 + (py - SIZE / 2.0) * zoom, cvs.y, 0.01);
		MapContent.tap(view, (float) cvs.x, (float) cvs.y);
		// Taking the next started activity consumes it, so later taps each see only their own
		// intent.
		Intent opened = shadowOf(activity).getNextStartedActivity();
		return opened == null ? 0 : opened.getIntExtra("Id", 0);
	}

	@Test
	public void staticMapOpensAndPans() {
		MapContent.item(7250, "Fairground", "map", 0);
		MapContent.iep(7250, "maptype", "Static");
		MapContent.iep(7250, "MapUrl", imageUrl);

		Activity activity = open(7250, StaticMapActivity.class);
		AbstractMapView view = mapViewIn(activity);
		assertTrue(view instanceof StaticMapView);
		assertNotNull("the map image is shown", view.mMap);
		draw(view);
		double zoom = view.zoom;
		// Drawing set the zoom so the whole image width fills the view.
		assertEquals((double) view.getWidth() / view.mMap.getWidth(), zoom, 0.0001);
		double startX = view.mapPxl.x;

		// drag 40 px to the right: the centre moves 40 / zoom map pixels to the left
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 140, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 140, 100, 0));
		// A 40 px drag to the right moves the centre 40 / zoom map pixels left, but never below
		// half the view width in map pixels, where the left edge of the image reaches the view's
		// edge. The integer comparison absorbs rounding.
		double expected = Math.max(view.getWidth() / 2 / zoom, startX - 40 / zoom);
		assertEquals((int) expected, (int) view.mapPxl.x);
	}

	/**
	 * Two finger pointers with ids 0 and 1 at x 100 and 300, both at y 100.
	 */
	private static MotionEvent twoFingers(long down, long time, int action) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? 100 : 300;
			coords[i].y = 100;
		}
		// Pointer count 2, no meta or button state, and precision 1 in x and y.
		return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void liftingTheFirstOfTwoFingersDoesNotMoveTheMap() {
		MapContent.item(7252, "Fairground", "map", 0);
		MapContent.iep(7252, "maptype", "Static");
		MapContent.iep(7252, "MapUrl", imageUrl);
		AbstractMapView view = mapViewIn(open(7252, StaticMapActivity.class));
		draw(view);
		// zoomed in, so the centre is free to move
		view.zoom = view.zoom * 2;
		// Doubling the zoom leaves room to pan, so an unwanted jump would show.
		double startX = view.mapPxl.x;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The pointer index 1 is shifted into the action, marking the second finger as the one
		// going down.
		view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		// finger 0 lifts, the other stays where it is
		view.dispatchTouchEvent(twoFingers(t, t + 20, MotionEvent.ACTION_POINTER_UP));
		// The remaining finger is already at x 300, so this move carries no real drag; a view
		// still tracking the lifted finger at x 100 would see a 200 px jump.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 300, 100, 0));
		assertEquals(startX, view.mapPxl.x, 0.001);
	}

	@Test
	public void gpsMapPlacesLandmarksBetweenItsCorners() {
		MapContent.item(7200, "Grounds", "map", 0);
		MapContent.iep(7200, "maptype", "Gps");
		MapContent.iep(7200, "locationaware", "true");
		MapContent.iep(7200, "MapUrl", imageUrl);
		// The corners span 0.01 degrees in each direction over 1024 pixels.
		MapContent.iep(7200, "minlat", "29.70");
		MapContent.iep(7200, "minlon", "-95.41");
		MapContent.iep(7200, "maxlat", "29.71");
		MapContent.iep(7200, "maxlon", "-95.40");
		// a quarter in from the south-west and from the north-east corner
		MapContent.location(7201, "Barn", 7200, 29.7025, -95.4075);
		MapContent.location(7202, "Arena", 7200, 29.7075, -95.4025);

		Activity activity = open(7200, AmpMapActivity.class);
		AbstractMapView view = mapViewIn(activity);
		assertTrue(view instanceof AmpMapView);
		assertNotNull("the map image is shown", view.mMap);
		draw(view);

		// minlat/minlon sit at the lower-left pixel (0,1024), maxlat/maxlon at (1024,0)
		assertEquals(7201, tapPixel(activity, view, 256, 768));
		assertEquals(7202, tapPixel(activity, view, 768, 256));
		// The north-west quarter has no location, so the tap opens nothing.
		assertEquals(0, tapPixel(activity, view, 256, 256));

		AmpMapView ampMap = (AmpMapView) view;
		// The centre of the span is on the map; 29.72 lies north of maxlat and is not.
		assertTrue(ampMap.locationIsOnMap(new AmpLocation(29.705, -95.405)));
		assertTrue(!ampMap.locationIsOnMap(new AmpLocation(29.72, -95.405)));
	}

	@Test
	public void cartesianMapPlacesLocationsAtTheirPixels() {
		MapContent.item(7260, "Hall plan", "map", 0);
		MapContent.iep(7260, "maptype", "Cartesian");
		MapContent.iep(7260, "MapUrl", imageUrl);
		// cartesian locations carry x in the longitude and y in the latitude
		MapContent.location(7261, "Booth 1", 7260, 300.5, 200.5);
		// Each value is half a pixel off the tapped pixel, close enough for a tap to hit.
		MapContent.location(7262, "Booth 2", 7260, 800.5, 700.5);

		Activity activity = open(7260, AmpMapActivity.class);
		AbstractMapView view = mapViewIn(activity);
		assertNotNull(view.mMap);
		draw(view);

		// Booth 1 has x 200.5 and y 300.5, so it is tapped at pixel (200, 300).
		assertEquals(7261, tapPixel(activity, view, 200, 300));
		assertEquals(7262, tapPixel(activity, view, 700, 800));
		// Each tap's intent was already taken, so nothing else was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
