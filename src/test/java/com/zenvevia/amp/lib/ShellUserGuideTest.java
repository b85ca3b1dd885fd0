/*
 * Seeds a map item of maptype advancedgps and asks UserGuideManager for the guide intent. The test
 * adds a bookmark, builds UserGuideActivity, and checks two things: the webview received the
 * item's HTML, and the "amp" JavaScript bridge exposes playMedia to page scripts.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvevia.amp.lib.userguide.UserGuideActivity;
import com.zenvevia.amp.lib.userguide.UserGuideManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The user guide of the advanced GPS map. */
@RunWith(RobolectricTestRunner.class)
public class ShellUserGuideTest {

	@Before
	public void emptyDatabase() {
		CoreContent.emptyDatabase();
	}

	@After
	public void resetInjector() {
		RoboGuice.util.reset();
	}

	@Test
	public void userGuideShowsTheMapsGuide() throws Exception {
		// The guide HTML has a "parking" anchor, which the bookmark extra below names.
		CoreContent.item(7900, "Grounds", "map", "<h1>Using the map</h1><a name=\"parking\">Parking</a>", -1, 0);
		// The maptype property is what the manager is expected to match; it returns this item's id
		// as the mapId extra.
		CoreContent.iep(7900, "maptype", "advancedgps");
		Intent intent = UserGuideManager.getUserGuideIntent(RuntimeEnvironment.getApplication());
		assertEquals(UserGuideActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(7900, intent.getIntExtra("mapId", 0));
		intent.putExtra("bookmark", "parking");

		UserGuideActivity activity = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webview = (WebView) activity.findViewById(R.id.webview);
		// The guide is loaded with loadDataWithBaseURL, so the check reads the data of that last
		// call.
		assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("Using the map"));
		// the page's audio link reaches playMedia of the "amp" bridge only if scripts may call it
		Object bridge = shadowOf(webview).getJavascriptInterface("amp");
		// getMethod throws if the bridge has no public playMedia(String), which also fails the
		// test.
		assertTrue(bridge.getClass().getMethod("playMedia", String.class).isAnnotationPresent(android.webkit.JavascriptInterface.class));
	}
}
