// Stand-in for the Facebook SDK 3 interface com.facebook.model.GraphUser: the members the app reads.
package com.facebook.model;

import java.util.Map;

/**
 * Lacks getId and the SDK's other getters.
 */
public interface GraphUser {
	Map<String, Object> asMap();

	String getName();
}
