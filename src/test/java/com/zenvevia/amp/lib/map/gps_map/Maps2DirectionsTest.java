package com.zenvevia.amp.lib.map.gps_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The directions answer becomes a Track: steps, sub-track polylines, destination and duration. */
@RunWith(RobolectricTestRunner.class)
public class Maps2DirectionsTest {

	@Test
	public void routeBecomesATrack() throws Exception {
		String json = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{"
				+ "\"duration\":{\"value\":750,\"text\":\"13 mins\"},"
				+ "\"start_location\":{\"lat\":38.5,\"lng\":-120.2},\"end_location\":{\"lat\":43.252,\"lng\":-126.453},"
				+ "\"steps\":[{\"html_instructions\":\"Head <b>north</b>\",\"distance\":{\"text\":\"0.4 mi\",\"value\":640},"
				+ "\"start_location\":{\"lat\":38.5,\"lng\":-120.2},\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}},"
				+ "{\"html_instructions\":\"Turn left\",\"distance\":{\"text\":\"0.2 mi\",\"value\":320},"
				+ "\"start_location\":{\"lat\":40.7,\"lng\":-120.95},\"polyline\":{\"points\":\"\"}}]}]}]}";
		Track track = DirectionsService.parseDirections(json);
		assertEquals(3, track.getPoints().size());
		assertEquals("Head <b>north</b>", track.getPoints().get(0).getInstructions());
		assertEquals("0.4 mi", track.getPoints().get(0).getDistanceString());
		assertEquals("12  minute ", track.getDurationString());
		assertEquals(43.252, track.getEndPoint().getLatLng().latitude, 1e-6);
		// the example polyline of the encoding's documentation
		List<GeoPoint> line = track.getPoints().get(0).getSubTrack();
		assertEquals(3, line.size());
		assertEquals(40700000, line.get(1).getLatitudeE6());
		assertEquals(-120950000, line.get(1).getLongitudeE6());
		assertEquals(-126453000, line.get(2).getLongitudeE6());
	}

	@Test
	public void routeNotFoundGivesNull() throws Exception {
		assertNull(DirectionsService.parseDirections("{\"status\":\"NOT_FOUND\",\"routes\":[]}"));
	}
}
