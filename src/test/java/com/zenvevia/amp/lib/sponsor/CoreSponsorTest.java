package com.zenvevia.amp.lib.sponsor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.standin.ContentServer;

import roboguice.RoboGuice;

/** An item's sponsor banner and full screen ad; images, views and clicks go through the content server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CoreSponsorTest {
	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = CoreContent.startServer();
	}

	@After
	public void stop() {
		CoreContent.removeRows();
		server.stop();
	}

	/**
	 * Takes alternating column names and values, so an odd-length list fails with an index error.
	 * Brackets quote each name, which keeps names such as Order, an SQL keyword, usable. Every
	 * value is stored as text.
	 */
	private void row(String table, Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			v.put("[" + columnsAndValues[i] + "]", String.valueOf(columnsAndValues[i + 1]));
		}
		CoreContent.replace(table, v);
	}

	/**
	 * All sponsors share one banner image; only the link, ad type and timer differ. The server
	 * gets a JSON record with the same id and ad type, so the counts it keeps are per sponsor id.
	 */
	private void sponsor(int id, String type, String url, int timer) {
		row("Sponsor", "_id", id, "ImageUrl", "https://data.localhost:8443/images/banner.png",
				"NavigateUrl", url, "AdType", type, "ImageSizingMode", "scaleandcrop", "Timer", timer);
		server.put("Sponsor", "{\"Id\":" + id + ",\"AdType\":\"" + type + "\"}");
	}

	/**
	 * Holds only while the server has exactly one report of the action for the sponsor, so a
	 * duplicate report also makes the wait fail.
	 */
	private boolean counted(final int sponsorId, final String action) throws InterruptedException {
		return CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return server.getSponsorCount(sponsorId, action) == 1;
			}
		});
	}

	@Test
	public void staticBannerClickIsReported() throws Exception {
		CoreContent.item(86900, "Stables", "page", 86000, 1);
		CoreContent.setting(86901, "SponsorshipEnabled", "true");
		sponsor(86902, "banner", "http://localhost/stables", 0);
		row("StaticSponsor", "_id", 86920, "AdId", 86902, "ItemSubItemId", 86900, "Deleted", 0);

		SponsorService sponsors = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SponsorService.class);
		sponsors.setReinitialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Button button = new Button(activity);
		// Starts hidden, so becoming VISIBLE shows that the service decided to show the banner.
		button.setVisibility(View.GONE);
		sponsors.checkSponsorBarAndShow(button, activity, 86900);
		// The static banner reaches item 86900 only through its StaticSponsor row, so a visible
		// button means that row was found.
		assertTrue(CoreContent.waitFor(() -> button.getVisibility() == View.VISIBLE));
		button.performClick();
		// The click starts an activity whose data is the sponsor's NavigateUrl.
		assertEquals("http://localhost/stables", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(counted(86902, "Clicked"));
	}

	@Test
	public void bannerAndFullScreenAdOfAnItem() throws Exception {
		CoreContent.item(86600, "Exhibits", "page", 86000, 1);
		CoreContent.setting(86601, "SponsorshipEnabled", "true");
		sponsor(86602, "banner", "http://localhost/sponsor1", 0);
		sponsor(86603, "banner", "http://localhost/sponsor2", 0);
		sponsor(86604, "fullscreen", "http://localhost/full", 3);
		// Two banners in rotation order 1 and 2, each with DisplayTime 5; either may be current
		// when the button is clicked.
		row("SponsorOrder", "_id", 86610, "BannerId", 86602, "Order", 1, "DisplayTime", 5);
		row("SponsorOrder", "_id", 86611, "BannerId", 86603, "Order", 2, "DisplayTime", 5);
		// The full screen ad is tied to item 86600 and has Timer 3, which reaches the ad activity
		// as AdTimeout.
		row("StaticSponsor", "_id", 86620, "AdId", 86604, "ItemSubItemId", 86600, "Deleted", 0);

		SponsorService sponsors = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SponsorService.class);
		sponsors.setReinitialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Button button = new Button(activity);
		button.setVisibility(View.GONE);
		sponsors.checkSponsorBarAndShow(button, activity, 86600);

		// the first visit of the item shows its full screen ad, and the view is reported
		Intent full = CoreContent.nextStarted(activity);
		// The ad's intent is read first, as the next started activity, before the banner click
		// starts another.
		assertEquals(FullScreenSponsorActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(86600, full.getIntExtra("AdItemId", 0));
		assertEquals("http://localhost/full", full.getStringExtra("AdNavUrl"));
		assertEquals(3, full.getIntExtra("AdTimeout", 0));
		assertTrue(counted(86604, "Viewed"));

		// the rotating banner opens its sponsor's site
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return button.getVisibility() == View.VISIBLE;
			}
		}));
		assertNotNull(button.getBackground());
		button.performClick();
		// Only the shared prefix is checked, since which banner is current depends on the
		// rotation.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://localhost/sponsor"));

		// the full screen ad: a tap counts a click and opens its link; left alone it closes after its timeout
		FullScreenSponsorActivity ad = Robolectric.buildActivity(FullScreenSponsorActivity.class, full).setup().get();
		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// A tap on the ad's first content view opens its link and finishes the ad.
		assertEquals("http://localhost/full", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
		assertTrue(counted(86604, "Clicked"));

		// A second instance built from the same intent. With AdTimeout 3 it is still open after 2
		// seconds and finishing after 4.
		FullScreenSponsorActivity waiting = Robolectric.buildActivity(FullScreenSponsorActivity.class, full).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(waiting.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(waiting.isFinishing());
	}
}
