package com.zenvevia.amp.lib.map.gps_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Maps v2 and location client stand-ins: camera, projection, info window, fixes. */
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

	@Test
	public void infoWindowTapReachesTheListener() {
		MapView view = new MapView(RuntimeEnvironment.getApplication());
		GoogleMap map = view.getMap();
		final List<Marker> tapped = new ArrayList<Marker>();
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				tapped.add(marker);
			}
		});
		Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(1, 2)).title("Gate A"));
		assertNull(view.getInfoWindowView());
		marker.showInfoWindow();
		TextView window = view.getInfoWindowView();
		assertEquals("Gate A", window.getText().toString());
		window.performClick();
		assertSame(marker, tapped.get(0));
		marker.remove();
		assertEquals(0, map.getMarkers().size());
		assertNull(view.getInfoWindowView());
	}

	@Test
	public void locationClientConnectsOnTheMainThreadAndForwardsFixes() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final List<Bundle> connected = new ArrayList<Bundle>();
		final boolean[] onMain = new boolean[1];
		final LocationClient client = new LocationClient(app, new GooglePlayServicesClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle hint) {
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				connected.add(hint);
			}

			@Override
			public void onDisconnected() {
			}
		}, new GooglePlayServicesClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
			}
		});
		client.connect();
		assertTrue(client.isConnecting());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isConnected());
		assertEquals(1, connected.size());
		assertTrue(onMain[0]);

		final List<Location> fixes = new ArrayList<Location>();
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}
		};
		client.requestLocationUpdates(LocationRequest.create().setInterval(1000), listener);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7);
		fix.setLongitude(-74.0);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
		assertNotNull(client.getLastLocation());
		assertEquals(40.7, client.getLastLocation().getLatitude(), 1e-9);

		client.disconnect();
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes.size());
	}
}
