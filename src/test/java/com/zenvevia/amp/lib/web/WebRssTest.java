/*
 * Serves a feed from a local WebContent.Server and follows it from the RSS menu screen to one
 * article. The menu loads the feed in the background and builds its rows from the feed's items. A
 * tap starts the article screen with the title, the link and the feed name as extras, and that
 * screen shows the article html in a WebView.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.rss.LocalRssActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An RSS feed item lists the articles of a feed served on this machine; a tap shows one article. */
@RunWith(RobolectricTestRunner.class)
public class WebRssTest {
	private WebContent.Server server;

	@Before
	public void startServer() throws Exception {
		server = new WebContent.Server();
		// The body is WebContent.FEED, which must hold the two articles counted below.
		server.reply("/news.xml", "application/rss+xml", WebContent.FEED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void feedItemListsTheArticlesAndOpensOne() throws Exception {
		// An RssFeed item's content is the feed url.
		CoreContent.item(9621, "Fair news", "RssFeed", server.url("/news.xml"), -1, 0);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9621);
		assertEquals(LocalRssMenuActivity.class.getName(), intent.getComponent().getClassName());
		LocalRssMenuActivity activity = Robolectric.buildActivity(LocalRssMenuActivity.class, intent).setup().get();

		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertTrue(CoreContent.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		// Exactly one request was made: the feed is fetched once for the whole list.
		assertEquals(1, server.requests.size());
		// Gives the list a size, so a row view can be built and clicked.
		list.layout(0, 0, 480, 800);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Gates open at nine", ((TextView) row.findViewById(R.id.name)).getText().toString());

		list.performItemClick(row, 0, 0);
		Intent article = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalRssActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("Gates open at nine", article.getStringExtra("RssTitle"));
		assertEquals("http://localhost/news/1", article.getStringExtra("Link"));
		// PageTitle carries the feed item's name, not the article's title.
		assertEquals("Fair news", article.getStringExtra("PageTitle"));

		LocalRssActivity page = Robolectric.buildActivity(LocalRssActivity.class, article).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Gates open at nine", ((TextView) page.findViewById(R.id.rss_title)).getText().toString());
		String html = shadowOf((WebView) page.findViewById(R.id.rss_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Come <b>early</b>."));
		// The article html is sent with a text colour style of #222222.
		assertTrue(html, html.contains("color:#222222;"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.followLinkButton).getVisibility());
	}
}
