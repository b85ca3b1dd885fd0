/*
 * Builds one map polyline from a directions Track and keeps every polyline it added so they can be
 * removed later. drawLine walks the points in order, adding each step's own position and then its
 * sub-track points, so the line follows the path between steps. clearDirectionsLines removes all
 * added lines and empties the list, and a later drawLine draws afresh.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.Color;
import android.util.Log;

import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.zenvevia.amp.lib.util.PxConverter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the route of a directions Track on the map: each step's point followed by the points of
 * its sub-track, ending at the destination. clearDirectionsLines takes the line off again.
 */
public class DirectionsPolyline {
	private static final String TAG = "DirectionsPolyline";
	/**
	 * Partly see-through: alpha 180 of 255.
	 */
	private static final int LINE_COLOR = Color.argb(180, 0, 102, 255);
	private static final float LINE_WIDTH_DP = 5.0f;
	private final GoogleMap map;
	private final Track track;
	private final List<Polyline> lines = new ArrayList<Polyline>();

	public DirectionsPolyline(GoogleMap map, Track track) {
		this.map = map;
		this.track = track;
	}

	public void drawLine() {
		PolylineOptions options = new PolylineOptions().color(LINE_COLOR)
				.width(PxConverter.convertDpToPixel(LINE_WIDTH_DP));
		for (TrackPoint point : track.getPoints()) {
			options.add(point.getLatLng());
			List<GeoPoint> subTrack = point.getSubTrack();
			if (subTrack != null) {
				for (GeoPoint gp : subTrack) {
					// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees; for example,
					// 38123450 becomes 38.12345.
					options.add(new LatLng(gp.getLatitudeE6() / 1E6, gp.getLongitudeE6() / 1E6));
				}
			}
		}
		Log.d(TAG, "drawing " + options.getPoints().size() + " points");
		// Each call adds another line, so calling twice leaves two lines until
		// clearDirectionsLines.
		lines.add(map.addPolyline(options));
	}

	public void clearDirectionsLines() {
		for (Polyline line : lines) {
			line.remove();
		}
		lines.clear();
	}
}
