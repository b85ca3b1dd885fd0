/*
 * Adds four text fields to Item for an album entry; they are plain values, null until set, and
 * nothing here fills them.
 */
package com.zenvevia.amp.lib.poi;

import com.zenvevia.amp.lib.item.Item;

/**
 * An album entry: an item with the caption, accessibility caption, media type and media url of
 * its extra properties.
 */
public class MediaItem extends Item {
	private static final long serialVersionUID = 1L;

	private String caption;
	private String accessCaption;
	private String mediaType;
	private String mediaUrl;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAccessCaption() {
		return accessCaption;
	}

	public void setAccessCaption(String accessCaption) {
		this.accessCaption = accessCaption;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
}
