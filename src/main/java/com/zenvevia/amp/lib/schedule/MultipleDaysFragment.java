/*
 * Makes the inherited schedule list flat rather than grouped, and starts it today when no Date
 * argument is given.
 */
package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * Every occurrence from the start of "Date" (today when not given), one row each, under the
 * header of its day.
 */
public class MultipleDaysFragment extends ScheduleFragment {

	@Override
	protected Calendar getDay() {
		Calendar day = super.getDay();
		// Calendar.getInstance() is the current moment in the default time zone, not the start of
		// the day.
		return day != null ? day : Calendar.getInstance();
	}

	@Override
	protected boolean isGrouped() {
		return false;
	}
}
