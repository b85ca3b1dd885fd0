/*
 * Holds one occurrence of an event item as EventManager builds it from a query row, plus text
 * forms of its dates. The date getters format on demand in GMT with US English names, so the
 * stored wall-clock value prints unchanged whatever the device zone. Date or time strings that
 * have been set explicitly take precedence over the formatted ones.
 */
package com.zenvevia.amp.lib.schedule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.zenvevia.amp.lib.item.Item;

/**
 * One occurrence of an event item. The id is the id of the event's item, the event id is the row
 * of the Event table. Start and end dates hold the local wall-clock time of the event as a GMT
 * date, so they are formatted in GMT.
 */
public class Event extends Item {
	private static final long serialVersionUID = 1L;

	public static final String DATE_FORMAT = "EEEE, MMMM d, yyyy";
	public static final String SHORT_DATE_FORMAT = "MMM d";
	public static final String TIME_FORMAT = "h:mm a";

	private int eventId;
	private int itemId;
	private Date startDate;
	private Date endDate;
	private String startDateString;
	private String startTimeString;
	private String locationName;
	private boolean grouped;
	private boolean expired;
	private boolean mySchedule;

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStartDateString() {
		if (startDateString == null && startDate != null) {
			return format(DATE_FORMAT, startDate);
		}
		return startDateString;
	}

	public void setStartDateString(String startDateString) {
		this.startDateString = startDateString;
	}

	/**
	 * Returns null when startDate is null; the short date and the end time have no string
	 * override.
	 */
	public String getShortStartDateString() {
		return format(SHORT_DATE_FORMAT, startDate);
	}

	public String getStartTimeString() {
		if (startTimeString == null && startDate != null) {
			// For example, a startDate of 9:30 GMT yields "9:30 AM", even on a device at GMT+2.
			return format(TIME_FORMAT, startDate);
		}
		return startTimeString;
	}

	public void setStartTimeString(String startTimeString) {
		this.startTimeString = startTimeString;
	}

	public String getEndTimeString() {
		return format(TIME_FORMAT, endDate);
	}

	/**
	 * Length in milliseconds, 0 when either date is missing; a 90-minute event gives 5,400,000.
	 */
	public long getEventLength() {
		if (startDate == null || endDate == null) {
			return 0;
		}
		return endDate.getTime() - startDate.getTime();
	}

	/**
	 * The start in milliseconds, or 0 when there is no start date.
	 */
	public long getEpoch() {
		return startDate == null ? 0 : startDate.getTime();
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void setGrouped(boolean grouped) {
		this.grouped = grouped;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean getMySchedule() {
		return mySchedule;
	}

	public void setMySchedule(boolean mySchedule) {
		this.mySchedule = mySchedule;
	}

	private static String format(String pattern, Date date) {
		if (date == null) {
			return null;
		}
		// A new formatter is made on every call, so no SimpleDateFormat is shared; that class is
		// not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(date);
	}
}
