/*
 * Shows a schedule of events as a list, switching between the full event list and the user's saved
 * "my schedule" list, or a bookmark list when the content types include "Url". Each refresh loads
 * events from the subclass's getEvents, the saved events from the event service and the bookmarks,
 * then binds one shared adapter. The loading runs either on the main thread or in a background
 * task, depending on show_menu_loader. Clicking the trailing "More" row appends further pages
 * through a second task. The toggle, sort spinner and row buttons change the shared events and
 * myEvents lists in place and then notify the adapter.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.web.Bookmark;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractScheduleFragment extends AmpListFragment implements
		AbstractScheduleAdapter.ScheduleToggleDelegate, MenuAdapter.BookmarkDelegate {

	/**
	 * Argument values for DEFAULT_ORDER_IEP; only "alpha", compared ignoring case, changes the
	 * spinner's starting entry, to its second (alphabetical) item.
	 */
	public static final String DEFAULT_ORDER_ALPHA = "alpha";
	public static final String DEFAULT_ORDER_DATE = "date";
	/**
	 * Argument keys read when the options menu is built; USE_SORT_FILTER_IEP holds a string that
	 * is parsed as a boolean.
	 */
	public static final String DEFAULT_ORDER_IEP = "defaultorder";
	public static final String USE_SORT_FILTER_IEP = "usesortfilter";

	protected final String TAG = "AbstractScheduleFragment";
	@Inject
	MenuAdapter bookmarkAdapter;

	@Inject
	private EventService eventSvc;
	/**
	 * Events for the regular view; populateEvents replaces it, possibly with a subList of
	 * getEvents' result, and GetMoreEventsTask appends later pages to it.
	 */
	List<Event> events;
	/**
	 * Saved events, held statically so every instance of the fragment shares one list;
	 * changeMyScheduleState inserts into it by epoch and removes from it by event id.
	 */
	public static ArrayList<Event> myEvents;

	/**
	 * Read from the hide_old_events resource; it turns on the expired-row background, the hiding
	 * of the arrow on ended rows, and the scroll to the first running event.
	 */
	private boolean dimOldEvents;
	/**
	 * Set once in onActivityCreated and used by setListScroll; the adapter keeps its own copy,
	 * recomputed on each init.
	 */
	private Date now;

	/**
	 * Starts true so that the first onResume loads the schedule.
	 */
	private boolean scheduleNeedsRefresh = true;

	// values below are used if the item has MANY events that should be shown
	// and we are only pulling a subset of them
	private boolean hasMoreEvents;
	/**
	 * Count of pages loaded after the first one; GetMoreEventsTask increments it and
	 * populateEvents resets it to 0.
	 */
	private int eventsPosition = 0;
	public final int DEFAULT_LIMIT = 50;
	/**
	 * Page size passed to onActivityCreated; -1 turns off trimming and paging.
	 */
	private int eventsLimit;

	protected boolean isOneDay;

	/**
	 * True when the list shows saved events (or bookmarks) instead of all events; populateEvents,
	 * setupToggle, the toggle listener and resetListAdapter all write it.
	 */
	private boolean mySchedule;
	/**
	 * The "Content" argument, never null after onActivityCreated; when it contains "Url", my
	 * schedule mode shows bookmarks in place of saved events.
	 */
	private String itemTypes;
	/**
	 * Empty list bound when my schedule has no saved events, so the adapter shows only its
	 * placeholder row.
	 */
	protected ArrayList<Event> noEvents;

	protected List<Item> favoritesList;

	// for setting up sections
	protected int[] sectionIndexes = new int[26];

	protected Context mCtx;

	/**
	 * Static, so it holds the list view of whichever fragment last ran setupListUI;
	 * getEventListView exposes it.
	 */
	private static ListView lv;

	private String scheduleType;

	/**
	 * A single injected adapter reused for every bind; getNewScheduleAdapter re-initialises it
	 * rather than creating a new one.
	 */
	@Inject
	ScheduleAdapter scheduleAdapter;

	private DownloadMenuItems menuTask;
	Comparator<Event> compareAlpha;
	Comparator<Event> compareTime;

	// key is item id, value is the extra line figured out from properties
	Map<Integer, String> eventProperties;

	public EventService getEventSvc() {
		return eventSvc;
	}

	/**
	 * Alphabetical order compares names ignoring case; time order compares start dates, earliest
	 * first.
	 */
	public AbstractScheduleFragment() {
		compareAlpha = new Comparator<Event>() {
			@Override
			public int compare(Event object1, Event object2) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			}
		};

		compareTime = new Comparator<Event>() {
			@Override
			public int compare(Event object1, Event object2) {
				return object1.getStartDate().compareTo(object2.getStartDate());
			}
		};

	}

	public static ListView getEventListView() {
		return lv;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// setHasOptionsMenu makes the host call onCreateOptionsMenu, where the sort spinner may be
		// added.
		View view = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.schedule);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The framework entry point uses a page size of 50; subclasses can call the two-argument
		// form with another limit or -1.
		onActivityCreated(savedInstanceState, DEFAULT_LIMIT);
	}

	/**
	 * Requires non-null arguments. scheduleType is read here, before onResume can trigger
	 * populateEvents, which depends on it.
	 */
	public void onActivityCreated(Bundle savedInstanceState, int limit) {
		super.onActivityCreated(savedInstanceState);

		// let subclasses set up their search filters
		setupSearchFilters();
		eventsLimit = limit;
		rootId = getArguments().getInt("Id", 0);
		itemTypes = getArguments().getString("Content");

		if (itemTypes == null) {
			itemTypes = "";
		}

		mCtx = LibraryApplication.context;
		dimOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		
		// take the local wall-clock time as a GMT date to compare event times against
		Calendar local = new GregorianCalendar();
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
		// Copies the local clock fields into a GMT calendar, so at 14:30 on a device in UTC+2 now
		// becomes 14:30 UTC, not 12:30 UTC.
		cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE), 
			local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
		now = cal.getTime();
		setupBackground();
		setScheduleType();
		setupCustomLocationLine();
	}

	@Override
	public void onResume() {
		super.onResume();

		// if the refresh variable is true, we need to refresh this fragment,
		// as long as the event svc is there
		if (scheduleNeedsRefresh && eventSvc != null) {
			refreshSchedule();
			// Cleared so a later onResume does not reload again unless onPause has set the flag in
			// between.
			scheduleNeedsRefresh = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting the flag makes the next onResume reload, so changes made on other screens show
		// up.
		scheduleNeedsRefresh = true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// refresh if necessary here too

		if (isVisibleToUser && eventSvc != null) {
			refreshSchedule();
			scheduleNeedsRefresh = false;
		} else {
			scheduleNeedsRefresh = true;
		}
	}

	/**
	 * Both branches run the same steps in the same order: load events, saved events and bookmarks,
	 * finish view setup, then rebind with resetListAdapter. The loader path does the loading in
	 * DownloadMenuItems and the view work in its onPostExecute. resetListAdapter runs last because
	 * it makes the final adapter choice from the mySchedule value left by setup.
	 */
	private void refreshSchedule() {
		if (getResources().getBoolean(R.bool.show_menu_loader)) {
			menuTask = new DownloadMenuItems();
			menuTask.execute();
		} else {
			populateEvents();
			populateMyEvents();
			populateBookmarks();
			finishEventSetup(getView());
			if (events != null) {
				resetListAdapter();
				if (dimOldEvents) {
					setListScroll();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		boolean useSort = false;
		// A missing or blank value means no spinner; Boolean.parseBoolean is true only for "true",
		// ignoring case.
		String useSortString = getArguments().getString(USE_SORT_FILTER_IEP);
		if (useSortString != null && useSortString.trim().length() > 0) {
			useSort = Boolean.parseBoolean(useSortString);
		}
		if (useSort) {
			setupOptionsSpinner(menu);
		}
	}

	private void setupOptionsSpinner(Menu menu) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Spinner spinner = (Spinner) layoutInflater.inflate(
				R.layout.spinner_schedule, null);

		String sortSetting = getArguments().getString(DEFAULT_ORDER_IEP);
		if (sortSetting != null && sortSetting.equalsIgnoreCase(DEFAULT_ORDER_ALPHA)) {
			// Index 1 matches the listener's mapping below, where 0 sorts by time and anything
			// else sorts alphabetically.
			spinner.setSelection(1);
		}

		menu.add(Menu.NONE, 1321344, Menu.NONE, "Order By")
				.setActionView(spinner)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Each selection sorts both lists in place, so the order holds after switching the toggle,
		// and then refreshes the shared adapter.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "sort item selected:" + position);
				if (position == 0) {
					// sort by time
					sortEvents(compareTime);
				} else {
					// sort by alpha
					sortEvents(compareAlpha);
				}
				scheduleAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	private void sortEvents(Comparator<Event> comparator) {
		if (events != null) {
			Collections.sort(events, comparator);
		}

		if (myEvents != null) {
			Collections.sort(myEvents, comparator);
		}
	}

	// show the third custom line of the event.
	// it can either be the event location or a custom
	// property value
	private void setupCustomLocationLine() {
		// eventProperties is filled only when show_locations_on_events is true and
		// location_property is non-blank; otherwise getThirdRowText falls back to the base
		// adapter's text.
		boolean showLocation = getResources().getBoolean(
				R.bool.show_locations_on_events);
		if (showLocation) {
			Log.d(TAG, "show location is true");
			String propertyName = getString(R.string.location_property);
			Log.d(TAG, "is property name null?" + (propertyName == null));
			if (propertyName != null && propertyName.trim().length() > 0) {
				Log.d(TAG, "looking for property name:" + propertyName);
				eventProperties = ItemManager
						.getItemExtraProperties(propertyName);
			}
		}
	}

	// override this for schedules if you want to filter them by key words
	protected void setupSearchFilters() {
	}

	/**
	 * Headers come first, then the toggle; when the toggle is shown, setupToggle may switch
	 * mySchedule to true from the checked button. In my schedule mode the bookmark adapter is
	 * bound last. resetListAdapter, which follows whenever events is non-null, rebinds according
	 * to itemTypes.
	 */
	private void finishEventSetup(View view) {

		setupHeaders(view);

		if (!mySchedule) {
			Log.d(TAG, "not my schedule, setup toggle");
			setupToggle(view);
		} else {
			// A fragment that opens in my schedule mode has its toggle fixed on the right button
			// and hidden, so the user cannot leave that mode.
			RadioGroup group = (RadioGroup) view.findViewById(R.id.toggle);
			group.check(R.id.rightButton);
			group.setVisibility(View.GONE);
		}

		Log.d(TAG, "view my schedule?" + mySchedule);

		if (mySchedule) {
			if (!itemTypes.contains("Url")) {
				Log.d(TAG, "get my events schedule adapter");
				setListAdapter(getNewScheduleAdapter(myEvents));
			} else if (itemTypes.contains("Url")) {
				Log.d(TAG, "get url list adapter");
			}

			bookmarkAdapter.init(getActivity(), getRootItem(), favoritesList,
					MenuAdapter.MenuType.BOOKMARK);
			setListAdapter(bookmarkAdapter);

		} else {

			setListAdapter(getNewScheduleAdapter(events));
		}

		setupListUI();

	}

	/**
	 * Used by DownloadMenuItems.onPostExecute, which has no view argument to pass.
	 */
	private void finishEventSetup() {
		finishEventSetup(getView());
	}

	/**
	 * Re-initialises the shared adapter with the current hasMoreEvents, eventProperties,
	 * dimOldEvents and mySchedule, so those must be set before the call; every call returns the
	 * same instance.
	 */
	public ScheduleAdapter getNewScheduleAdapter(List<Event> events) {
		Log.d(TAG, "get new schedule adapter. is events null?"
				+ (events == null));
		scheduleAdapter.init(getActivity(), getRootItem(), events,
				hasMoreEvents, eventProperties, this, dimOldEvents, mySchedule);
		return scheduleAdapter;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) stops the loader if it is still running after the fragment is destroyed;
		// its onPostExecute is then not called.
		if (menuTask != null) {
			menuTask.cancel(true);
		}
	}

	private void populateMyEvents() {
		// Replaces the static list, so every instance of the fragment sees the reload.
		myEvents = eventSvc.getMyScheduleEvents();
	}

	private void populateBookmarks() {
		favoritesList = ItemManager.getBookmarks();
	}

	/**
	 * Loads the events, trims them to the events limit if there is one, and
	 * works out whether my schedule should be shown.
	 */
	private void populateEvents() {
		events = getEvents();
		eventsPosition = 0;

		// The resource check runs only when the limit is not -1. Example: with limit 50 and 120
		// events, the first 50 are kept and hasMoreEvents is true; with 50 or fewer, nothing is
		// trimmed and it is false.
		if (eventsLimit != -1
				&& getResources().getBoolean(R.bool.has_event_limit)) {
			if (events.size() > eventsLimit) {
				events = events.subList(0, eventsLimit);
				hasMoreEvents = true;
			} else {
				hasMoreEvents = false;
			}
		} else {
			hasMoreEvents = false;
		}

		noEvents = new ArrayList<Event>();

		// A "myschedule" schedule type always forces my schedule mode; any other type falls back
		// to the ShowMySchedule argument, default false, which resets any earlier toggle choice.
		if (scheduleType != null) {
			if (scheduleType.equals("myschedule")) {
				mySchedule = true;
			} else {
				mySchedule = getArguments().getBoolean("ShowMySchedule", false);
			}

		} else {
			mySchedule = getArguments().getBoolean("ShowMySchedule", false);
		}

	}

	/**
	 * Full event list for the regular view; populateEvents calls size() on it, so it must not be
	 * null.
	 */
	public abstract List<Event> getEvents();

	/**
	 * One page of events starting at the given offset. GetMoreEventsTask asks for limit + 1 rows
	 * and removes the last one, so the returned list must be mutable.
	 */
	public abstract List<Event> getEvents(int position, int limit);

	/**
	 * onActivityCreated calls this form, so a type set through the string overload before then is
	 * replaced by the argument value.
	 */
	public void setScheduleType() {
		scheduleType = getArguments().getString("ScheduleType");
	}

	// to set via code instead of via bundle
	public void setScheduleType(String type) {
		scheduleType = type;
	}

	private void setupHeaders(View view) {

		LinearLayout scheduleLayout = (LinearLayout) view
				.findViewById(R.id.schedule_layout);

		// A static header row is shown only when has_stationary_headers is true and the fragment
		// is a tab; it is looked up by the same "Id" argument as rootId.
		if (getResources().getBoolean(R.bool.has_stationary_headers)
				&& getArguments().getBoolean("isTab", false)) {
			Item header = eventSvc.getHeaderRow(getArguments().getInt(
					"Id", 0));
			if (header != null) {
				setupStaticHeader(scheduleLayout, header);
			}
		}

	}

	private void setupBackground() {
		// Needs the fragment's view, which exists by the time onActivityCreated runs, since that
		// comes after onCreateView.
		View scheduleLayout = getView().findViewById(R.id.root_layout);
		setupBackground(scheduleLayout);
	}

	private void setupListUI() {

		lv = getListView();
		
		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		lv.setDivider(cd);
		// divider_height must hold a plain integer string, or parseInt throws
		// NumberFormatException.
		lv.setDividerHeight(Integer.parseInt(getString(R.string.divider_height)));
		
		// A transparent cache hint stops the list from painting a solid color behind rows while it
		// scrolls over a custom background.
		lv.setCacheColorHint(Color.TRANSPARENT);

		setupListItemClick();

	}

	private void setListScroll() {
		int scrollPoint = 0;
		int i = 0;

		// Finds the first event still running. Example: with end times 9:00, 11:00 and 13:00 and
		// now at 12:00, the scroll point is 2. If every event has ended, it stays 0 and the list
		// stays at the top.
		for (Event event : events) {
			Log.d(TAG, "looking at event:" + event.getName() + " compare end:" + event.getEndDate().getTime() + " to now: " + now.getTime());
			
			if (event.getEndDate().after(now)) {
				scrollPoint = i;
				break;
			}
			i++;
		}

		Log.d(TAG, "scroll point is " + scrollPoint);

		// Falls back to this fragment's list if the shared reference has not been set yet.
		if (lv == null) {
			lv = getListView();
		}

		lv.setSelectionFromTop(scrollPoint, 0);

	}

	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		handleListItemClick(position);
	}

	/**
	 * Routes list item clicks to the shared click handler.
	 */
	private void setupListItemClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleListItemClick(position);

			}
		});
	}

	private void handleListItemClick(int position) {
		// Positions index the list that is currently visible: saved events in my schedule mode,
		// all events otherwise.
		List<Event> currVisEvents;
		if (mySchedule) {
			currVisEvents = myEvents;
		} else {
			currVisEvents = events;
		}

		// a Url schedule's my schedule list shows bookmarks only
		int numEvents = (mySchedule && itemTypes.contains("Url")) ? 0 : currVisEvents.size();

		// Positions below the event count open an event. Past it, the click either opens a
		// bookmark (in Url my schedule mode) or hits the "More" row.
		if (position < numEvents) {
			boolean isClickable = getResources().getBoolean(
					R.bool.events_have_pages);

			// When events_have_pages is false, event rows open nothing.
			if (isClickable) {
				Intent intent = new Intent();
				Log.d(TAG, "cell " + position + " clicked");
				Event row = currVisEvents.get(position);

				if (row != null) {

					// A grouped row opens a nested schedule for its item, passing on this
					// fragment's Date and NumDays arguments; isOneDay overrides NumDays with 1.
					if (row.isGrouped()) {
						// open a new schedule with the child events of the
						// clicked item
						intent = new Intent(getActivity(),
								ScheduleActivity.class);
						int itemId = Integer.valueOf(row.getItemId());
						int numDays = getArguments().getInt("NumDays", 0);
						Calendar date = (Calendar) getArguments()
								.getSerializable("Date");

						intent.putExtra("ItemId", itemId);
						intent.putExtra("NumDays", numDays);

						if (isOneDay) {
							intent.putExtra("NumDays", 1);
						}

						intent.putExtra("Date", date);

					} else {
						// Other rows open the screen that the navigation manager picks for the
						// event, with start, end, location and mode extras for that screen.
						intent = Factory.getNavigationManager()
								.getIntentForItem(row);
						// Expired event handler
						if (row.isExpired()) {
							intent.putExtra("Expired", true);
						}

						// set the event extras here
						intent.putExtra("EventPosition", position);
						intent.putExtra("StartDate", row.getStartDateString());
						intent.putExtra("StartTime", row.getStartTimeString());
						intent.putExtra("EndDate", row.getEndDate());
						intent.putExtra("Location", row.getLocationName());
						intent.putExtra("MySchedule", mySchedule);

					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}
		} else if (mySchedule && itemTypes.contains("Url")) {
			// Here numEvents is 0, so position indexes favoritesList directly and opens the
			// bookmark's URL.
			Intent intent = new Intent();
			Bookmark row = null;
			if (favoritesList.size() > 0) {
				row = (Bookmark) favoritesList.get(position);
			}
			if (row != null) {
				intent = new Intent(getActivity(), UrlActivity.class);
				intent.putExtra("Content", row.getUrl());
			}
			if (intent != null) {
				startActivity(intent);
			}
		} else {
			// The only other row is the "More" row at index events.size(). An empty list shows one
			// placeholder row instead (see getCount), and the numEvents check keeps that row from
			// starting a page load.
			if (numEvents > 0) {
				// get more events
				GetMoreEventsTask task = new GetMoreEventsTask();
				task.execute((Void) null);

			}
		}

	}

	private void setupToggle(View view) {
		Log.d(TAG, "setup toggle");
		RadioGroup group = (RadioGroup) view.findViewById(R.id.toggle);

		// populateEvents may have reset mySchedule from the arguments. Reading the checked button
		// back restores the user's last toggle choice after each refresh.
		if (mySchedule) {
			group.check(R.id.rightButton);
		}

		if (group.getCheckedRadioButtonId() == R.id.rightButton) {
			mySchedule = true;
		}

		// check if we are in a custom AppDomain
		boolean hasMultipleDomains = getResources().getBoolean(
				R.bool.has_multiple_domains);

		// With multiple domains, drawables named custom_toggle_left and custom_toggle_right,
		// looked up for the current domain, replace the buttons' backgrounds.
		if (hasMultipleDomains) {

			Drawable toggleLeftDrawable = getResources().getDrawable(
					AppDomain.getResID(LibraryApplication.context,
							"custom_toggle_left", "drawable"));
			Drawable toggleRightDrawable = getResources().getDrawable(
					AppDomain.getResID(LibraryApplication.context,
							"custom_toggle_right", "drawable"));

			if (toggleLeftDrawable != null) {
				Button toggleLeftButton = (Button) group
						.findViewById(R.id.leftButton);

				if (toggleLeftButton != null) {
					// set new background drawable
					DrawableWrapper.setBackgroundDrawable(toggleLeftButton,
							toggleLeftDrawable);
				}
			}

			if (toggleRightDrawable != null) {
				Button toggleRightButton = (Button) group
						.findViewById(R.id.rightButton);

				if (toggleRightButton != null) {
					// set new background drawable
					DrawableWrapper.setBackgroundDrawable(toggleRightButton,
							toggleRightDrawable);
				}
			}

		}

		// A toggle change sets the mode and runs a full refreshSchedule, so all lists are
		// reloaded, not just rebound.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rightButton) {
					mySchedule = true;
				} else {
					mySchedule = false;
				}

				refreshSchedule();
			}
		});
	}

	private void resetListAdapter() {

		TextView instructionView = (TextView) getView().findViewById(
				R.id.instructions);
		LinearLayout filterBar = (LinearLayout) getView().findViewById(
				R.id.filter_bar_layout);

		// diff for myschedule...
		if (scheduleType != null && scheduleType.equals("myschedule")) {
			mySchedule = true;
		}

		if (mySchedule) {
			if (!itemTypes.contains("Url")) {
				// With no saved events, the adapter shows only its placeholder row, and the
				// instructions text is shown with a check icon inline.
				if (myEvents.size() == 0) {
					Log.d(TAG, "reset list adapter no events");
					setListAdapter(getNewScheduleAdapter(noEvents));
					instructionView.setVisibility(View.VISIBLE);

					SpannableStringBuilder builder = new SpannableStringBuilder();
					builder.append(getString(R.string.my_schedule_instructions_1));
					builder.append("  ");
					// The icon replaces the first of the second pair of spaces. Example: if part 1
					// is "Tap" (3 chars), lengthOfPart1 is 5, and the span covers index 5, leaving
					// one space on each side of the icon.
					int lengthOfPart1 = builder.length();
					builder.append("  ");
					builder.append(getString(R.string.my_schedule_instructions_2));

					Drawable d1 = getResources().getDrawable(
							R.drawable.com_check_inline);
					// An ImageSpan draws its drawable within the drawable's bounds, so without
					// bounds the icon would not show.
					d1.setBounds(0, 0, d1.getIntrinsicWidth(),
							d1.getIntrinsicHeight());
					ImageSpan myImage;
					myImage = new ImageSpan(d1);
					builder.setSpan(myImage, lengthOfPart1, lengthOfPart1 + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					instructionView.setText(builder);

				} else {
					instructionView.setVisibility(View.GONE);
					Log.d(TAG, "reset list adapter my events");
					setListAdapter(getNewScheduleAdapter(myEvents));
				}
				// In my schedule mode the filter bar is hidden unless filter_schedule is true; in
				// the regular view it is shown only when filter_schedule is true.
				if (filterBar != null
						&& !getResources()
								.getBoolean(R.bool.filter_schedule)) {
					filterBar.setVisibility(View.GONE);
				}
			} else if (itemTypes.contains("Url")) {
				// Passing this as the delegate routes the bookmark rows' toggles to
				// toggleBookmark.
				bookmarkAdapter.init(getActivity(), getRootItem(),
						favoritesList, MenuAdapter.MenuType.BOOKMARK, this);
				setListAdapter(bookmarkAdapter);
			}
		}

		else {
			instructionView.setVisibility(View.GONE);
			
			setListAdapter(getNewScheduleAdapter(events));

			if (filterBar != null
					&& getResources().getBoolean(R.bool.filter_schedule)) {

				filterBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		boolean doDelete = false;

		// Context item 0 takes the pressed row out of my schedule and reports the event handled;
		// any other id goes to the superclass.
		switch (item.getItemId()) {

		case 0:
			doDelete = true;
			changeMyScheduleState(menuInfo.position, false);
			break;

		default:
			return super.onContextItemSelected(item);

		}

		return doDelete;
	}

	/**
	 * Adds or removes Events to the My Events list.
	 * 
	 * @param position
	 *            of the event
	 * @param delete
	 *            pass in true to refresh the list adapter afterwards, false
	 *            if just changing checked or arrow state
	 */
	@Override
	public void changeMyScheduleState(final int position, final boolean delete) {
		Log.d(TAG, "changing my schedule state: delete?: " + delete);

		Event row;
		// position must index the list visible in the current mode, matching how the adapter was
		// bound.
		if (mySchedule) {
			row = myEvents.get(position);
		} else {
			row = events.get(position);
		}

		// is this thing saved already?
		boolean inMySchedule = row.getMySchedule();
		Log.d(TAG, "inMySchedule?: " + inMySchedule);

		if (!inMySchedule) {
			// find the location of the event to insert into My Schedule
			int i = -1;
			long newEventEpoch = row.getEpoch();
			// Finds the insert index by epoch. Example: for saved epochs 100, 200, 300 and a new
			// epoch of 250, the loop stops at i = 2, so the new event goes before 300. A later
			// epoch than all runs i up to the size and appends; an equal epoch goes before the
			// existing one.
			for (long iterEventEpoch = 0; iterEventEpoch < newEventEpoch;) {
				i++;
				if (i >= myEvents.size()) {
					break;
				}
				iterEventEpoch = myEvents.get(i).getEpoch();
			}
			
			// check app domain setting for local native calendar reminders
			String reminderSetting = LibraryApplication.getAppDomainSetting("scheduledremindertype");
			boolean remindersEnabled = false;
			
			// Calendar reminders are enabled only when the domain setting is "localnative",
			// ignoring case.
			if(reminderSetting != null && reminderSetting.trim().length() > 0){
				if(reminderSetting.equalsIgnoreCase("localnative")){
					remindersEnabled = true;
				}
			}
			
			// if remindersEnabled is true, add to the external calendar
			if (!inMySchedule && Build.VERSION.SDK_INT >= 14 && remindersEnabled) {
				getEventSvc().handleExternalCalendarAdd(getActivity(), row);
			}
			// The flag is set on the event object itself, so the regular view's check state
			// follows it.
			row.setMySchedule(true);
			myEvents.add(i, row);
			eventSvc.updateMySchedule(row.getEventId(), true);

		} else {
			// Matching by event id removes the saved copy even when row is a different object,
			// such as one taken from events.
			for (int i = 0; i < myEvents.size(); i++) {
				if (myEvents.get(i).getEventId() == row.getEventId()) {
					myEvents.remove(i);
					eventSvc.updateMySchedule(row.getEventId(), false);

				}

				// Once the last saved event is gone while my schedule is showing, the adapter is
				// rebound to the empty list so the placeholder row appears.
				if (myEvents.size() == 0 && mySchedule) {
					setListAdapter(getNewScheduleAdapter(noEvents));
				}
			}

			row.setMySchedule(false);
		}

		// Only the delete path notifies the adapter; the check-arrow path relies on the button's
		// own checked state to show the change.
		if (delete) {
			((ScheduleAdapter) getListView().getAdapter())
					.notifyDataSetChanged();
		}

	}

	@Override
	public void toggleBookmark(int position) {
		// The favorite is cleared first and the list is then reloaded, so the rebuilt adapter no
		// longer includes it.
		removeBookmark(position);
		populateBookmarks();
		// update list immediately
		bookmarkAdapter.init(getActivity(), getRootItem(), favoritesList,
				MenuAdapter.MenuType.BOOKMARK, this);
		lv.setAdapter(bookmarkAdapter);
	}

	private void removeBookmark(int position) {

		Log.d(TAG, "toggle favorite");
		Bookmark row = (Bookmark) favoritesList.get(position);
		// The favorite is cleared by its URL and name.
		ItemManager.setFavorite(row.getUrl(), row.getName(), false);

	}

	private class GetMoreEventsTask extends
			AsyncTask<Void, Void, List<Event>> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate progress dialog stays up until onPostExecute dismisses it.
			dialog = ProgressDialog.show(getActivity(), "", "Getting events...",
					true);
		}

		@Override
		protected List<Event> doInBackground(Void... params) {

			List<Event> newEvents;
			// eventsPosition counts loaded pages and is bumped before the fetch, so the first
			// "More" click loads page 1, not page 0 again. It is reset when populateEvents
			// reloads the list, so paging restarts with the list.
			eventsPosition++;

			// With a limit of 50, the first click asks for up to 51 events starting at offset 50,
			// and the second for up to 51 starting at offset 100.
			newEvents = getEvents(eventsPosition * eventsLimit, eventsLimit + 1);

			return newEvents;
		}

		@Override
		protected void onPostExecute(final List<Event> newEvents) {

			super.onPostExecute(newEvents);

			// check for more events
			if (newEvents.size() >= eventsLimit + 1) {
				// Example with a limit of 50: 51 returned means the flag is set, the 51st is
				// dropped and 50 are appended; 30 returned means the flag is cleared and all 30
				// are appended.
				hasMoreEvents = true;
				// remove the last event, it was just there for hasMoreEvents
				newEvents.remove(newEvents.size() - 1);
			} else {
				hasMoreEvents = false;
			}

			events.addAll(newEvents);

			if (lv != null) {
				// refresh the listview, whose "More" row follows the new flag
				ScheduleAdapter adapter = (ScheduleAdapter) lv.getAdapter();
				// The adapter was initialised with the old flag, and its getCount reads this field
				// to decide whether to add the "More" row.
				adapter.hasMoreEvents = hasMoreEvents;
				adapter.notifyDataSetChanged();
			}

			dialog.dismiss();
		}

	}

	/**
	 * The one injected instance is reconfigured through init on every bind. It shows events with a
	 * check or next arrow in the regular view, and a delete button in my schedule mode.
	 */
	public static class ScheduleAdapter extends AbstractScheduleAdapter {

		private static final String TAG = "ScheduleAdapter";
		boolean hasMoreEvents;
		boolean dimOldEvents;
		Map<Integer, String> eventProperties;
		AlphabetIndexer alphaIndexer;

		private Drawable expiredBackground;
		private boolean mySchedule;

		Date now;

		@Inject
		public ScheduleAdapter(Context context) {
			super(context);
		}

		public void init(Context context, Item rootItem, List<Event> events,
				boolean hasMoreEvents,
				Map<Integer, String> eventProperties,
				ScheduleToggleDelegate delegate, boolean dimOldEvents, boolean mySchedule) {

			setupAdapter(context, rootItem, events, hasMoreEvents,
					eventProperties, delegate, dimOldEvents, mySchedule);

		}

		/*
		 * delegate handles the my schedule toggles
		 */
		private void setupAdapter(Context context, Item rootItem,
				List<Event> events, boolean hasMoreEvents,
				Map<Integer, String> eventProperties,
				ScheduleToggleDelegate delegate, boolean dimOldEvents, boolean mySchedule) {
			super.setupAdapter(rootItem, events, context, delegate);
			super.init(rootItem);
			this.hasMoreEvents = hasMoreEvents;
			this.eventProperties = eventProperties;

			this.dimOldEvents = dimOldEvents;
			this.mySchedule = mySchedule;
			
			// take the local wall-clock time as a GMT date to compare event times against
			Calendar local = new GregorianCalendar();
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
			// Recomputed on every init, so dimming and hidden arrows use the time of the latest
			// rebind.
			cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE), 
				local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
			now = cal.getTime();
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 covers any row past the data: the "More" row, or the lone placeholder row
			// when the list is empty.
			return position < (menuItems.size()) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {

			// Example: 50 events with more pages give 51 rows, 50 events without give 50, and an
			// empty list gives 1 placeholder row. My schedule mode never adds the "More" row.
			int size = menuItems.size();

			if (size == 0) {
				size = 1;
			} else {

				if (hasMoreEvents && !mySchedule) {
					// then we add one more to show the "More" button
					size++;
				}
			}
			return size;
		}

		@Override
		public void setupScheduleRow(int position, View convertView, Event row,
				EventViewHolder eventHolder) {
			
			
			if (mySchedule) {
				setupMyScheduleRow(position, convertView, eventHolder);
			} else {
				setupRegularScheduleRow(row, position, convertView, eventHolder);
			}
		}

		@Override
		public void setupRegularScheduleRow(Event row, final int position,
				View convertView, EventViewHolder eventHolder) {
			

			// set checkbox state and listener (if not in my schedule)
			if (row.isGrouped()
					|| !dimOldEvents
					|| (row == null || row.getEndDate() == null || !row
							.getEndDate().before(now))) {

				boolean inMySchedule = row.getMySchedule();

				// check box
				eventHolder.nextarrow.setVisibility(View.VISIBLE);

				if (inMySchedule) {
					eventHolder.nextarrow.setButtonDrawable(ctx.getResources()
							.getDrawable(R.drawable.event_checkarrow));
					eventHolder.nextarrow.setBackgroundDrawable(null);
					eventHolder.nextarrow.setChecked(true);
				} else {
					if (row.isGrouped()) {
						eventHolder.nextarrow.setButtonDrawable(ctx
								.getResources().getDrawable(
										R.drawable.com_nextarrow));
						eventHolder.nextarrow.setBackgroundDrawable(null);
					} else {
						eventHolder.nextarrow.setButtonDrawable(ctx
								.getResources().getDrawable(
										R.drawable.event_checkarrow));
						eventHolder.nextarrow.setBackgroundDrawable(null);
						eventHolder.nextarrow.setChecked(false);
					}
				}
			} else {
				eventHolder.nextarrow.setVisibility(View.GONE);
			}

			// set listeners for scheduling
			if (!row.isGrouped()) {
				eventHolder.nextarrow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Passing false skips the adapter refresh; the button's own checked state
						// shows the change.
						toggleDelegate.changeMyScheduleState(position, false);
					}
				});

			} else {
				eventHolder.nextarrow.setOnClickListener(null);
			}

		}

		@Override
		public String getThirdRowText(Event row) {
			String text;
			// Looks up the property text by the row's id and removes one trailing comma, so "Hall
			// A," becomes "Hall A". A missing map or entry falls back to the base text.
			if (eventProperties != null) {
				text = eventProperties.get(row.getId());

				if (text != null) {

					// trim off trailing comma
					if (text.charAt(text.length() - 1) == ',') {
						text = text.substring(0, text.length() - 1);
					}

					return text;
				}
			}

			return super.getThirdRowText(row);
		}

		private void setupMyScheduleRow(final int position, View convertView,
				final EventViewHolder eventHolder) {

			
			boolean isClickable = ctx.getResources().getBoolean(
					R.bool.events_have_pages);

			// In my schedule mode each row gets a delete button. Its click passes true, so
			// changeMyScheduleState refreshes the list and the removed row disappears.
			if (mySchedule) {
				Log.d(TAG, "looking at my schedule");
				eventHolder.nextarrow.setButtonDrawable(ctx.getResources()
						.getDrawable(R.drawable.delete_btn));
				eventHolder.nextarrow.setBackgroundDrawable(null);

				// set listener
				eventHolder.nextarrow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						eventHolder.nextarrow.toggle();
						toggleDelegate.changeMyScheduleState(position, true);
					}
				});
			} else {
				if (isClickable) {
					eventHolder.nextarrow.setButtonDrawable(ctx.getResources()
							.getDrawable(R.drawable.com_nextarrow));
					eventHolder.nextarrow.setBackgroundDrawable(null);
				} else {
					eventHolder.nextarrow.setButtonDrawable(null);
					eventHolder.nextarrow.setBackgroundDrawable(null);
				}
			}

		}

		/*
		 * Used here to set background image of event row to image for
		 * expired events
		 */
		@Override
		protected View setBackground(Item item, View convertView) {

			Event event = (Event) item;

			// Rows that ended before now get the domain's event_expired drawable when dimming is
			// on. The drawable is looked up once and cached; a resource id of 0 means there is
			// none, and the default background is used.
			if (dimOldEvents
					&& (event != null && event.getEndDate() != null && event
							.getEndDate().before(now))) {
				if (expiredBackground == null) {
					// get expired background
					String filename = "event_expired";
					int resId = AppDomain.getResID(
							ctx.getApplicationContext(), filename, "drawable");

					if (resId != 0) {
						expiredBackground = ctx.getResources()
								.getDrawable(resId);
					}
				}

				if (expiredBackground != null) {
					DrawableWrapper.setBackgroundDrawable(convertView,
							expiredBackground);
				} else {
					convertView = super.setBackground(event, convertView);
				}

			} else {
				convertView = super.setBackground(event, convertView);
			}

			return convertView;
		}
	}

	/**
	 * Loads events, saved events and bookmarks off the main thread behind a "Loading..." dialog,
	 * then does all view setup and rebinding in onPostExecute on the main thread.
	 */
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void> {
		private ProgressDialog itemsLoadingDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			itemsLoadingDialog = new ProgressDialog(getActivity());
			itemsLoadingDialog.setMessage("Loading...");
			itemsLoadingDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			populateEvents();
			populateMyEvents();
			populateBookmarks();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// View setup comes before the rebind and the scroll, matching the order of the direct
			// path in refreshSchedule.
			finishEventSetup();

			if (events != null) {
				resetListAdapter();

				if (dimOldEvents) {
					setListScroll();
				}
			}
			itemsLoadingDialog.dismiss();
		}

	}
}
