/*
 * Read-only holder of one icon url; nothing in this class sets it.
 */
package com.zenvevia.amp.lib.ff;

/**
 * Details of a friend's session, such as the icon shown for the friend.
 */
public class FriendInfoTO {
	private String iconUrl;

	public String getIconUrl() {
		return iconUrl;
	}
}
