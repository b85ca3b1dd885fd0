/*
 * Holds one friend's position as a map overlay item, storing the name separately from the
 * overlay's title and snippet, which are always blank. It also holds a pin number and a log time.
 * setTime pulls a millisecond count from a text value, and only a successful parse sets logDate
 * and its formatted clock string, which getDate and getTime then return.
 */
package com.zenvevia.amp.lib.map.gps_map.friend;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FriendItem extends OverlayItem {
	private Date logDate;
	private int pin;
	private String friendName;
	private String logTime;
	private String TAG = "WaypointItem";

	public FriendItem(GeoPoint point, String snippet){
		super(point, "", "");
		this.friendName = snippet;
	}
	
	public FriendItem(GeoPoint point) {
		this(point, "");
	}
	
	public String getName() {
		return friendName;
	}
	
	public void setName(String name) {
		this.friendName = name;
	}
	
	public void setPin(int pin) {
		this.pin = pin;
	}
	
	public int getPin() {
		return pin;
	}
	
	public void setTime(String timeString) {
		if (timeString.length() > 6) {
			Log.d(TAG, "timeString 6th char: " +timeString.charAt(6));
		}
		Log.d(TAG, "timeString:" + timeString);
		// The millisecond count starts just after "(" and ends at the first "-" from index 7 on,
		// or else at the first "+". For example "x(12345-0100)" gives start 2, end 7 and millis
		// "12345".
		int millsStart = timeString.indexOf("(") + 1;
		int millsEnd = timeString.indexOf("-", 7);
		if (millsEnd == -1) {
			// timezone is given with a + rather than -
			millsEnd = timeString.indexOf("+");
		}
		if (millsStart > -1 && millsEnd > -1) {
			String millis = timeString.substring(millsStart, millsEnd);
			Log.d(TAG, "time millis is " + millis);
			try {
				// A string that is not a number leaves logDate and logTime unchanged. A string
				// shorter than 7 characters skips the charAt log above.
				DateFormat format = new SimpleDateFormat("h:mm:ss a");
				logDate = new Date(Long.parseLong(millis));
				logTime = format.format(logDate);
				Log.d(TAG, "logDate: " + logDate + " ,LogTime: " + logTime);
			} catch (NumberFormatException e) {
				Log.e(TAG, "unable to parse number:" + millis, e);
			}
		}
	}
	
	public String getTime() {
		return logTime;
	}
	
	public Date getDate(){
		return logDate;
	}
}
