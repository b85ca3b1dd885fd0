/*
 * Tests the augmented-reality view at two levels. CustomCameraView's debug text is matched line by
 * line to see which locations it would label for a given position, orientation and heading,
 * including headings that wrap past 0 degrees. The full activity is opened from a map item
 * configured for augmented reality, and its fragment is sent positions directly to show the
 * out-of-range warning and then the instructions.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapFragment;
import com.zenvevia.amp.lib.map.ar.CustomCameraView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The augmented-reality view: which locations it labels, and its start panel. */
@RunWith(RobolectricTestRunner.class)
public class ArMapTest {
	/**
	 * The map and its two locations share one id range, clear of other tests' rows.
	 */
	private static final int MAP = 7300, LOC_A = 7301, LOC_B = 7302;

	/**
	 * Builds a Location with the gps provider and no other fields set.
	 */
	private static Location here(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void labelsOnlyLocationsInViewAndInRange() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The test relies on these arguments admitting locations about 1 km away close to the
		// heading and excluding one 11 km away or one 90 degrees off.
		CustomCameraView view = new CustomCameraView(activity, 320, 480, 20, 30, 2000);
		Location here = here(29.70, -95.40);
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		locations.add(new AmpLocation("North Gate", 29.709f, -95.40f, 1));   // ~1 km north, bearing 0
		locations.add(new AmpLocation("East Hall", 29.70f, -95.39f, 2));     // ~1 km east, 90 degrees off
		locations.add(new AmpLocation("Tower", 29.708f, -95.397f, 3));       // ~0.9 km, bearing ~17
		locations.add(new AmpLocation("Far Lake", 29.80f, -95.40f, 4));      // ~11 km north, out of range

		// The last argument is the heading in degrees; the text has one line per location, marked
		// (visible) when it would be labelled.
		String facingNorth = view.printDebugData(locations, here, ArMapFragment.PORTRAIT, 0);
		assertTrue(facingNorth, facingNorth.contains("North Gate: distance"));
		// (?s) lets .* cross line breaks while [^\n]* keeps the match on one line, so (visible)
		// must sit on the location's own line and not on a later one.
		assertTrue(facingNorth.matches("(?s).*North Gate[^\\n]*\\(visible\\).*"));
		assertTrue(facingNorth.matches("(?s).*Tower[^\\n]*\\(visible\\).*"));
		assertFalse(facingNorth.matches("(?s).*East Hall[^\\n]*\\(visible\\).*"));
		assertFalse(facingNorth.matches("(?s).*Far Lake[^\\n]*\\(visible\\).*"));

		// At heading 85 East Hall, at bearing 90, is 5 degrees off and shown, while North Gate is
		// 85 degrees off and not.
		String facingEast = view.printDebugData(locations, here, ArMapFragment.PORTRAIT, 85);
		assertTrue(facingEast.matches("(?s).*East Hall[^\\n]*\\(visible\\).*"));
		assertFalse(facingEast.matches("(?s).*North Gate[^\\n]*\\(visible\\).*"));

		// wrap-around: facing 350 degrees still sees the location at bearing 0
		String facingNorthWest = view.printDebugData(locations, here, ArMapFragment.PORTRAIT, 350);
		// 350 is 10 degrees from 0 across the wrap, so a plain difference of 350 would wrongly
		// hide North Gate.
		assertTrue(facingNorthWest.matches("(?s).*North Gate[^\\n]*\\(visible\\).*"));
		// Called with the same inputs; their effects are not asserted.
		view.addIfVisible(locations, here, ArMapFragment.PORTRAIT, 0);
		view.clearLocations();
	}

	@Test
	public void arMapOpensFromItsItemAndWarnsWhenOutOfRange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// The camera, location and compass features are declared in the shadow package manager
		// before the activity is built.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);

		MapContent.item(MAP, "Look around", "map", 0);
		// The item type is map; these parameters pick the augmented-reality kind, link the map to
		// its own locations, and set a 3000 m range.
		MapContent.iep(MAP, "maptype", "AugmentedReality");
		MapContent.iep(MAP, "linkmapid", String.valueOf(MAP));
		MapContent.iep(MAP, "armaximumdistance", "3000");
		MapContent.location(LOC_A, "North Gate", MAP, 29.709, -95.40);
		MapContent.location(LOC_B, "Tower", MAP, 29.708, -95.397);

		Intent intent = Factory.getNavigationManager().getIntentForItem(MAP);
		assertEquals(ArMapActivity.class.getName(), intent.getComponent().getClassName());
		FragmentActivity activity = Robolectric.buildActivity(ArMapActivity.class, intent).setup().get();
		// Runs the work posted during setup so the fragment is attached before the search below.
		shadowOf(Looper.getMainLooper()).idle();
		ArMapFragment fragment = null;
		// Takes the last ArMapFragment found; it stays null if none was added.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ArMapFragment) {
				fragment = (ArMapFragment) f;
			}
		}
		TextView error = (TextView) activity.findViewById(R.id.error_message);
		// With no position yet, the message asks the user to wait.
		assertEquals("Determining your location...", error.getText().toString());

		// 20 km away: farther than the 3 km range from every location
		fragment.onLocationChanged(here(29.88, -95.40));
		// Compared with the string resource, so the check holds in any locale.
		assertEquals(app.getString(R.string.augmented_reality_location_warning), error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());

		// next to the locations: the warning goes and the instructions show
		fragment.onLocationChanged(here(29.70, -95.40));
		// The fragment is called directly, so each position takes effect without waiting on a
		// location provider.
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.additional_ar_instructions).getVisibility());
	}
}
