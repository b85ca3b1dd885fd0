package com.zenvevia.amp.lib.sponsor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvevia.amp.lib.CoreContent;

import roboguice.RoboGuice;

/** CORE-9: sponsor banner on an item's screen and its full screen ad, images from a local server. */
@RunWith(RobolectricTestRunner.class)
public class CoreSponsorTest {
	private HttpServer images;

	@Before
	public void serveImages() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.getResponseHeaders().add("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		images.start();
	}

	@After
	public void stop() {
		CoreContent.removeRows();
		images.stop(0);
	}

	private void sponsor(int id, String type, String image, String url, int timer) {
		ContentValues v = new ContentValues();
		v.put("[_id]", id);
		v.put("[ImageUrl]", "http://127.0.0.1:" + images.getAddress().getPort() + "/ads/" + image);
		v.put("[NavigateUrl]", url);
		v.put("[AdType]", type);
		v.put("[ImageSizingMode]", "scaleandcrop");
		v.put("[Timer]", timer);
		CoreContent.replace("Sponsor", v);
	}

	@Test
	public void bannerRotatesAndFullScreenAdOpens() throws Exception {
		CoreContent.item(9600, "Exhibits", "page", 9000, 1);
		CoreContent.setting(9601, "SponsorshipEnabled", "true");
		sponsor(9602, "banner", "banner1.png", "http://localhost/sponsor1", 0);
		sponsor(9603, "banner", "banner2.png", "http://localhost/sponsor2", 0);
		sponsor(9604, "fullscreen", "full.png", "http://localhost/full", 3);
		for (int i = 0; i < 2; i++) {
			ContentValues order = new ContentValues();
			order.put("[_id]", 9610 + i);
			order.put("[BannerId]", 9602 + i);
			order.put("[Order]", i + 1);
			order.put("[DisplayTime]", 5);
			CoreContent.replace("SponsorOrder", order);
		}
		ContentValues placed = new ContentValues();
		placed.put("[_id]", 9620);
		placed.put("[AdId]", 9604);
		placed.put("[ItemSubItemId]", 9600);
		placed.put("[Deleted]", 0);
		CoreContent.replace("StaticSponsor", placed);

		final SponsorService sponsors = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SponsorService.class);
		sponsors.setReinitialize();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Button button = new Button(activity);
		button.setVisibility(View.GONE);
		sponsors.checkSponsorBarAndShow(button, activity, 9600);

		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return button.getVisibility() == View.VISIBLE && shadowOf(activity).peekNextStartedActivity() != null;
			}
		}));
		assertNotNull(button.getBackground());
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenSponsorActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(9600, full.getIntExtra("AdItemId", 0));
		assertEquals("http://localhost/full", full.getStringExtra("AdNavUrl"));
		assertEquals(3, full.getIntExtra("AdTimeout", 0));

		button.performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertTrue(site.getDataString().startsWith("http://localhost/sponsor"));

		// the full screen ad: a tap opens its link; left alone it closes after its timeout
		FullScreenSponsorActivity ad = Robolectric.buildActivity(FullScreenSponsorActivity.class, full).setup().get();
		View image = ((android.view.ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		image.performClick();
		assertEquals("http://localhost/full", shadowOf(ad).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());

		FullScreenSponsorActivity waiting = Robolectric.buildActivity(FullScreenSponsorActivity.class, full).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(!waiting.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(waiting.isFinishing());
	}

	@Test
	public void adTypeDefaultsToBanner() {
		AdItem ad = new AdItem(1, 2, null, "u", "n", "v");
		assertEquals(AdItem.AdType.BANNER, ad.getAdType());
		ad.setAdType("fullscreen");
		assertEquals(AdItem.AdType.FULL_SCREEN, ad.getAdType());
		ad.incrementClickCount();
		ad.incrementClickCount();
		ad.decrementClickCount();
		assertEquals(1, ad.getClickCount());
	}
}
