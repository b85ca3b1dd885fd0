package com.zenvevia.amp.lib.map.gps_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The map stand-in's camera: fitting bounds, the change listener and the Web Mercator visible region. */
@RunWith(RobolectricTestRunner.class)
public class Maps2StandInTest {

	@Test
	public void cameraFitsBoundsAndTellsTheListener() {
		MapView view = new MapView(RuntimeEnvironment.getApplication());
		GoogleMap map = view.getMap();
		final List<CameraPosition> seen = new ArrayList<CameraPosition>();
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				seen.add(position);
			}
		});
		LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(40.70, -74.02))
				.include(new LatLng(40.75, -73.97)).build();
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, seen.size());
		CameraPosition camera = map.getCameraPosition();
		assertEquals(40.725, camera.target.latitude, 0.01);
		assertEquals(-73.995, camera.target.longitude, 0.001);
		// the visible region holds both corners and is not much larger than they are
		LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
		assertTrue(visible.contains(bounds.southwest) && visible.contains(bounds.northeast));
		assertTrue(visible.northeast.longitude - visible.southwest.longitude < 0.2);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 12));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12f, map.getCameraPosition().zoom, 0.001);
		assertEquals(2, seen.size());
		// 360 / (256 * 2^12) degrees per dp at the equator
		double span = map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude
				- map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude;
		float density = view.getResources().getDisplayMetrics().density;
		int width = view.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width / density * 360.0 / (256 * 4096), span, 1e-4);
	}
}
