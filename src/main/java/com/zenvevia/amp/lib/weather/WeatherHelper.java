/*
 * Builds weather URLs for a Location and turns the alert feed's XML into an alert Intent.
 * getCurrentAlertDetails chains these steps: it builds the feed URL, fetches it with
 * HttpClientHelper, parses it with findAlert and keeps only the details text. Nothing is cached,
 * so each call makes a new request and a new parse.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.google.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Weather page and severe weather alerts for a position. The forecast page URL and the alert feed
 * URL (the NDFD point forecast in DWML, asked for its watches, warnings and advisories) come from
 * R.string.weather_page_url and R.string.weather_alert_feed_url.
 */
public class WeatherHelper {
	private static final String TAG = "WeatherHelper";
	/**
	 * Intent action and extra keys for the alert built by findAlert; receivers read
	 * EXTRA_PHENOMENA and EXTRA_DETAILS from it.
	 */
	public static final String ACTION_ALERT = "com.zenvevia.amp.lib.weather.ALERT";
	public static final String EXTRA_PHENOMENA = "com.zenvevia.amp.lib.weather.ALERT_PHENOMENA";
	public static final String EXTRA_DETAILS = "com.zenvevia.amp.lib.weather.ALERT_DETAILS";

	@Inject
	public WeatherHelper() {
	}

	public String getWeatherUrlForLocation(Location location) {
		// The page URL resource is a format string that takes the latitude and then the longitude
		// as decimal strings, for example "38.9" and "-77.03".
		return String.format(LibraryApplication.context.getString(R.string.weather_page_url),
				Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
	}

	public String buildNdfdUrl(String lat, String lon) {
		// Example: lat "38.9" and lon "-77.03" append
		// "?lat=38.9&lon=-77.03&product=time-series&wwa=wwa" to the feed URL; the values are not
		// URL-encoded.
		return LibraryApplication.context.getString(R.string.weather_alert_feed_url) + "?lat=" + lat
				+ "&lon=" + lon + "&product=time-series&wwa=wwa";
	}

	/**
	 * Reads the hazards of a DWML answer. Returns null when there is none; otherwise the alert
	 * intent for the first hazard: data "alert:<significance>", the phenomena and, as details, one
	 * line per hazard ("Winter Storm Warning" and its text URL).
	 */
	public Intent findAlert(String ndfdXml) {
		if (ndfdXml == null) {
			return null;
		}
		// Phenomena and significance come from the first hazard only; details collect every
		// hazard.
		String phenomena = null;
		String significance = null;
		StringBuilder details = new StringBuilder();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(ndfdXml));
			// Marks whether the parser is inside a hazard element, so that only a hazardTextURL
			// inside a hazard is added to the details.
			boolean inHazard = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "hazard".equals(parser.getName())) {
					inHazard = true;
					String hazardPhenomena = parser.getAttributeValue(null, "phenomena");
					String hazardSignificance = parser.getAttributeValue(null, "significance");
					// Later hazards do not replace the first one, which decides the intent's data
					// and phenomena.
					if (phenomena == null) {
						phenomena = hazardPhenomena;
						significance = hazardSignificance;
					}
					// Hazards after the first are separated from the previous one by a blank line.
					if (details.length() > 0) {
						details.append("\n\n");
					}
					// Example: phenomena "Winter Storm" and significance "Warning" give the line
					// "Winter Storm Warning"; a missing attribute appears as the text "null".
					details.append(hazardPhenomena).append(' ').append(hazardSignificance);
				} else if (event == XmlPullParser.START_TAG && inHazard && "hazardTextURL".equals(parser.getName())) {
					// nextText reads the element's text and moves to its end tag.
					String url = parser.nextText();
					// An empty or blank URL adds nothing, so no empty line is left under the
					// hazard.
					if (url != null && url.trim().length() > 0) {
						details.append('\n').append(url.trim());
					}
				} else if (event == XmlPullParser.END_TAG && "hazard".equals(parser.getName())) {
					inHazard = false;
				}
			}
		} catch (XmlPullParserException e) {
			// A malformed or truncated document yields no alert instead of a partial one.
			Log.e(TAG, "could not read the alert feed", e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "could not read the alert feed", e);
			return null;
		}
		// No hazard element was found, so there is no alert.
		if (phenomena == null) {
			return null;
		}
		// Example: significance "Warning" gives the data URI "alert:Warning"; encoding keeps
		// spaces and other special characters from breaking the URI.
		Intent alert = new Intent(ACTION_ALERT, Uri.parse("alert:" + Uri.encode(significance)));
		alert.putExtra(EXTRA_PHENOMENA, phenomena);
		alert.putExtra(EXTRA_DETAILS, details.toString());
		return alert;
	}

	/**
	 * The alert details for the position, or null when there is no alert or the feed could not be
	 * read. It makes a network request, so it must not run on the UI thread.
	 */
	public String getCurrentAlertDetails(Location location) {
		try {
			// A network or read failure surfaces as an IOException and gives null, the same result
			// as having no alert.
			String xml = HttpClientHelper.callHttpGET(buildNdfdUrl(Double.toString(location.getLatitude()),
					Double.toString(location.getLongitude())));
			Intent alert = findAlert(xml);
			// Only the details text is used here; the phenomena and significance are dropped.
			return alert == null ? null : alert.getStringExtra(EXTRA_DETAILS);
		} catch (IOException e) {
			Log.e(TAG, "could not load alerts", e);
			return null;
		}
	}
}
