/*
 * Shows a CalendarView and, when the user picks a day, opens the schedule for that day through the
 * navigation manager. The root item is fetched lazily just before the intent is built.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A month calendar; the chosen day opens the schedule of that day.
 */
public class CalendarFragment extends AmpFragment implements CalendarView.OnDateChangeListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CalendarView calendar = new CalendarView(getActivity());
		calendar.setOnDateChangeListener(this);
		return super.onCreateView(inflater, container, savedInstanceState, calendar);
	}

	@Override
	public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
		// CalendarView and GregorianCalendar both count months from zero, so month passes through
		// unchanged.
		showDay(new GregorianCalendar(year, month, dayOfMonth));
	}

	public void showDay(Calendar day) {
		if (getRootItem() == null) {
			setRootItem(ItemManager.getItemForId(rootId));
		}
		// a schedule view shows the days of its source schedule
		int scheduleId = getArguments().getInt("ScheduleId", 0);
		// A positive ScheduleId argument wins over rootId; 0 or a missing argument falls back to
		// rootId.
		Intent intent = Factory.getNavigationManager().getSubScheduleIntentForItem(getRootItem(),
				scheduleId > 0 ? scheduleId : rootId, true, day);
		startActivity(intent);
	}
}
