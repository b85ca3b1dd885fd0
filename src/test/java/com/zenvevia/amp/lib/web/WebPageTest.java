/*
 * Drives the page screen under Robolectric: each test puts items into the content store through
 * CoreContent, gets their intent from the navigation manager, builds PageActivity and then reads
 * what the WebView shadow last loaded or which intent was started. A WebContent.Server is made
 * before every test and stopped after it, but only the image test fetches from it. The open helper
 * checks the routing and drains the main looper, so work posted during setup has run before
 * anything is asserted.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

/** Page items: html shown in the page screen, images cached, link taps, parking fill, e-mail and share. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
	private WebContent.Server server;

	@Before
	public void startServer() throws Exception {
		server = new WebContent.Server();
		// Any path under /img/ answers 200 with this short image/png body. The tests only check
		// that a cached file appears, never its bytes.
		server.reply("/img/", 200, "image/png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Asserting the component first makes a routing change fail here, instead of inside a screen
	 * built from the wrong intent.
	 */
	private PageActivity open(Intent intent) {
		assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
		PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		// Runs what setup posted to the main looper, so the first page load is done when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Reads the latest loadDataWithBaseURL call, so after a reload it reports the new html.
	 */
	private static String shownHtml(PageActivity activity) {
		WebView webview = (WebView) activity.findViewById(R.id.webview);
		return shadowOf(webview).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void pageItemShowsItsHtmlAndCachesItsImages() throws Exception {
		final String image = server.url("/img/gate.png");
		CoreContent.item(9601, "Welcome", "Page", "<p>Welcome to the fair</p><img src=\"" + image + "\">", -1, 0);
		final PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9601));
		assertTrue(shownHtml(activity).contains("Welcome to the fair"));

		// The expected cache file is the files dir plus the name that getMD5ImagePath derives from
		// the image url.
		final File cached = new File(RuntimeEnvironment.getApplication().getFilesDir(), AbstractWebviewManager.getMD5ImagePath(image));
		assertTrue("the image is downloaded and the page reloaded with it", CoreContent.waitFor(() -> cached.exists() && shownHtml(activity).contains("file://" + cached.getAbsolutePath())));
		// The page's html is also saved under the item id, here as 9601.html.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "9601.html").exists());
	}

	@Test
	public void linkTapsOpenItemsAndTheBrowser() {
		CoreContent.item(9604, "Rides", "Page", "<p>Rides</p>", -1, 0);
		CoreContent.item(9605, "Map page", "Page", "<a href=\"pbn:/9604\">Rides</a>", -1, 0);
		PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9605));
		WebView webview = (WebView) activity.findViewById(R.id.webview);

		// True means the WebView does not load pbn: links itself. The number after the slash
		// becomes the Id extra of the page that is opened.
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "pbn:/9604"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(9604, opened.getIntExtra("Id", 0));
		assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());

		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "http://localhost/info");
		// Web links are started from the application context, so the intent is found on the
		// application's shadow, not the activity's.
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UrlActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://localhost/info", opened.getStringExtra("Content"));
		// The title joins 'Info', taken from the link's path, with the name of the page that holds
		// the link.
		assertEquals("Info - Map page", opened.getStringExtra("Name"));

		shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, "mailto:info@localhost?cc=desk@localhost");
		opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertArrayEquals(new String[] { "desk@localhost" }, opened.getStringArrayExtra(Intent.EXTRA_CC));
	}

	@Test
	public void parkingFillLevelIsFilledInFromAnInt() {
		CoreContent.item(9602, "Lot A", "Page", "<p>Lot A is %i% full</p>", -1, 0);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9602);
		// The %i% marker is replaced by this extra, so 45 gives 'Lot A is 45% full'. The extra
		// must be on the intent before the screen is built.
		intent.putExtra("parkingPercentFull", 45);
		assertTrue(shownHtml(open(intent)).contains("Lot A is 45% full"));
	}

	@Test
	public void emailButtonSendsThePage() {
		CoreContent.item(9603, "Hours", "Page", "<p>Open daily</p>", -1, 0);
		CoreContent.iep(9603, "emailbutton", "true");
		PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9603));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.email_layout).getVisibility());
		activity.findViewById(R.id.email_button).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/html", sent.getType());
		// The mail body is the page's html and the subject is the item name.
		assertTrue(sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Open daily"));
		assertEquals("Hours", sent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareWithoutShareOptionsDoesNothing() {
		CoreContent.item(9606, "News", "Page", "<p>News</p>", -1, 0);
		// A share text with no share options still shows the button, but the click does nothing.
		CoreContent.iep(9606, "sharecontent", "Look at this");
		PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9606));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.email_layout).getVisibility());
		activity.findViewById(R.id.email_button).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void locationPageOpensItsMapAtTheLandmark() throws Exception {
		CoreContent.item(9607, "Fair map", "map", "", -1, 0);
		CoreContent.item(9608, "Main stage", "Location", "<p>Stage</p>", 9607, 1);
		final PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9608));
		final PageFragment page = (PageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		final MenuBuilder menu = new MenuBuilder(activity);
		// The menu is cleared and rebuilt on each poll because the Map item, id 2, appears only
		// once the page has found its map. Without the clear, earlier items would pile up.
		assertTrue("the Map option appears", CoreContent.waitFor(() -> {
			menu.clear();
			page.onCreateOptionsMenu(menu, activity.getSupportMenuInflater());
			return menu.findItem(2) != null;
		}));
		assertTrue(page.onOptionsItemSelected(menu.findItem(2)));
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The map that opens is the location's parent, 9607, with the location passed as the
		// landmark by id and by name.
		assertEquals(9607, map.getIntExtra("Id", 0));
		assertEquals(9608, map.getIntExtra("LandmarkId", 0));
		assertEquals("Main stage", map.getStringExtra("LandmarkName"));
	}

	@Test
	public void pageScriptPlaysAudioThroughTheBridge() throws Exception {
		CoreContent.item(9609, "Tour audio", "Page", "<p>Intro</p>", -1, 0);
		PageActivity activity = open(Factory.getNavigationManager().getIntentForItem(9609));
		// The bridge is reached by reflection, so only its name amp, the method name and the
		// parameter type are fixed here.
		Object bridge = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("amp");
		java.lang.reflect.Method play = bridge.getClass().getMethod("playMedia", String.class);
		assertTrue("scripts may call it", play.isAnnotationPresent(android.webkit.JavascriptInterface.class));
		play.invoke(bridge, "http://localhost/a/intro.mp3");
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("http://localhost/a/intro.mp3", player.getDataString());
		assertEquals("audio/mpeg", player.getType());
	}

	@Test
	public void eulaPageShowsTheLicenceText() {
		// what the "eula" link of the licence dialog starts
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
				.putExtra("Html", "eula").putExtra("ItemType", "eula").putExtra("Name", "EULA");
		PageActivity activity = open(intent);
		// The Html extra 'eula' is not shown literally; the licence text is shown in its place.
		assertTrue(shownHtml(activity).contains("License agreement"));
	}

	@Test
	public void malformedDomainBackgroundColourStillShowsThePageAndTheList() {
		// This value has only two parts, so the colour cannot be parsed. Both the page and a menu
		// screen must still open.
		CoreContent.setting("backgroundcolor", "255,255");
		// The setting is a row in AppDomainSettings, so the finally block deletes it and reloads
		// the domain settings even when an assertion fails.
		try {
			CoreContent.item(9615, "Plain", "Page", "<p>Plain page</p>", -1, 0);
			assertTrue(shownHtml(open(Factory.getNavigationManager().getIntentForItem(9615))).contains("Plain page"));
			CoreContent.item(9622, "Plain menu", "menu", "", -1, 0);
			CoreContent.item(9623, "Plain row", "page", "", 9622, 1);
			assertFalse(Robolectric.buildActivity(com.zenvevia.amp.lib.menu.MenuActivity.class,
					Factory.getNavigationManager().getIntentForItem(9622)).setup().get().isFinishing());
		} finally {
			CoreContent.delete("AppDomainSettings", "Name=?", "backgroundcolor");
			com.zenvevia.amp.lib.LibraryApplication.populateAppDomainSettings();
		}
	}

	@Test
	public void formPageKeepsItsTextAndSendsByGet() {
		// The text itself contains the word post. The checks below show that turning the POST form
		// into method="get" leaves that text and the input alone.
		CoreContent.item(9616, "Feedback", "form", "<form method=\"POST\" action=\"http://localhost/f\"><p>Please post your postcode</p><input name=\"postcode\"></form>", -1, 0);
		String html = shownHtml(open(Factory.getNavigationManager().getIntentForItem(9616)));
		assertTrue(html, html.contains("Please post your postcode"));
		assertTrue(html, html.contains("name=\"postcode\""));
		assertTrue(html, html.contains("method=\"get\""));
	}
}
