/*
 * Shows an event page and adds an options-menu item that puts the event into or takes it out of
 * the user's schedule. onCreateView reads the expired flag, and onActivityCreated starts a
 * background task that resolves the event id from rootId if needed and reads its schedule state.
 * When that task finishes it invalidates the menu, so onPrepareOptionsMenu rebuilds the item with
 * the right title. Selecting the item calls updateSchedule, which writes the change through
 * EventService and refreshes AbstractScheduleFragment's shared list. It may also hand the event to
 * an external calendar, then flips the local flag and updates the matching row of the schedule
 * list.
 */
package com.zenvevia.amp.lib;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.schedule.AbstractScheduleFragment;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.web.PageFragment;
import com.google.inject.Inject;

import java.util.Date;
import java.util.List;

public class EventFragment extends PageFragment {
	/**
	 * Menu id of the schedule item; onPrepareOptionsMenu removes any item with this id before
	 * adding it, so it never appears twice.
	 */
	private static final int SCHEDULE = 4;
	private static final String TAG = "EventFragment";
	private int eventId;
	@Inject EventService eventSvc;
	/**
	 * Set on the background thread by CheckMyScheduleTask and read when the menu is prepared;
	 * until the task finishes it stays false, so the menu offers Add.
	 */
	private boolean inMySchedule;
	private boolean expired = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A missing argument counts as not expired; an expired event gets no schedule item at all.
		expired = getArguments().getBoolean("Expired", false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setupEvent();
	}

	private void setupEvent() {
		// 0 means no id was passed, and the background task then looks it up from rootId.
		eventId = getArguments().getInt("EventId", 0);
		CheckMyScheduleTask task = new CheckMyScheduleTask();
		task.execute();
	}
	
	@Override
	public void setupLandmarkId(){
		//lm id is an int
		int landmarkId = LocationInfoManager.getLocationIdForEventId(rootId);	
			
		// A value of 0 or less means no location was found for rootId as an event, so rootId is
		// tried as a location id instead.
		if (landmarkId <= 0) {
			landmarkId = LocationInfoManager.getLocationIdForId(rootId);
		}

		this.setLandmarkId(landmarkId);
	}

	private class CheckMyScheduleTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// an event item opened from a menu or link comes without its event id
			if (eventId == 0) {
				eventId = eventSvc.getEventIdForItem(rootId);
			}
			// Both EventService lookups run here, away from the UI thread.
			inMySchedule = eventSvc.getMySchedule(eventId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the task ran; invalidating the menu makes
			// onPrepareOptionsMenu run again with the loaded inMySchedule.
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (!expired) {
			String title;
			menu.removeItem(SCHEDULE);
			if(inMySchedule){
				title = "Remove from My Schedule";
			} else {
				title = "Add to My Schedule";
			}

			MenuItem item = menu.add(0, SCHEDULE, 2, title);
			item.setIcon(R.drawable.icon_schedule);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;

		switch(item.getItemId()) {
		case SCHEDULE:
			// -1 means the activity was not opened from a list row, and updateSchedule then skips
			// the list update.
			int position = getActivity().getIntent().getIntExtra("EventPosition", -1);
			updateSchedule(position);
			retVal = true;
			break;
		// Other items go to the superclass, but this method still returns false for them.
		default:
			super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	public void updateSchedule(int position) {
		// Stores the opposite of the current state, then reloads the shared myEvents list so
		// schedule screens see the change.
		eventSvc.updateMySchedule(eventId, !inMySchedule);
		AbstractScheduleFragment.myEvents = eventSvc.getMyScheduleEvents();

		// conditionally add if system is a newer OS and the native appdomain setting is setup for using
		// external calendar
		String reminderType = LibraryApplication.getAppDomainSetting("scheduledremindertype");
		// Only a non-blank setting equal to localnative, ignoring case, turns on the calendar
		// step; null or blank leaves it off.
		boolean showExternalCalendar = false;
		if (reminderType != null && reminderType.trim().length() > 0) {
			showExternalCalendar = reminderType.equalsIgnoreCase("localnative");
		}

		// inMySchedule still holds the old value here, so !inMySchedule means the event is being
		// added; the calendar step also needs Android 4.0 (API 14) or newer and builds the Event
		// from this fragment's arguments, with rootId as its id.
		if (!inMySchedule && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && showExternalCalendar) {
			Event e = new Event();
			e.setName(this.getArguments().getString("Name"));
			e.setId(rootId);
			e.setStartDateString(this.getArguments().getString("StartDate"));
			e.setStartTimeString(this.getArguments().getString("StartTime"));
			e.setEndDate((Date) this.getArguments().getSerializable("EndDate"));
			e.setLocationName(this.getArguments().getString("Location"));
			eventSvc.handleExternalCalendarAdd(getActivity(), e);
		}

		// Flipped only after the write and calendar steps, because both rely on the old value.
		inMySchedule = !inMySchedule;

		if (position != -1) {
			ListView eventList = AbstractScheduleFragment.getEventListView();
			int firstPosition = eventList.getFirstVisiblePosition();
			// getChildAt takes an index among the visible rows: position 12 with first visible row
			// 10 gives child 2, and a row scrolled off screen gives null, which skips the cell
			// update.
			View eventCell = eventList.getChildAt(position - firstPosition);

			if (eventCell != null) {
				ToggleButton nextArrow = (ToggleButton) eventCell.findViewById(R.id.nextarrow);
				nextArrow.setChecked(inMySchedule);
				Log.d(TAG,"nextarrow checked?: " + nextArrow.isChecked());

				// The adapter item with id rootId is updated as well, so the row keeps its new
				// state when redrawn; when the screen is My Schedule, the item is removed from the
				// list.
				List<Event> menuItems = ((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems;
				for (int i = 0; i < menuItems.size(); i++) {
					if (menuItems.get(i).getId() == rootId) {
						((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems.get(i).setMySchedule(inMySchedule);
						if (getActivity().getIntent().getBooleanExtra("MySchedule", false)){
							((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).menuItems.remove(i);
						}
						break;
					}
				}
			}

			// Only the My Schedule list changes its set of rows, so only there is the adapter
			// notified.
			if (getActivity().getIntent().getBooleanExtra("MySchedule", false)){
				((AbstractScheduleFragment.ScheduleAdapter) eventList.getAdapter()).notifyDataSetChanged();
			}
		}
	}
}
