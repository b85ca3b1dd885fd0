/*
 * Holds one friend's state, built from a FriendStatusTo plus a PIN the caller supplies, and turns
 * the service's log time text into a Date and a display string. The status constructor calls
 * setLogTime, and it can be called again later. Both derived time fields change together or not at
 * all.
 */
package com.zenvevia.amp.lib.ff;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A followed friend: name, PIN, last reported position and the time of that report.
 */
public class Friend {
	private String name;
	private int pin;
	private double latitude;
	private double longitude;
	private boolean sessionTimedOut;
	/**
	 * Set together with logTimeString, and only by a successful setLogTime; null until then.
	 */
	private Date logDate;
	/**
	 * Time of day in the "h:mm:ss a" pattern, using the default time zone and locale.
	 */
	private String logTimeString;
	private String imageUrl;

	public Friend(String name) {
		this.name = name;
	}

	public Friend(FriendStatusTo status, int pin) {
		// The status supplies everything except the PIN and the image url.
		this(status.getName());
		this.pin = pin;
		latitude = status.getLatitude();
		longitude = status.getLongitude();
		sessionTimedOut = status.getSessionTimedOut();
		setLogTime(status.getLogTime());
	}

	/**
	 * Takes the service form "/Date(ms+zzzz)/" or epoch milliseconds as stored locally.
	 */
	public void setLogTime(String logTime) {
		if (logTime == null) {
			return;
		}
		String millis = logTime.trim();
		int start = millis.indexOf('(');
		// Without a '(' the whole trimmed text is parsed as milliseconds.
		if (start > -1) {
			int end = start + 1;
			// a leading minus belongs to the number; the next sign starts the offset
			if (end < millis.length() && millis.charAt(end) == '-') {
				end++;
			}
			while (end < millis.length() && Character.isDigit(millis.charAt(end))) {
				end++;
			}
			// Keeps only the number, so "/Date(-5000+0100)/" yields "-5000". The offset and
			// closing text are dropped, so the value is read as milliseconds since the UTC epoch.
			millis = millis.substring(start + 1, end);
		}
		try {
			logDate = new Date(Long.parseLong(millis));
			DateFormat format = new SimpleDateFormat("h:mm:ss a");
			logTimeString = format.format(logDate);
		} catch (NumberFormatException e) {
			// unknown form: keep the previous time
		}
	}

	public Date getLogDate() {
		return logDate;
	}

	public String getLogTimeString() {
		return logTimeString;
	}

	public String getName() {
		return name;
	}

	public int getPin() {
		return pin;
	}

	public void setPin(int pin) {
		this.pin = pin;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean getSessionTimedOut() {
		return sessionTimedOut;
	}

	public void setSessionTimedOut(boolean sessionTimedOut) {
		this.sessionTimedOut = sessionTimedOut;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
