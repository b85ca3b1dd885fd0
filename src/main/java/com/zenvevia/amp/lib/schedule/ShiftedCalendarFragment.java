package com.zenvevia.amp.lib.schedule;

/**
 * The calendar of the "shifted" calendar type.
 */
public class ShiftedCalendarFragment extends CalendarFragment {
}
