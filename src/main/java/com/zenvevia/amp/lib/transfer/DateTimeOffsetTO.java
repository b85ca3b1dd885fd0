/*
 * Holds a service date as raw text plus its offset; nothing here parses the text or applies the
 * offset.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * A date with its offset from GMT as the data service sends it:
 * {"DateTime":"/Date(ms+hhmm)/","OffsetMinutes":n}. The date text is stored as it comes.
 */
public class DateTimeOffsetTO {
	private String dateTime;
	/**
	 * Whole minutes, e.g. 90 for an hour and a half.
	 */
	private int offsetMinutes;

	public String getDateTime() {
		return dateTime;
	}

	public int getOffsetMinutes() {
		return offsetMinutes;
	}
}
