package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;

import com.zenvevia.amp.lib.photoshare.FlickrException;
import com.zenvevia.amp.lib.photoshare.FlickrHelper;
import com.zenvevia.amp.lib.photoshare.HttpClientHelper;
import com.zenvevia.amp.lib.photoshare.Progress;
import com.zenvevia.amp.lib.photoshare.ProgressInputStream;
import com.tmm.android.rssreader.reader.RssReader;
import com.tmm.android.rssreader.util.Article;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP helper, the upload progress stream and the feed reader against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebHttpTest {
	private WebContent.Server server;

	@Before
	public void startServer() throws IOException {
		server = new WebContent.Server();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void getReturnsTheBodyAndBothHelpersShareIt() throws Exception {
		server.reply("/rest/", "application/json", "{\"frob\":{\"_content\":\"F1\"},\"stat\":\"ok\"}");
		SortedMap<String, String> args = new TreeMap<String, String>();
		args.put("method", "flickr.auth.getFrob");
		args.put("api_key", "K");
		String url = FlickrHelper.buildSignedURL(server.url("/rest/"), args, "S");

		String body = HttpClientHelper.callHttpGET(url);
		assertEquals("F1", FlickrHelper.getJSONObject(body).getJSONObject("frob").getString("_content"));
		assertEquals("GET", server.requests.get(0).method);
		assertTrue(server.requests.get(0).uri.startsWith("/rest/?api_key=K&method=flickr.auth.getFrob&api_sig="));

		assertEquals(body, com.zenvevia.amp.lib.http.HttpClientHelper.callHttpGET(url));
	}

	@Test
	public void errorStatusAndFlickrFailuresThrow() throws Exception {
		server.reply("/missing", 404, "text/plain", "gone".getBytes("UTF-8"));
		try {
			HttpClientHelper.callHttpGET(server.url("/missing"));
			fail("a 404 must throw");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("404"));
		}
		try {
			FlickrHelper.getJSONObject("{\"stat\":\"fail\",\"code\":98,\"message\":\"Invalid auth token\"}");
			fail("a failed stat must throw");
		} catch (FlickrException expected) {
			assertEquals(98, expected.getCode());
			assertTrue(expected.toString().contains("Invalid auth token"));
		}
		try {
			FlickrHelper.checkXmlResponse("<rsp stat=\"fail\"><err code=\"5\" msg=\"Filetype was not recognised\" /></rsp>");
			fail("a failed upload reply must throw");
		} catch (FlickrException expected) {
			assertEquals(5, expected.getCode());
		}
	}

	@Test
	public void multipartUploadSendsThePartsAndReportsProgress() throws Exception {
		server.reply("/upload/", "text/xml", "<rsp stat=\"ok\"><photoid>1234</photoid></rsp>");
		SortedMap<String, String> sp = new TreeMap<String, String>();
		sp.put("api_key", "K");
		sp.put("auth_token", "T");
		sp.put("api_sig", FlickrHelper.buildApiSig(sp, "S"));
		MultipartEntity mpe = HttpClientHelper.buildMultipartEntity(sp);

		byte[] photo = new byte[5000];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) i;
		}
		final int[] last = { 0 };
		final int[] done = { 0 };
		ProgressInputStream in = new ProgressInputStream(new ByteArrayInputStream(photo), new Progress() {
			public void updateProgress(int totalBytesRead) {
				assertTrue(totalBytesRead > last[0]);
				last[0] = totalBytesRead;
			}

			public void done() {
				done[0]++;
			}
		});
		mpe.addPart("photo", new InputStreamBody(in, "image/jpeg", "photo.jpg"));
		String xml = HttpClientHelper.callHttpPOST(server.url("/upload/"), mpe);
		in.close();

		assertTrue(FlickrHelper.checkXmlResponse(xml));
		assertEquals(5000, last[0]);
		assertEquals(1, done[0]);
		WebContent.Request r = server.requests.get(0);
		assertEquals("POST", r.method);
		assertTrue(r.contentType.startsWith("multipart/form-data"));
		String body = new String(r.body, "ISO-8859-1");
		assertTrue(body.contains("name=\"api_key\"") && body.contains("name=\"auth_token\"") && body.contains("name=\"api_sig\""));
		assertTrue(body.contains("name=\"photo\"; filename=\"photo.jpg\""));
		assertTrue(body.contains(sp.get("api_sig")));
	}

	@Test
	public void feedReaderParsesTheItems() throws Exception {
		server.reply("/feed.xml", "application/rss+xml", WebContent.FEED);
		List<Article> articles = RssReader.getLatestRssFeed(server.url("/feed.xml"));
		assertEquals(2, articles.size());
		assertEquals("Gates open at nine", articles.get(0).getTitle());
		assertEquals("<p>Come <b>early</b>.</p>", articles.get(0).getDescription());
		assertEquals("http://localhost/news/1", articles.get(0).getUrl().toString());
		assertEquals("The parade starts at <b>noon</b>.", articles.get(1).getDescription());
		assertNull(articles.get(1).getUrl());

		assertTrue(RssReader.getLatestRssFeed(server.url("/nothing-here")).isEmpty());
	}
}
