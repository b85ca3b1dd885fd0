/*
 * Builds a directions request URL from a start location, a destination text and a travel mode,
 * fetches the JSON over HTTP and parses the first route into a Track. The mode methods all funnel
 * into getDirections, which runs on the calling thread. getWalkingDirections with a location
 * destination moves the call onto a worker thread with a time limit. GetDirectionsTask runs it in
 * an AsyncTask and hands the result to a delegate.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.map.gps_map.track.TrackPoint;
import com.google.android.maps.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads walking, biking and driving directions from the directions web service (JSON, URL in
 * R.string.directions_service_url) and turns the route into a Track: one TrackPoint per step with
 * its instructions, distance text and polyline, then the destination, and the total duration.
 * A failed request or a route that is not found gives null.
 */
public class DirectionsService {
	private static final String TAG = "DirectionsService";
	/**
	 * Mode codes passed to getDirections and used as the GetDirectionsTask argument; buildUrl
	 * treats any value other than WALKING or BIKING as driving.
	 */
	public static final int WALKING = 1;
	public static final int BIKING = 2;
	public static final int DRIVING = 3;
	/**
	 * Upper bound on how long getWalkingDirections blocks its caller while waiting for the worker
	 * thread.
	 */
	private static final long REQUEST_WAIT_MS = 15000L;

	/**
	 * Told when all the directions of a tour have been loaded.
	 */
	public interface DirectionsDelegate {
		void finishedLoading();
	}

	/**
	 * Walking directions to a landmark for the map, which calls this on the UI thread: the request
	 * runs on its own thread and this waits for it. With no route the Track is empty.
	 */
	public static Track getWalkingDirections(Fragment fragment, final AmpLocation start, AmpLocation dest) {
		// The destination is sent as "lat,lng" text, which buildUrl encodes just like a place
		// name.
		final String destination = dest.getLatitude() + "," + dest.getLongitude();
		// A one-element array lets the anonymous Runnable hand back its result; it is only read
		// after join.
		final Track[] result = new Track[1];
		Thread request = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = getDirections(start, destination, WALKING);
			}
		});
		request.start();
		try {
			request.join(REQUEST_WAIT_MS);
		} catch (InterruptedException e) {
			Log.d(TAG, "interrupted while loading directions");
		}
		// After a timeout or an interruption the slot is still null, so the caller gets an empty
		// Track rather than null.
		return result[0] != null ? result[0] : new Track();
	}

	public static Track getWalkingDirections(Fragment fragment, AmpLocation start, String dest) {
		return getDirections(start, dest, WALKING);
	}

	public static Track getBikingDirections(Fragment fragment, AmpLocation start, String dest) {
		return getDirections(start, dest, BIKING);
	}

	public static Track getDrivingDirections(Fragment fragment, AmpLocation start, String dest) {
		return getDirections(start, dest, DRIVING);
	}

	/**
	 * Runs the request on the calling thread, so it must not be called on the UI thread.
	 */
	public static Track getDirections(AmpLocation start, String dest, int mode) {
		// Stays null when the request throws, when the response is null, or when parseDirections
		// rejects the answer.
		Track track = null;
		try {
			String url = buildUrl(start, dest, mode);
			Log.d(TAG, "directions url: " + url);
			String json = HttpClientHelper.callHttpGET(url);
			if (json != null) {
				track = parseDirections(json);
			}
		} catch (IOException e) {
			Log.e(TAG, "could not load directions", e);
		} catch (JSONException e) {
			Log.e(TAG, "could not read directions", e);
		}
		return track;
	}

	private static String buildUrl(AmpLocation start, String dest, int mode)
			throws UnsupportedEncodingException {
		String travelMode;
		if (mode == WALKING) {
			travelMode = "walking";
		} else if (mode == BIKING) {
			travelMode = "bicycling";
		} else {
			travelMode = "driving";
		}
		String base = LibraryApplication.context.getString(R.string.directions_service_url);
		// The origin is numbers only, but the destination may be free text, so only the
		// destination is URL-encoded (UTF-8, with spaces becoming +).
		return base + "?origin=" + start.getLatitude() + "," + start.getLongitude()
				+ "&destination=" + URLEncoder.encode(dest, "UTF-8")
				+ "&mode=" + travelMode + "&sensor=true";
	}

	static Track parseDirections(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		// Any status other than "OK" yields null before routes are read.
		if (!"OK".equals(root.optString("status"))) {
			Log.d(TAG, "directions status: " + root.optString("status"));
			return null;
		}
		JSONArray routes = root.getJSONArray("routes");
		if (routes.length() == 0) {
			return null;
		}
		// Only the first route is used, and its legs are joined into a single Track.
		JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
		Track track = new Track();
		int durationSeconds = 0;
		JSONObject endLocation = null;
		for (int i = 0; i < legs.length(); i++) {
			JSONObject leg = legs.getJSONObject(i);
			// Durations are summed over all legs, in seconds as the "value" field gives them.
			durationSeconds += leg.getJSONObject("duration").getInt("value");
			// Overwritten on each leg, so after the loop it holds the end of the last leg, which
			// becomes the final point.
			endLocation = leg.getJSONObject("end_location");
			JSONArray steps = leg.getJSONArray("steps");
			for (int k = 0; k < steps.length(); k++) {
				JSONObject step = steps.getJSONObject(k);
				// Each step becomes a point at its start location; a step's end is the next step's
				// start or the final point.
				TrackPoint point = new TrackPoint(toGeoPoint(step.getJSONObject("start_location")));
				point.setInstructions(step.optString("html_instructions"));
				JSONObject distance = step.optJSONObject("distance");
				if (distance != null) {
					point.setDistanceString(distance.optString("text"));
					// The distance value defaults to 0 when missing, while the text form is what
					// the directions list shows.
					point.setDistance(distance.optDouble("value", 0));
				}
				JSONObject polyline = step.optJSONObject("polyline");
				if (polyline != null) {
					point.addSubTrack(decodePolyline(polyline.optString("points")));
				}
				track.addNewPoint(point);
			}
		}
		// With no legs there is no end location, so the result is null.
		if (endLocation == null) {
			return null;
		}
		track.addNewPoint(new TrackPoint(toGeoPoint(endLocation)));
		track.setDurationSeconds(durationSeconds);
		return track;
	}

	private static GeoPoint toGeoPoint(JSONObject latLng) throws JSONException {
		// Converts degrees to microdegrees, truncated toward zero: 38.1234567 becomes 38123456.
		return new GeoPoint((int) (latLng.getDouble("lat") * 1E6), (int) (latLng.getDouble("lng") * 1E6));
	}

	/**
	 * Decodes an encoded polyline (five-bit chunks of the zig-zag coded deltas, in 1e-5 degrees).
	 */
	static List<GeoPoint> decodePolyline(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		// Each pass reads a latitude delta and then a longitude delta.
		while (index < encoded.length()) {
			int[] result = new int[2];
			for (int c = 0; c < 2; c++) {
				int shift = 0;
				int value = 0;
				int b;
				do {
					// Each character is offset by 63 into the printable range; its low five bits
					// carry data, and 0x20 marks that another chunk follows.
					b = encoded.charAt(index++) - 63;
					value |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20 && index < encoded.length());
				// Zig-zag decoding makes odd values negative, so 3 gives ~1 = -2 and 4 gives 2.
				result[c] = ((value & 1) != 0) ? ~(value >> 1) : (value >> 1);
			}
			lat += result[0];
			lng += result[1];
			// The running sums are in 1e-5 degrees, and multiplying by 10 gives microdegrees; for
			// example, 3812345 becomes 38123450.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}

	/**
	 * Loads the directions from the source to the destination ("lat,lng" or a place) off the UI
	 * thread. The mode (1 walking, 2 biking, 3 driving) is the execute argument; the delegate gets
	 * the Track, or null when none could be loaded.
	 */
	public static class GetDirectionsTask extends AsyncTask<Integer, Void, Track> {

		public interface DirectionsLoadedDelegate {
			void directionsLoaded(Track directions);
		}

		private final DirectionsLoadedDelegate delegate;
		private final AmpLocation source;
		private final String destination;
		private final Activity ctx;

		public GetDirectionsTask(DirectionsLoadedDelegate delegate, AmpLocation source, String destination,
				Activity ctx) {
			this.delegate = delegate;
			this.source = source;
			this.destination = destination;
			this.ctx = ctx;
		}

		@Override
		protected Track doInBackground(Integer... params) {
			// A missing or null argument falls back to driving.
			int mode = (params.length > 0 && params[0] != null) ? params[0] : DRIVING;
			return getDirections(source, destination, mode);
		}

		@Override
		protected void onPostExecute(Track result) {
			super.onPostExecute(result);
			// Skips the delegate when the activity is closing; otherwise the delegate is called
			// even when the result is null.
			if (ctx != null && ctx.isFinishing()) {
				return;
			}
			delegate.directionsLoaded(result);
		}
	}
}
