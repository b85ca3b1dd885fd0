/*
 * Read-only status values that the Friend(FriendStatusTo, int) constructor copies into a Friend.
 */
package com.zenvevia.amp.lib.ff;

/**
 * The friend finder service's answer about one session: the name and last reported position.
 */
public class FriendStatusTo {
	private String name;
	private double latitude;
	private double longitude;
	/**
	 * Raw log time text, parsed by Friend.setLogTime: either the service form with the number in
	 * parentheses, or plain epoch milliseconds.
	 */
	private String logTime;
	private boolean sessionTimedOut;

	public String getName() {
		return name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getLogTime() {
		return logTime;
	}

	public boolean getSessionTimedOut() {
		return sessionTimedOut;
	}
}
