/*
 * Keeps Flickr's numeric error code apart from the message, which reads "Flickr error <code>:
 * <message>".
 */
package com.zenvevia.amp.lib.photoshare;

/**
 * An error answer from Flickr, with Flickr's error code and message.
 */
public class FlickrException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FlickrException(int code, String message) {
		super("Flickr error " + code + ": " + message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
