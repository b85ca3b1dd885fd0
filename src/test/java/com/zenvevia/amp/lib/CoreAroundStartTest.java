/*
 * Tests that run real components under Robolectric around the app's start: a push message, the
 * EULA dialog, analytics logging and location sending. The push test follows one message through
 * several stages: the broadcast receiver hands it to the C2DMReceiver service, the service posts a
 * notification, tapping it opens NotificationActivity, that forwards to LoadingActivity, and the
 * launcher passes the item id on. Every test shares the main database and the application's
 * settings cache, so rows written here use ids 86000-86999 and are removed after each test.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.c2dm.C2DMBaseReceiver;
import com.zenvevia.amp.lib.c2dm.C2DMBroadcastReceiver;
import com.zenvevia.amp.lib.c2dm.C2DMReceiver;
import com.zenvevia.amp.lib.c2dm.C2DMessaging;
import com.zenvevia.amp.lib.c2dm.NotificationActivity;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.locations.SendLocationService;
import com.zenvevia.amp.lib.web.PageActivity;

import roboguice.RoboGuice;

/** Push, the EULA, analytics and location sending while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class CoreAroundStartTest {

	/**
	 * Runs after every test and clears rows with ids 86000-86999, such as the 86301 setting
	 * written below, because the database outlives the test.
	 */
	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	@Test
	public void pushMessageOpensItsItemThroughTheLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registration only starts a service, so the test checks the action of that started
		// service and nothing more.
		C2DMessaging.register(activity);
		assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, shadowOf(activity).getNextStartedService().getAction());

		Intent message = new Intent(C2DMBaseReceiver.C2DM_INTENT);
		// The alert text becomes the notification's content text, and the last id in Path
		// ("/1/20/345/" gives 345) is what the launcher later passes as ItemIdToLoad.
		message.putExtra("payload", "{\"aps\":{\"alert\":\"Gates open at 9\"},\"c\":{\"Path\":\"/1/20/345/\"}}");
		message.setClassName(app, C2DMBroadcastReceiver.class.getName());
		app.sendOrderedBroadcast(message, null);
		// The ordered broadcast is delivered on the main looper, so the looper must run before the
		// receiver's started service can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), toService.getComponent().getClassName());
		// handleIntent runs the service's work on this thread, so the notification exists as soon
		// as this call returns.
		Robolectric.buildIntentService(C2DMReceiver.class, toService).create().handleIntent();

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Gates open at 9", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		// A tap is imitated by starting the activity with the intent saved in the notification's
		// pending intent; it forwards to the launcher and finishes.
		NotificationActivity tap = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		Intent loading = shadowOf(tap).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertTrue(tap.isFinishing());

		// the launcher hands the item on to the home screen
		app.getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).edit().putBoolean(LoadingActivity.SYNC_LAUNCH_PREF, false).commit();
		// The sync-on-launch preference is switched off just above, so the launcher is built with
		// that preference off.
		LoadingActivity launcher = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
		// Moves the looper clock forward one second so work the launcher posted with a delay gets
		// to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(345, shadowOf(launcher).getNextStartedActivity().getIntExtra("ItemIdToLoad", 0));

		// An error callback is handled with nothing asserted afterwards: the test only requires
		// that SERVICE_NOT_AVAILABLE is handled without throwing.
		Intent error = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		error.putExtra(C2DMBaseReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
		Robolectric.buildIntentService(C2DMReceiver.class, error).create().handleIntent();
	}

	@Test
	public void eulaIsShownUntilAccepted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// While the EULA has not been accepted, show returns false and puts up the dialog read
		// below.
		assertFalse(Eula.show(activity));
		AlertDialog dialog = CoreContent.latestDialog();
		WebView web = (WebView) dialog.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("href=\"eula\""));

		// the "eula" link opens the full text
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eula"));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("eula", page.getStringExtra("Html"));

		// Pressing the positive button accepts the EULA, so the next show returns true.
		CoreContent.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Eula.show(activity));
	}

	@Test
	public void pageViewsAndBreadcrumbsAreLogged() {
		// Clearing the log first makes the indexes below count only lines written by this test.
		ShadowLog.clear();
		AnalyticsManager analytics = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AnalyticsManager.class);
		analytics.logPageView("Schedule");
		analytics.logPageView("Schedule");
		analytics.logEndPageView("Schedule");
		AnalyticsManager.nearMePressed();
		com.bugsense.trace.BugSenseHandler.leaveBreadcrumb("Loading");

		List<ShadowLog.LogItem> flurry = ShadowLog.getLogsForTag("FlurryAgent");
		// The calls above produce six lines under this tag: the second is the timed page view, the
		// fifth the end event and the sixth the near-me event.
		assertEquals(6, flurry.size());
		assertEquals("event Page View {Page Title=Schedule} timed", flurry.get(1).msg);
		assertEquals("end event Schedule", flurry.get(4).msg);
		assertEquals("event Near Me Pressed", flurry.get(5).msg);
		assertEquals("breadcrumb Loading", ShadowLog.getLogsForTag("BugSenseHandler").get(0).msg);
	}

	@Test
	public void locationSendingFollowsTheActivity() {
		ServiceManager services = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ServiceManager.class);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		services.resumeServices(activity);
		// Without the SendLocationAtStartup setting, resuming starts no service.
		assertNull(shadowOf(activity).getNextStartedService());

		// setting() also refreshes the settings cache, so the next resume sees the value; id 86301
		// falls in the range that removeRows clears.
		CoreContent.setting(86301, "SendLocationAtStartup", "true");
		services.resumeServices(activity);
		assertEquals(SendLocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Pausing stops the same service that resuming started.
		services.pauseServices(activity);
		assertEquals(SendLocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}
}
