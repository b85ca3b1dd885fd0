/*
 * Represents a saved web page as an Item of type "Url" that also carries the page URL.
 */
package com.zenvevia.amp.lib.web;

import com.zenvevia.amp.lib.item.Item;

/**
 * A saved web page (a row of the user database's Favorites table with a Url).
 */
public class Bookmark extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * A null url marks a Bookmark that has no saved row.
	 */
	private String url;

	// a saved web page is shown and opened as a Url item
	public Bookmark() {
		setItemType("Url");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
