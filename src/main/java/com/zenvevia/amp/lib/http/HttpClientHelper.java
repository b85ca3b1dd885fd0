/*
 * Cannot be instantiated or subclassed, because its only constructor is private.
 */
package com.zenvevia.amp.lib.http;

/**
 * The same plain HTTP calls as the photo share helper, under the http package.
 */
public class HttpClientHelper extends com.zenvevia.amp.lib.photoshare.HttpClientHelper {

	private HttpClientHelper() {
	}
}
