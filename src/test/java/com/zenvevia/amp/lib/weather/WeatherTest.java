/*
 * Tests the weather screens and the alert service against ContentServer serving one "Winter Storm"
 * "Warning" hazard, with a GPS fix at latitude 40.71 and longitude -74.01 fed through the shadow
 * LocationManager. It checks the service's alert broadcast, the page loading the forecast for the
 * fix and opening the alerts screen from its menu, the page ignoring location changes once
 * destroyed, and the checkbox stopping and starting the service. Background results are waited for
 * in loops of at most 300 rounds, each idling the main looper and sleeping 10 ms.
 */
package com.zenvevia.amp.lib.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.standin.ContentServer;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The weather page and the severe weather alerts read from the served point forecast feed. */
// the JDK's TLS, which the stand-in server and the HTTP client use, cannot start with Conscrypt installed
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * Item id of the weather item; the closed page test uses the next id.
	 */
	private static final int WEATHER = 52400;
	private ContentServer server;

	@After
	public void tearDown() {
		// The server is null in the checkbox test, which never starts one.
		if (server != null) {
			server.stop();
		}
		RoboGuice.util.reset();
	}

	private void serveWinterStorm() throws Exception {
		// Starts the server with one hazard, enables GPS and delivers a fix; the fix's coordinates
		// are the lat and lon expected in the page's forecast URL.
		server = CoreContent.startServer();
		server.addWeatherHazard("Winter Storm", "Warning", "https://forecast.example/showsigwx.php?warnzone=NYZ072");
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.71);
		fix.setLongitude(-74.01);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(fix);
	}

	private static void settle() throws InterruptedException {
		// Runs pending main thread work, then sleeps 10 ms to give background threads time.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	@Test
	public void alertServiceBroadcastsTheServedAlert() throws Exception {
		serveWinterStorm();
		// Only onCreate is run, so creating the service must be enough to fetch and broadcast the
		// alert.
		Robolectric.buildService(WeatherAlertService.class).create();
		Intent alert = null;
		for (int i = 0; i < 300 && alert == null; i++) {
			settle();
			// Every broadcast so far is scanned each round, keeping the last one with the alert
			// action.
			for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.zenvevia.amp.lib.weather.ALERT".equals(sent.getAction())) {
					alert = sent;
				}
			}
		}
		assertNotNull("the alert was broadcast", alert);
		// The data string carries the significance and the extra carries the phenomena, both from
		// the served hazard.
		assertEquals("alert:Warning", alert.getDataString());
		assertEquals("Winter Storm", alert.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA"));
	}

	@Test
	public void weatherPageShowsTheForecastAndItsAlerts() throws Exception {
		serveWinterStorm();
		// The item row is inserted directly with only _id, Name and ItemType.
		android.content.ContentValues item = new android.content.ContentValues();
		item.put("_id", WEATHER);
		item.put("Name", "Weather");
		item.put("ItemType", "Weather");
		CoreContent.insert("Item", item);
		Intent intent = Factory.getNavigationManager().getIntentForItem(WEATHER);
		assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
		WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		// The page loads the forecast for the simulated fix.
		assertEquals("https://forecast.weather.gov/MapClick.php?lat=40.71&lon=-74.01", shadowOf(web).getLastLoadedUrl());

		// The Alerts menu item is handed to onOptionsItemSelected directly, with id menu_alerts.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_alerts, 0, 0, "Alerts"));
		Intent severe = null;
		for (int i = 0; i < 300 && severe == null; i++) {
			settle();
			// Polls for the activity the Alerts choice starts, since it is started only after a
			// background step.
			severe = shadowOf(activity).getNextStartedActivity();
		}
		assertNotNull(severe);
		assertEquals(SevereWeatherActivity.class.getName(), severe.getComponent().getClassName());
		SevereWeatherActivity screen = Robolectric.buildActivity(SevereWeatherActivity.class, severe).setup().get();
		String text = ((TextView) screen.findViewById(R.id.alerts_calc_main)).getText().toString();
		// The alerts screen's main text starts with the phenomena followed by the significance.
		assertTrue(text, text.startsWith("Winter Storm Warning"));
	}

	@Test
	public void aClosedWeatherPageNoLongerFollowsTheLocation() throws Exception {
		serveWinterStorm();
		CoreContent.item(WEATHER + 1, "Weather", "Weather", null, -1, 0);
		org.robolectric.android.controller.ActivityController<WeatherActivity> controller = Robolectric.buildActivity(
				WeatherActivity.class, Factory.getNavigationManager().getIntentForItem(WEATHER + 1)).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.webview);
		// The page is destroyed before the new location is delivered.
		controller.pause().stop().destroy();
		Location moved = new Location(LocationManager.GPS_PROVIDER);
		moved.setLatitude(41.5);
		moved.setLongitude(-73.5);
		// The moved location goes to the AmpLocationManager the injector returns; the destroyed
		// page's last URL must still name the first fix.
		RoboGuice.getInjector(RuntimeEnvironment.getApplication())
				.getInstance(com.zenvevia.amp.lib.locations.AmpLocationManager.class).onLocationChanged(moved);
		assertEquals("https://forecast.weather.gov/MapClick.php?lat=40.71&lon=-74.01", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void alertsCheckboxTurnsTheAlertsOffAndOn() {
		SevereWeatherActivity screen = Robolectric.buildActivity(SevereWeatherActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SevereWeatherActivity.class)).setup().get();
		CheckBox enable = (CheckBox) screen.findViewById(R.id.alerts_checkbox_enable);
		// Alerts start enabled, so the first click turns them off and stops the alert service.
		assertTrue("alerts are on until the user turns them off", enable.isChecked());

		enable.performClick();
		assertFalse(SevereWeatherActivity.isAlertsEnabled());
		assertEquals(WeatherAlertService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());

		// The second click turns alerts back on and starts the service again.
		enable.performClick();
		assertTrue(SevereWeatherActivity.isAlertsEnabled());
		assertEquals(WeatherAlertService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
	}
}
