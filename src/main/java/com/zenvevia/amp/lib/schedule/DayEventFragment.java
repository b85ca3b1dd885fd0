/*
 * Narrows ScheduleFragment to a single day and uses the current day when the base gives none.
 */
package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * The events of one day ("Date", today when not given).
 */
public class DayEventFragment extends ScheduleFragment {

	public DayEventFragment() {
		isOneDay = true;
	}

	@Override
	protected Calendar getDay() {
		Calendar day = super.getDay();
		return day != null ? day : Calendar.getInstance();
	}

	@Override
	protected int getNumDays() {
		return 1;
	}
}
