package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.locations.SendLocationService;
import com.zenvevia.amp.lib.web.PageActivity;

import roboguice.RoboGuice;

/** CORE-12 EULA, CORE-18 analytics, CORE-21 location sending while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class CoreAroundStartTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	@Test
	public void eulaIsShownUntilAccepted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(Eula.show(activity));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("href=\"eula\""));

		// the "eula" link opens the full text
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "eula"));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("eula", page.getStringExtra("Html"));

		CoreContent.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Eula.show(activity));
	}

	@Test
	public void pageViewsAndBreadcrumbsAreLogged() {
		ShadowLog.clear();
		AnalyticsManager analytics = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(AnalyticsManager.class);
		analytics.logPageView("Schedule");
		analytics.logPageView("Schedule");
		analytics.logEndPageView("Schedule");
		AnalyticsManager.nearMePressed();
		com.bugsense.trace.BugSenseHandler.leaveBreadcrumb("Loading");

		List<String> flurry = messages("FlurryAgent");
		assertEquals(6, flurry.size());
		assertTrue(flurry.get(1).startsWith("event Page View {Page Title=Schedule} timed"));
		assertEquals("end event Schedule", flurry.get(4));
		assertEquals("event Near Me Pressed", flurry.get(5));
		assertEquals("breadcrumb Loading", messages("BugSenseHandler").get(0));
	}

	@Test
	public void locationSendingFollowsTheActivity() {
		ServiceManager services = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ServiceManager.class);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		services.resumeServices(activity);
		assertNull(shadowOf(activity).getNextStartedService());

		CoreContent.setting(9301, "SendLocationAtStartup", "true");
		services.resumeServices(activity);
		Intent started = shadowOf(activity).getNextStartedService();
		assertNotNull(started);
		assertEquals(SendLocationService.class.getName(), started.getComponent().getClassName());
		services.pauseServices(activity);
		assertEquals(SendLocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	private static List<String> messages(String tag) {
		List<String> result = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			result.add(item.msg);
		}
		return result;
	}
}
