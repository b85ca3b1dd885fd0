/*
 * Switches the inherited schedule list to the "myschedule" type by overriding the no-argument
 * setter.
 */
package com.zenvevia.amp.lib.schedule;

/**
 * The schedule shown in my-schedule mode.
 */
public class MyScheduleFragment extends ScheduleFragment {

	@Override
	public void setScheduleType() {
		setScheduleType("myschedule");
	}
}
