// Stand-in for the rssreader library (com.tmm.android.rssreader.reader.RssReader): fetches an RSS
// 2.0 feed and returns its items with title, description and link.
package com.tmm.android.rssreader.reader;

import android.util.Log;

import com.tmm.android.rssreader.util.Article;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssReader {

	private static final String TAG = "RssReader";

	/**
	 * Returns the items of the feed at feedUrl in feed order; an empty list when the feed cannot
	 * be read.
	 */
	public static List<Article> getLatestRssFeed(String feedUrl) {
		List<Article> articles = new ArrayList<Article>();
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.newSAXParser().parse(in, new ItemHandler(articles));
		} catch (Exception e) {
			Log.e(TAG, "could not read feed " + feedUrl, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return articles;
	}

	private static class ItemHandler extends DefaultHandler {
		private final List<Article> articles;
		private final StringBuilder text = new StringBuilder();
		private boolean inItem;
		private String title;
		private String description;
		private String link;

		ItemHandler(List<Article> articles) {
			this.articles = articles;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
			if ("item".equalsIgnoreCase(qName)) {
				inItem = true;
				title = null;
				description = null;
				link = null;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (!inItem) {
				return;
			}
			String value = text.toString().trim();
			if ("title".equalsIgnoreCase(qName)) {
				title = value;
			} else if ("description".equalsIgnoreCase(qName)) {
				description = value;
			} else if ("link".equalsIgnoreCase(qName)) {
				link = value;
			} else if ("item".equalsIgnoreCase(qName)) {
				inItem = false;
				articles.add(new Article(title, description, toUrl(link)));
			}
			text.setLength(0);
		}

		private static URL toUrl(String link) {
			if (link == null || link.length() == 0) {
				return null;
			}
			try {
				return new URL(link);
			} catch (MalformedURLException e) {
				return null;
			}
		}
	}
}
