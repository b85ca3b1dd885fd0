/*
 * Opens Url items through the navigation manager into UrlActivity and inspects its WebView through
 * the Robolectric shadow, which records the last loaded URL and the registered client and
 * JavaScript interface. It checks that traffic items drop the query, that ordinary links load in
 * place, that the Twitter callback URL is returned to the caller, that the "amp" bridge plays
 * media only on the item's own https pages, and that a bookmark can be added, renamed and deleted
 * through BookmarkActivity.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Url items in the in-app browser: traffic urls, link handling, callbacks and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class WebUrlTest {

	/**
	 * Checks the item routes to UrlActivity, builds it and idles the main looper so a load posted
	 * during setup is recorded.
	 */
	private UrlActivity open(int itemId) {
		Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
		assertEquals(UrlActivity.class.getName(), intent.getComponent().getClassName());
		UrlActivity activity = Robolectric.buildActivity(UrlActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView webview(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	@Test
	public void trafficUrlLoadsWithOrWithoutQuery() {
		CoreContent.item(9611, "Traffic", "Url", "http://localhost/traffic/map.html", -1, 0);
		// With "traffic" set, the first item's URL loads as given.
		CoreContent.iep(9611, "traffic", "true");
		assertEquals("http://localhost/traffic/map.html", shadowOf(webview(open(9611))).getLastLoadedUrl());

		// The second item's query "?zoom=3" is dropped, so both load the same URL.
		CoreContent.item(9612, "Traffic now", "Url", "http://localhost/traffic/map.html?zoom=3", -1, 0);
		CoreContent.iep(9612, "traffic", "true");
		assertEquals("http://localhost/traffic/map.html", shadowOf(webview(open(9612))).getLastLoadedUrl());
	}

	@Test
	public void ordinaryLinksStayInTheBrowserAndTwitterCallbackReturns() {
		CoreContent.item(9614, "Site", "Url", "http://localhost/site/", -1, 0);
		UrlActivity activity = open(9614);
		WebView view = webview(activity);
		assertEquals("http://localhost/site/", shadowOf(view).getLastLoadedUrl());

		// not taken for the Flickr callback: the link is simply loaded
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/site/page2"));
		// For an ordinary link the client returns true and loads the link itself, starting no
		// activity.
		assertEquals("http://localhost/site/page2", shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The Twitter callback URL is not loaded: the activity sets RESULT_OK with the full URL in
		// "Url" and finishes, the result SocialProfileTest hands to the profile fragment.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "amp://twitter?oauth_verifier=v1");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("amp://twitter?oauth_verifier=v1", shadowOf(activity).getResultIntent().getStringExtra("Url"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyTheItemsOwnHttpsPagesMayPlayMediaThroughTheBridge() throws Exception {
		CoreContent.item(9624, "Podcast", "Url", "https://localhost/site/podcast", -1, 0);
		UrlActivity activity = open(9624);
		WebView view = webview(activity);
		// The bridge is found by its registered name "amp" and playMedia is called by reflection;
		// on the item's own https page it starts an activity whose data is the media URL.
		Object bridge = shadowOf(view).getJavascriptInterface("amp");
		java.lang.reflect.Method play = bridge.getClass().getMethod("playMedia", String.class);
		play.invoke(bridge, "https://localhost/a/intro.mp3");
		assertEquals("https://localhost/a/intro.mp3", shadowOf(activity).getNextStartedActivity().getDataString());

		// a page that a link leads to, on another host or over plain http, starts nothing
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://data.localhost/other");
		// After a link to another host, and again after a plain http page, playMedia starts
		// nothing; the first start was already taken, so one null check covers both calls.
		play.invoke(bridge, "content://contacts/people");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/site/plain");
		play.invoke(bridge, "content://contacts/people");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bookmarkIsAddedRenamedAndDeleted() {
		String url = "http://localhost/site/tickets";
		CoreContent.item(9613, "Tickets", "Url", url, -1, 0);
		// FavoritesEnabled "True" makes the fragment favoritable.
		CoreContent.iep(9613, "FavoritesEnabled", "True");
		UrlFragment fragment = (UrlFragment) open(9613).getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(fragment.isFavoritable());

		// what the Add Bookmark menu item starts
		Intent intent = new Intent().putExtra("Content", url).putExtra("ItemType", "Url").putExtra("Id", 9613);
		// The intent carries Content, ItemType and Id; for a URL not yet saved the delete button
		// is hidden.
		BookmarkActivity add = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		assertEquals(View.GONE, add.findViewById(R.id.delete_button).getVisibility());
		((EditText) add.findViewById(R.id.bookmark_name)).setText("My tickets");
		// Saving stores the bookmark under the typed name and finishes the activity; the fragment
		// then sees the URL as favoritable.
		add.findViewById(R.id.save_button).performClick();
		assertTrue(add.isFinishing());
		assertTrue(ItemManager.itemIsFavorite(url));
		assertEquals("My tickets", ItemManager.getFavoriteByUrl(url).getName());
		assertTrue(fragment.isFavoritableByUrl(url));

		// Opened again with the same intent, the screen shows the saved name and the delete
		// button, which removes the bookmark.
		BookmarkActivity edit = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		assertEquals("My tickets", ((EditText) edit.findViewById(R.id.bookmark_name)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_button).getVisibility());
		edit.findViewById(R.id.delete_button).performClick();
		assertFalse(ItemManager.itemIsFavorite(url));
	}
}
