/*
 * Tests the weather alert receiver that screens register. alertReceivers counts registered
 * receivers whose filter carries the alert action, so a double registration shows as 2.
 * weatherDialogs counts every shown dialog titled "Weather Alert" during the test. sendAlert
 * broadcasts one alert and idles the main looper, so delivery and any dialog happen before the
 * counts are read. The second test uses WeatherPbnMenuActivity, whose resources report is_pbn and
 * has_weather_service as true, to get a menu screen that registers the receiver.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import roboguice.RoboGuice;

/** A severe weather alert pops up once on the tabbed home while it is in front, and never after it left. */
@RunWith(RobolectricTestRunner.class)
public class ShellWeatherAlertTest {

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	private static int alertReceivers() {
		// Counts registrations rather than distinct receivers, so registering twice on resume
		// would give 2.
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction("com.zenvevia.amp.lib.weather.ALERT")) {
				count++;
			}
		}
		return count;
	}

	private static int weatherDialogs() {
		int count = 0;
		// The shown-dialog list keeps every dialog of the test, so counts only grow; an alert
		// shown twice, or shown after the home left, raises the count past 1.
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && "Weather Alert".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				count++;
			}
		}
		return count;
	}

	private static void sendAlert() {
		// Action, a data URI and two detail extras make up one alert.
		Intent alert = new Intent("com.zenvevia.amp.lib.weather.ALERT", Uri.parse("alert:Warning"));
		alert.putExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA", "Tornado");
		alert.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", "Take shelter now");
		RuntimeEnvironment.getApplication().sendBroadcast(alert);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertShowsOncePerAlertOnlyWhileHomeIsInFront() {
		CoreContent.item(7800, "Home", "menu", "", 0, 0);
		CoreContent.item(7801, "Welcome", "page", "<p>Welcome</p>", 7800, 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Factory.getHomeActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// back from another screen: still one receiver
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After a pause-to-resume cycle exactly one receiver is registered, so each registration
		// on resume is matched by a removal on pause.
		assertEquals(1, alertReceivers());
		sendAlert();
		assertEquals(1, weatherDialogs());

		controller.pause();
		// Once paused, no receiver is left, so the alert sent next cannot add a dialog and the
		// count stays at 1.
		assertEquals(0, alertReceivers());
		sendAlert();
		assertEquals(1, weatherDialogs());
	}

	/** A menu screen of an app built with is_pbn and has_weather_service set. */
	public static class WeatherPbnMenuActivity extends com.zenvevia.amp.lib.menu.MenuActivity {
		/**
		 * Cached wrapper, created on the first getResources call and returned from then on.
		 */
		private android.content.res.Resources pbn;

		@Override
		public android.content.res.Resources getResources() {
			final android.content.res.Resources base = super.getResources();
			if (pbn == null) {
				// The wrapper shares the base assets, metrics and configuration and changes only
				// getBoolean.
				pbn = new android.content.res.Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// Returns true for the two flags and defers every other id to the base
						// resources.
						return id == R.bool.is_pbn || id == R.bool.has_weather_service || base.getBoolean(id);
					}
				};
			}
			return pbn;
		}
	}

	@Test
	public void alertsStillShowOnAWeatherScreenAfterItComesBack() {
		CoreContent.item(7810, "Menu", "menu", "", 0, 0);
		CoreContent.item(7811, "Welcome", "page", "<p>Welcome</p>", 7810, 1);
		// The navigation manager builds the intent for the menu item, and setClass retargets it to
		// the subclass while keeping its extras.
		Intent intent = Factory.getNavigationManager().getIntentForItem(7810)
				.setClass(RuntimeEnvironment.getApplication(), WeatherPbnMenuActivity.class);
		ActivityController<WeatherPbnMenuActivity> controller = Robolectric.buildActivity(WeatherPbnMenuActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alertReceivers());

		// A pause and resume must leave exactly one registration, and the alert must still reach a
		// dialog.
		controller.pause().resume();
		assertEquals(1, alertReceivers());
		sendAlert();
		assertEquals(1, weatherDialogs());
	}
}
