// Stand-in for the Facebook SDK 3 class com.facebook.Response: the answer to a locally kept request.
package com.facebook;

public class Response {
	private final Request request;

	/**
	 * Has no getError or getGraphObject, unlike the Facebook SDK Response.
	 */
	Response(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}
}
