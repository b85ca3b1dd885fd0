// Stand-in for the rssreader library (com.tmm.android.rssreader.util.Article): one item of an RSS
// feed with its title, description and link.
package com.tmm.android.rssreader.util;

import java.net.URL;

public class Article {

	private final String title;
	private final String description;
	private final URL url;

	public Article(String title, String description, URL url) {
		this.title = title;
		this.description = description;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The link of the item, or null when it has none. */
	public URL getUrl() {
		return url;
	}
}
