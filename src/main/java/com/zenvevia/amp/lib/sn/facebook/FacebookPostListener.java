/*
 * Callback for the end of a Facebook post request, given the response as text.
 */
package com.zenvevia.amp.lib.sn.facebook;

/**
 * Told when a post to Facebook has been handled.
 */
public interface FacebookPostListener {
	public void finishedFacebookRequest(String response);
}
