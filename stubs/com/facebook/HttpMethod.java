// Stand-in for the Facebook SDK 3 enum com.facebook.HttpMethod.
package com.facebook;

public enum HttpMethod {
	/**
	 * Has no DELETE constant, unlike the Facebook SDK enum.
	 */
	GET, POST
}
