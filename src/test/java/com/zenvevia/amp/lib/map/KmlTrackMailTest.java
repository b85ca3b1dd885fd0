/*
 * Exercises KML trail and style parsing, the track model and its per-minute speed chart, the
 * waypoint store and mailto parsing through their public calls. For the whole class the JAXP
 * system property points SAXParserFactory lookups at a namespace-aware wrapper, and the earlier
 * value is put back afterwards. Tracks are built from points in microdegrees with explicit times,
 * and expected totals and averages are worked out by hand. The waypoint test writes a park POI and
 * its keyword into the main database, then creates, hides and deletes entries.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.locations.PoiManager;
import com.zenvevia.amp.lib.map.gps_map.SpeedChart;
import com.zenvevia.amp.lib.map.gps_map.share.MailTo;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.zenvevia.amp.lib.map.gps_map.trail.NavigationDataSet;
import com.zenvevia.amp.lib.map.gps_map.trail.NavigationStyle;
import com.zenvevia.amp.lib.map.gps_map.trail.Placemark;
import com.zenvevia.amp.lib.map.gps_map.trail.TrailManager;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointItem;
import com.zenvevia.amp.lib.map.gps_map.waypoint.WaypointsService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.android.maps.GeoPoint;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** KML trails, the track model and its speed chart, the waypoint store and mailto links through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class KmlTrackMailTest {

	/**
	 * Android's default SAX parser reports local names; the desktop one does so only when it is
	 * namespace aware, so the tests install a factory that is.
	 */
	public static class NamespaceAwareFactory extends SAXParserFactory {
		/**
		 * Created by class name rather than by SAXParserFactory.newInstance(), which would read
		 * the system property set below and come back to this class.
		 */
		private final SAXParserFactory delegate = SAXParserFactory.newInstance(
				"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			// Set on every call, so each parser is namespace aware whatever the caller asked for.
			delegate.setNamespaceAware(true);
			return delegate.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			// Features are forwarded so callers configure the delegate that builds the parsers.
			delegate.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return delegate.getFeature(name);
		}
	}

	/**
	 * The property's value before the class ran, or null if it was unset.
	 */
	private static String previous;

	@BeforeClass
	public static void useNamespaceAwareParser() {
		// setProperty returns the previous value, kept so restoreParser can put it back.
		previous = System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareFactory.class.getName());
	}

	@AfterClass
	public static void restoreParser() {
		// Clearing instead of setting null, since setProperty rejects a null value.
		if (previous == null) {
			System.clearProperty("javax.xml.parsers.SAXParserFactory");
		} else {
			System.setProperty("javax.xml.parsers.SAXParserFactory", previous);
		}
	}

	/**
	 * Three placemarks: one with a style and a single line, one whose line has a single
	 * coordinate, and one whose GeometryCollection holds two lines.
	 */
	private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>Lake Loop</name><description>Easy</description><styleUrl>#blueLine</styleUrl>"
			+ "<LineString><coordinates>-95.40,29.70,0 -95.41,29.71,0</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Route</name><LineString><coordinates>-95.5,29.8</coordinates></LineString></Placemark>"
			+ "<Placemark><name>Ridge</name><GeometryCollection>"
			+ "<LineString><coordinates>1,2 3,4</coordinates></LineString>"
			+ "<LineString><coordinates>5,6</coordinates></LineString></GeometryCollection></Placemark>"
			+ "</Document></kml>";

	@Test
	public void kmlPlacemarksAndRouteAreRead() {
		NavigationDataSet data = TrailManager.getNavigationDataSet(KML);

		// Only two placemarks are listed; the single-coordinate Route is reached through
		// getRoutePlacemark instead.
		assertEquals(2, data.getPlacemarks().size());
		Placemark lake = data.getPlacemarks().get(0);
		assertEquals("Lake Loop", lake.getTitle());
		assertEquals("Easy", lake.getDescription());
		// The leading # of the style URL is dropped.
		assertEquals("blueLine", lake.getStyleUrl());
		assertEquals(1, lake.getLineStrings().size());
		assertEquals("-95.40,29.70,0 -95.41,29.71,0", lake.getLineStrings().get(0).getCoordinates());
		assertEquals("Route", data.getRoutePlacemark().getTitle());
		Placemark ridge = data.getPlacemarks().get(1);
		assertEquals(2, ridge.getLineStrings().size());
		// Both lines inside the GeometryCollection are kept, in document order.
		assertEquals("5,6", ridge.getLineStrings().get(1).getCoordinates());
	}

	@Test
	public void badKmlGivesNull() {
		// A truncated document gives null rather than an exception.
		assertNull(TrailManager.getNavigationDataSet("<kml><Placemark>"));
	}

	@Test
	public void kmlStylesAreReadById() {
		// Style elements with no kml wrapper, keyed by their id attribute.
		Map<String, NavigationStyle> styles = TrailManager.getNavigationStyle(
				"<Style id=\"blueLine\"><LineStyle><color>ffff0000</color><width>4</width></LineStyle>"
				+ "<PolyStyle><color>7f00ff00</color><outline>1</outline></PolyStyle></Style>"
				+ "<Style id=\"label\"><LabelStyle><color>ff0000ff</color><scale>1.5</scale></LabelStyle></Style>");

		assertEquals(2, styles.size());
		NavigationStyle blue = styles.get("blueLine");
		assertEquals("ffff0000", blue.getLineStyle().getColor());
		// Width and outline come back as ints and scale as a float.
		assertEquals(4, blue.getLineStyle().getWidth());
		assertEquals("7f00ff00", blue.getPolyStyle().getColor());
		assertEquals(1, blue.getPolyStyle().getOutline());
		assertEquals(1.5f, styles.get("label").getLabelStyle().getScale(), 0.0001f);
		assertEquals("ff0000ff", styles.get("label").getLabelStyle().getColor());
	}

	@Test
	public void trackKeepsPointsSpeedDistanceAndDuration() {
		Track track = new Track();
		// The test expects getDistance to sum the fifth constructor arguments, 100 + 250 + 50 =
		// 400, and getMaxSpeed to take the largest of the last, 9.
		track.addNewPoint(new TrackPoint(new GeoPoint(29700000, -95400000), new Date(), 10, 0, 100, 4));
		track.addNewPoint(new TrackPoint(new GeoPoint(29710000, -95410000), new Date(), 12, 0, 250, 9));
		track.addNewPoint(new TrackPoint(new GeoPoint(29720000, -95420000), new Date(), 11, 0, 50, 6));

		assertEquals(3, track.getPoints().size());
		// GeoPoint holds microdegrees, so 29700000 is 29.7 degrees.
		assertEquals(29700000, track.getStartPoint().getPoint().getLatitudeE6());
		assertEquals(-95420000, track.getEndPoint().getPoint().getLongitudeE6());
		assertEquals(400.0, track.getDistance(), 0.001);
		assertEquals(9.0, track.getMaxSpeed(), 0.001);
		// getLatLng converts microdegrees back, so 29720000 becomes 29.72.
		assertEquals(29.72, track.getEndPoint().getLatLng().latitude, 1e-9);

		track.setDurationSeconds(2 * 3600 + 5 * 60);
		// 7500 seconds gives 2 hours 5 minutes; the double spaces and trailing space are part of
		// the expected text.
		assertEquals("2  hour 5  minute ", track.getDurationString());
		track.setDurationSeconds(26 * 3600 + 5 * 60);
		// 93900 seconds is 26 hours 5 minutes, written as 1 day 2 hours with the minutes left out.
		assertEquals("1 day 2  hour ", track.getDurationString());
	}

	@Test
	public void mailtoLinkIsReadAfterAnyPrefix() {
		// The mailto part is found after the page address, and the query values are URL-decoded.
		MailTo mt = MailTo.parse("https://example.test/page#mailto:info@example.test?subject=Hello%20there&cc=boss@example.test&body=See%20you");

		assertEquals("info@example.test", mt.getTo());
		assertEquals("Hello there", mt.getSubject());
		assertEquals("boss@example.test", mt.getCc());
		assertEquals("See you", mt.getBody());
	}

	/**
	 * All samples share one position; only the time, seconds after start, and the last argument,
	 * the speed, vary.
	 */
	private static TrackPoint sample(Calendar start, int seconds, double speed) {
		return new TrackPoint(new GeoPoint(29700000, -95400000), new Date(start.getTimeInMillis() + seconds * 1000L), 0, 0, 0, speed);
	}

	@Test
	public void speedChartPlotsTheAverageOfEachMinute() {
		Track track = new Track();
		Calendar start = Calendar.getInstance();
		track.setStartTime(start);
		// the first sample only starts the track
		track.addNewPoint(sample(start, 0, 50));
		// Samples at 20 and 40 seconds fall in minute 1 and average (10 + 20) / 2 = 15.
		track.addNewPoint(sample(start, 20, 10));
		track.addNewPoint(sample(start, 40, 20));
		// The sample at 70 seconds is the only one in minute 2, so that minute averages 30.
		track.addNewPoint(sample(start, 70, 30));
		// The test expects this sample at 130 seconds to be absent from the series.
		track.addNewPoint(sample(start, 130, 6));

		GraphicalView chart = new SpeedChart(track).execute(RuntimeEnvironment.getApplication());

		XYSeries speed = chart.getDataset().getSeriesAt(0);
		// Two points, x being the 1-based minute.
		assertEquals(2, speed.getItemCount());
		assertEquals(1, speed.getX(0), 0);
		assertEquals(15, speed.getY(0), 1e-9);
		assertEquals(2, speed.getX(1), 0);
		assertEquals(30, speed.getY(1), 1e-9);
	}

	@Test
	public void waypointsAndParkPoisAreStoredWithTheirVisibility() {
		// a ranger station of park 7600, marked as a waypoint location
		MapContent.location(7601, "Ranger Station", 0, 29.71, -95.41);
		// Ties the station to park 7600, which the lookups below filter by.
		MapContent.iep(7601, "parkid", "7600");
		DatabaseService main = Factory.getMainDatabase();
		ContentValues keyword = new ContentValues();
		keyword.put("_id", 7602);
		// Tagging the station with this keyword is what makes it one of the park's POIs here.
		keyword.put("Keyword", "gis waypoint");
		ContentValues tag = new ContentValues();
		tag.put("ItemID", 7601);
		tag.put("KeywordID", 7602);
		// Both rows go in under one lock, released in finally.
		main.lock();
		try {
			main.insert("Keywords", keyword);
			main.insert("ItemKeywords", tag);
		} finally {
			main.unlock();
		}

		// saved with the default type, it is read back from the user database as shipped
		int saved = WaypointsService.getWaypoints().getWaypoints().size();
		// The constructor alone stores the waypoint; the count rises by one with no separate save
		// call.
		WaypointItem camp = new WaypointItem(new GeoPoint(29720000, -95420000), 350.5, true);
		assertEquals(saved + 1, WaypointsService.getWaypoints().getWaypoints().size());
		// Read back by the id the new item was given.
		WaypointItem stored = WaypointsService.getWaypoint(camp.getId());
		assertEquals(350.5, stored.getAltitude(), 1e-9);
		assertEquals(-95420000, stored.getPoint().getLongitudeE6());

		WaypointsService.WaypointData all = WaypointsService.getVisibleWaypointsAndPois(7600);
		assertEquals(1, all.getPois().size());
		assertEquals("Ranger Station", all.getPois().get(0).getName());
		// The new waypoint is last in the user list.
		assertEquals(camp.getId(), all.getUserWaypoints().get(all.getUserWaypoints().size() - 1).getId());

		// hidden: the station stays in the park's list but is no longer shown
		PoiManager.updatePoiVisibility(7601, false);
		// Hidden POIs drop out of the visible list.
		assertEquals(0, WaypointsService.getVisibleWaypointsAndPois(7600).getPois().size());
		// The full list still holds the hidden station, now flagged not visible.
		List<WaypointItem> pois = WaypointsService.getWaypointsAndPois(7600).getPois();
		assertEquals(1, pois.size());
		assertEquals(false, pois.get(0).isVisible());

		// Deleting returns true, and the id then finds nothing.
		assertEquals(true, WaypointsService.deleteWaypoint(camp.getId()));
		assertNull(WaypointsService.getWaypoint(camp.getId()));
	}
}
