/*
 * Robolectric tests of the schedule screens, driven through the intents the navigation manager
 * builds for items. Before each test content() writes a festival fixture: a schedule item with two
 * event items, a location item, and three occurrences, one for the opening and two for the
 * concert. Tests build activities with setup() and then poll through the open and openMenu
 * helpers, because the lists are filled after the activity starts. Assertions read the fragment's
 * list adapter and its menuItems. RoboGuice is reset after every test, and the sync test deletes
 * the database it filled, so that state does not carry into later tests.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.SocialContent;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.zenvevia.amp.standin.ContentServer;


import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import roboguice.RoboGuice;

/** Each schedule type opens from its item on synced events, and My Schedule keeps what is added. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialScheduleTest {
	/**
	 * Item ids of the fixture: OPENING and CONCERT are created as children of SCHEDULE, and STAGE
	 * as a top-level location item. Tests that need more items use ids outside this range, so
	 * these are not overwritten.
	 */
	private static final int SCHEDULE = 9100, OPENING = 9101, CONCERT = 9102, STAGE = 9110;
	/**
	 * Occurrence ids passed to SocialContent.event; the two concert ids are the same event item on
	 * two different days.
	 */
	private static final int EV_OPENING = 9201, EV_CONCERT_1 = 9202, EV_CONCERT_2 = 9203;

	@Before
	public void content() {
		// The fifth argument is the parent item (0 for top level) and the last is the position
		// under it, so OPENING sorts before CONCERT under SCHEDULE.
		CoreContent.item(SCHEDULE, "Festival", "schedule", "<p>" + "Festival" + "</p>", 0, 1);
		CoreContent.item(OPENING, "Opening", "event", "<p>" + "Opening" + "</p>", SCHEDULE, 1);
		CoreContent.item(CONCERT, "Concert", "event", "<p>" + "Concert" + "</p>", SCHEDULE, 2);
		CoreContent.item(STAGE, "Main Stage", "location", "<p>" + "Main Stage" + "</p>", 0, 2);
		// Gives STAGE coordinates; the locations view later lists Main Stage as its first row.
		CoreContent.location(STAGE, "Main Stage", 40.0, -75.0);
		// Arguments are the occurrence id, event item, location item, day and hours. Day 1 is
		// tomorrow, as the day views below show, and hour 10 is the start that the My Schedule
		// test expects as tomorrow at 10:00.
		SocialContent.event(EV_OPENING, OPENING, STAGE, 1, 10, 11);
		SocialContent.event(EV_CONCERT_1, CONCERT, STAGE, 1, 20, 22);
		// Same item and hours as EV_CONCERT_1 but on day 2, so a day view of tomorrow shows two
		// events and a search from the day after finds only this one.
		SocialContent.event(EV_CONCERT_2, CONCERT, STAGE, 2, 20, 22);
	}

	@After
	public void reset() {
		// Drops the injector built for this test, so singletons it created are not handed to the
		// next one.
		RoboGuice.util.reset();
	}

	/**
	 * Creates a schedule item under scheduleId with both fixture events as children. It writes the
	 * scheduletype and calendartype properties only when they are non-null, and null tests the
	 * default. It returns the class name of the activity the navigation manager chooses. The
	 * instanceof check also fails when getFragment returns null.
	 */
	private static String target(int scheduleId, String scheduleType, String calendarType) {
		CoreContent.item(scheduleId, "Schedule " + scheduleType, "schedule", "<p>" + "Schedule " + scheduleType + "</p>", 0, 3);
		CoreContent.child(scheduleId, OPENING, 1);
		CoreContent.child(scheduleId, CONCERT, 2);
		if (scheduleType != null) {
			CoreContent.iep(scheduleId, "scheduletype", scheduleType);
		}
		if (calendarType != null) {
			CoreContent.iep(scheduleId, "calendartype", calendarType);
		}
		Intent intent = Factory.getNavigationManager().getIntentForItem(scheduleId);
		// as a home tab the screen is shown by its fragment of the same name
		assertTrue(Factory.getNavigationManager().getFragment(intent) instanceof Fragment);
		return intent.getComponent().getClassName();
	}

	/**
	 * Runs the activity through create, start and resume via setup(), then waits for its schedule
	 * fragment.
	 */
	private static AbstractScheduleFragment open(Class<? extends FragmentActivity> type, Intent intent) throws Exception {
		return open(Robolectric.buildActivity(type, intent).setup().get());
	}

	/**
	 * Polls through CoreContent.waitFor until the fragment in android.R.id.content exists and has
	 * its adapter. The one-element array carries the fragment out of the anonymous class, whose
	 * captured locals must be effectively final. A fragment that never loads makes waitFor return
	 * false, and the assertion fails.
	 */
	private static AbstractScheduleFragment open(final FragmentActivity activity) throws Exception {
		final Fragment[] fragment = new Fragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				fragment[0] = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return fragment[0] != null && ((AbstractScheduleFragment) fragment[0]).getListAdapter() != null;
			}
		}));
		return (AbstractScheduleFragment) fragment[0];
	}

	/**
	 * Waits like open does, but for menu fragments, which report readiness through
	 * isFinishedLoading rather than through an adapter.
	 */
	private static AbstractMenuFragment openMenu(Class<? extends FragmentActivity> type, Intent intent) throws Exception {
		final FragmentActivity activity = Robolectric.buildActivity(type, intent).setup().get();
		final AbstractMenuFragment[] list = new AbstractMenuFragment[1];
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				list[0] = (AbstractMenuFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
				return list[0].isFinishedLoading();
			}
		}));
		return list[0];
	}

	/**
	 * Each case gets its own item id, so the properties of one case do not carry into the next.
	 * With neither property set, the plain ScheduleActivity is chosen, and calendartype shifted
	 * turns a calendar schedule into ShiftedCalendarActivity. The last check shows that an event
	 * item opens as EventFragment.
	 */
	@Test
	public void eachScheduleTypeOpensItsScreen() {
		assertEquals(ScheduleActivity.class.getName(), target(9301, null, null));
		assertEquals(DayEventActivity.class.getName(), target(9302, "daily", null));
		assertEquals(CalendarActivity.class.getName(), target(9303, "calendar", null));
		assertEquals(ShiftedCalendarActivity.class.getName(), target(9304, "calendar", "shifted"));
		assertEquals(MultipleDaysActivity.class.getName(), target(9305, "multipledays", null));
		assertEquals(EventLocationActivity.class.getName(), target(9306, "locations", null));
		Intent event = Factory.getNavigationManager().getIntentForItem(OPENING);
		assertEquals(EventFragment.class, Factory.getNavigationManager().getFragment(event).getClass());
	}

	@Test
	public void syncedEventsShowInTheirSchedule() throws Exception {
		// The finally block stops this server and undoes what the sync wrote, even when an
		// assertion fails.
		ContentServer server = CoreContent.startServer();
		try {
			final CountDownLatch synced = new CountDownLatch(1);
			LoadingService sync = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
					.getInstance(LoadingService.class);
			sync.reset();
			// Only finishedLoading does anything: it releases the latch the test thread waits on.
			// The other callbacks are empty.
			sync.launchWebServices(new LoadingDelegate() {
				public void updateWebservice(int progress, int max) {
				}

				public void finishedLoading() {
					synced.countDown();
				}

				public void handleError() {
				}

				public boolean hadError() {
					return false;
				}
			});
			// Bounds the wait, so a stalled sync fails the test instead of hanging it.
			assertTrue(synced.await(30, TimeUnit.SECONDS));
			// the schedule item of the content file: two events, one and three days ahead
			List<Event> rows = ((AbstractScheduleFragment.ScheduleAdapter) open(ScheduleActivity.class,
					Factory.getNavigationManager().getIntentForItem(3)).getListAdapter()).menuItems;
			assertEquals(2, rows.size());
			assertEquals("Opening Concert", rows.get(0).getName());
			assertEquals("Main Hall", rows.get(1).getLocationName());
			// Two days in milliseconds: 2 × 86,400,000 = 172,800,000, the gap between events one
			// and three days ahead.
			assertEquals(2 * 86400000L, rows.get(1).getEpoch() - rows.get(0).getEpoch());
		} finally {
			server.stop();
			// Resets the app domain id to the value in the app's resources for the tests that
			// follow.
			AppDomain.setAppDomainID(RuntimeEnvironment.getApplication().getString(R.string.app_domain_id));
			// the synced content is not left for the other tests
			DatabaseService db = Factory.getDatabase(false);
			// The delete runs while the database lock is held. The unlock sits in finally, so a
			// failing delete does not leave the lock held.
			db.lock();
			try {
				db.deleteDatabase();
			} finally {
				db.unlock();
			}
		}
	}

	// a schedule view that shows the festival schedule
	private static void view(int viewId, String scheduleType) {
		// schedulesource holds SCHEDULE's id as text, so the view lists the fixture's events; the
		// view item has no children of its own.
		CoreContent.item(viewId, "View " + scheduleType, "scheduleview", "<p>" + "View " + scheduleType + "</p>", 0, 4);
		CoreContent.iep(viewId, "scheduletype", scheduleType);
		CoreContent.iep(viewId, "schedulesource", Integer.toString(SCHEDULE));
	}

	@Test
	public void calendarAndLocationsViewsLeadToTheirEvents() throws Exception {
		view(9303, "calendar");
		FragmentActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				Factory.getNavigationManager().getIntentForItem(9303)).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((CalendarFragment) calendar.getSupportFragmentManager().findFragmentById(android.R.id.content)).showDay(tomorrow);
		Intent day = shadowOf(calendar).getNextStartedActivity();
		assertEquals(DayEventActivity.class.getName(), day.getComponent().getClassName());
		// Two events fall on day 1: EV_OPENING and EV_CONCERT_1.
		assertEquals(2, open(DayEventActivity.class, day).getListAdapter().getCount());

		view(9306, "locations");
		AbstractMenuFragment locations = openMenu(EventLocationActivity.class, Factory.getNavigationManager().getIntentForItem(9306));
		assertEquals("Main Stage", locations.getItem(0).getName());
		// Clicking the stage row starts a schedule of what takes place there. Its two rows match
		// the listing checked in the next test, where the concert's two occurrences share one
		// grouped row.
		locations.handleItemClick(0, 0);
		Intent atStage = shadowOf(locations.getActivity()).getNextStartedActivity();
		assertEquals(2, open(ScheduleActivity.class, atStage).getListAdapter().getCount());
	}

	@Test
	public void scheduleListsGroupDayAndDaysShowTheirEvents() throws Exception {
		Intent intent = Factory.getNavigationManager().getIntentForItem(SCHEDULE);
		AbstractScheduleFragment schedule = open(ScheduleActivity.class, intent);
		List<Event> rows = ((AbstractScheduleFragment.ScheduleAdapter) schedule.getListAdapter()).menuItems;
		// Three occurrences give two rows: the opening, and one concert row that is marked grouped
		// because the concert has two occurrences.
		assertEquals(2, rows.size());
		assertEquals("Opening", rows.get(0).getName());
		assertEquals("Main Stage", rows.get(0).getLocationName());
		// Hour 10 from content(), shown in 12-hour form.
		assertEquals("10:00 AM", rows.get(0).getStartTimeString());
		assertTrue(rows.get(1).isGrouped());

		// the grouped row opens every occurrence of its item
		schedule.onListItemClick(schedule.getListView(), null, 1, 1);
		Intent child = shadowOf(schedule.getActivity()).getNextStartedActivity();
		assertEquals(ScheduleActivity.class.getName(), child.getComponent().getClassName());
		ListAdapter occurrences = open(ScheduleActivity.class, child).getListAdapter();
		assertEquals(2, occurrences.getCount());

		// Copying the intent keeps the item's extras and changes only the target class. The Date
		// extra picks tomorrow, the day of EV_OPENING and EV_CONCERT_1.
		Intent day = new Intent(intent).setClass(schedule.getActivity(), DayEventActivity.class);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		day.putExtra("Date", tomorrow);
		assertEquals(2, open(DayEventActivity.class, day).getListAdapter().getCount());

		Intent days = new Intent(intent).setClass(schedule.getActivity(), MultipleDaysActivity.class);
		// The multiple-days screen yields three adapter rows for the same content.
		assertEquals(3, open(MultipleDaysActivity.class, days).getListAdapter().getCount());
	}

	@Test
	public void moreRowLoadsTheNextPageThenGoes() throws Exception {
		// 51 events under one schedule, one more than a page.
		CoreContent.item(9500, "Long festival", "schedule", "", 0, 5);
		for (int i = 1; i <= 51; i++) {
			CoreContent.item(9500 + i, "Show " + i, "event", "", 9500, i);
			// Occurrence ids 9601 to 9651, all on day 1 at the same hours.
			SocialContent.event(9600 + i, 9500 + i, STAGE, 1, 10, 11);
		}
		org.robolectric.android.controller.ActivityController<ScheduleActivity> controller = Robolectric
				.buildActivity(ScheduleActivity.class, Factory.getNavigationManager().getIntentForItem(9500)).setup();
		final AbstractScheduleFragment schedule = open(controller.get());
		// a page of 50 and the "More" row
		assertEquals(51, schedule.getListAdapter().getCount());
		// Position 50 is the 51st row, the More row after the first 50 events.
		schedule.onListItemClick(schedule.getListView(), null, 50, 50);
		// the last one comes, and no "More" row is left after it
		assertTrue(CoreContent.waitFor(() -> ((AbstractScheduleFragment.ScheduleAdapter) schedule.getListAdapter()).menuItems.size() == 51));
		assertEquals(51, schedule.getListAdapter().getCount());

		// back from an event page: the list starts again at its first page, and "More" loads the
		// next page again
		controller.pause().resume();
		assertTrue(CoreContent.waitFor(() -> ((AbstractScheduleFragment.ScheduleAdapter) schedule.getListAdapter()).menuItems.size() == 50));
		schedule.onListItemClick(schedule.getListView(), null, 50, 50);
		assertTrue(CoreContent.waitFor(() -> ((AbstractScheduleFragment.ScheduleAdapter) schedule.getListAdapter()).menuItems.size() == 51));
	}

	@Test
	public void anEventFindsTheLocationItsRowNames() {
		// Passes the event item's id OPENING, not the occurrence id EV_OPENING, and expects the
		// location of that item's occurrence.
		assertEquals(STAGE, com.zenvevia.amp.lib.locations.LocationInfoManager.getLocationIdForEventId(OPENING));
	}

	@Test
	public void urlScheduleWithoutEventsOpensNoBookmark() throws Exception {
		// A schedule item with no children and empty content.
		CoreContent.item(19800, "Empty", "schedule", "", 0, 6);
		// A bookmark exists, so the test shows that row 0 does not open it when the schedule has
		// no events. The finally block removes the bookmark so other tests do not see it.
		ItemManager.setFavorite("https://localhost/program", "Program", true);
		try {
			Intent intent = Factory.getNavigationManager().getIntentForItem(19800).putExtra("Content", "Url");
			AbstractScheduleFragment schedule = open(ScheduleActivity.class, intent);
			schedule.onListItemClick(schedule.getListView(), null, 0, 0);
			// The click started nothing.
			assertEquals(null, shadowOf(schedule.getActivity()).getNextStartedActivity());
		} finally {
			ItemManager.setFavorite("https://localhost/program", "Program", false);
		}
	}

	@Test
	public void removedBookmarkLeavesTheList() throws Exception {
		ItemManager.setFavorite("https://localhost/program", "Program", true);
		ItemManager.setFavorite("https://localhost/map", "Map", true);
		try {
			Intent intent = Factory.getNavigationManager().getIntentForItem(SCHEDULE).putExtra("Content", "Url")
					.putExtra("ShowMySchedule", true);
			AbstractScheduleFragment mine = open(ScheduleActivity.class, intent);
			// Two bookmarks give two rows, and toggleBookmark on row 0 removes that row from the
			// list at once.
			assertEquals(2, mine.getListView().getAdapter().getCount());
			mine.toggleBookmark(0);
			assertEquals(1, mine.getListView().getAdapter().getCount());
		} finally {
			ItemManager.setFavorite("https://localhost/program", "Program", false);
			ItemManager.setFavorite("https://localhost/map", "Map", false);
		}
	}

	@Test
	public void recycledRowShowsTheTimeAgain() throws Exception {
		// Talk has two occurrences and Walk one, so the list has one grouped and one ungrouped
		// row. Location 0 places them at no location item.
		CoreContent.item(19900, "Talks", "schedule", "", 0, 7);
		CoreContent.item(19901, "Talk", "event", "", 19900, 1);
		CoreContent.item(19902, "Walk", "event", "", 19900, 2);
		SocialContent.event(19911, 19901, 0, 1, 10, 11);
		SocialContent.event(19912, 19901, 0, 2, 10, 11);
		SocialContent.event(19913, 19902, 0, 1, 12, 13);
		AbstractScheduleFragment schedule = open(ScheduleActivity.class, Factory.getNavigationManager().getIntentForItem(19900));
		ListAdapter adapter = schedule.getListAdapter();
		List<Event> rows = ((AbstractScheduleFragment.ScheduleAdapter) adapter).menuItems;
		// The test does not rely on the order of the two rows: grouped is the index of the grouped
		// row and 1 - grouped the other, for example 1 and 0.
		int grouped = rows.get(0).isGrouped() ? 0 : 1;
		assertTrue(rows.get(grouped).isGrouped());
		android.view.View cell = adapter.getView(grouped, null, schedule.getListView());
		// A grouped row hides its time.
		assertEquals(android.view.View.GONE, cell.findViewById(R.id.time).getVisibility());
		// Passing the same cell back as the convert view imitates a recycled row. The ungrouped
		// row must make the time visible again rather than keep the GONE left by the grouped row.
		cell = adapter.getView(1 - grouped, cell, schedule.getListView());
		assertEquals(android.view.View.VISIBLE, cell.findViewById(R.id.time).getVisibility());
	}

	@Test
	public void categoryChooserOpensTheDayOfOneCategory() throws Exception {
		// Only CONCERT gets the Music keyword.
		SocialContent.keyword(9402, "Music", CONCERT);
		// target is used only to create the calendar item 9307, and its return value is ignored.
		// The groupby property is added afterwards, before the activity is built.
		target(9307, "calendar", null);
		CoreContent.iep(9307, "groupby", "keywords");
		FragmentActivity calendar = Robolectric.buildActivity(CalendarActivity.class,
				Factory.getNavigationManager().getIntentForItem(9307)).setup().get();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((CalendarFragment) calendar.getSupportFragmentManager().findFragmentById(android.R.id.content)).showDay(tomorrow);
		// With groupby keywords, choosing a day first starts the category chooser instead of the
		// day list.
		Intent chooser = shadowOf(calendar).getNextStartedActivity();
		assertEquals(CategoriesActivity.class.getName(), chooser.getComponent().getClassName());
		AbstractMenuFragment categories = openMenu(CategoriesActivity.class, chooser);
		assertEquals("Music", categories.getItem(0).getName());
		// Choosing Music opens tomorrow's events with that keyword. Only EV_CONCERT_1 qualifies,
		// since the opening has no keyword and EV_CONCERT_2 falls on day 2.
		categories.handleItemClick(0, 0);
		List<Event> rows = ((AbstractScheduleFragment.ScheduleAdapter) open(DayEventActivity.class,
				shadowOf(categories.getActivity()).getNextStartedActivity()).getListAdapter()).menuItems;
		assertEquals(1, rows.size());
		assertEquals(EV_CONCERT_1, rows.get(0).getEventId());
	}

	@Test
	public void urlScheduleMyScheduleOpensItsBookmarks() throws Exception {
		// Puts EV_OPENING in My Schedule and adds a bookmark; the finally block undoes both.
		new EventManager().updateMySchedule(EV_OPENING, true);
		ItemManager.setFavorite("https://localhost/program", "Program", true);
		try {
			Intent intent = Factory.getNavigationManager().getIntentForItem(SCHEDULE).putExtra("Content", "Url")
					.putExtra("ShowMySchedule", true);
			AbstractScheduleFragment mine = open(ScheduleActivity.class, intent);
			// Row 0 is the bookmark: it opens in UrlActivity with its URL as the Content extra.
			mine.onListItemClick(mine.getListView(), null, 0, 0);
			Intent opened = shadowOf(mine.getActivity()).getNextStartedActivity();
			assertEquals(UrlActivity.class.getName(), opened.getComponent().getClassName());
			assertEquals("https://localhost/program", opened.getStringExtra("Content"));
		} finally {
			new EventManager().updateMySchedule(EV_OPENING, false);
			ItemManager.setFavorite("https://localhost/program", "Program", false);
		}
	}

	@Test
	public void searchFindsEventsByTextKeywordAndDate() throws Exception {
		SocialContent.keyword(9401, "Music", CONCERT);
		Calendar dayAfter = Calendar.getInstance();
		dayAfter.add(Calendar.DAY_OF_MONTH, 2);
		// The text cert matches Concert, and Music is set only on CONCERT, so both concert
		// occurrences are found.
		Intent search = new Intent().putExtra("SearchQuery", "cert").putExtra("Keywords", new String[] { "Music" });
		assertEquals(2, open(ScheduleSearchResultsActivity.class, search).getListAdapter().getCount());
		// Adds a lower date bound of the day after tomorrow. FromMonth comes straight from
		// Calendar.MONTH and so is zero-based. Only EV_CONCERT_2, on day 2, remains.
		search.putExtra("FromYear", dayAfter.get(Calendar.YEAR)).putExtra("FromMonth", dayAfter.get(Calendar.MONTH))
				.putExtra("FromDay", dayAfter.get(Calendar.DAY_OF_MONTH));
		List<Event> found = ((AbstractScheduleFragment.ScheduleAdapter) open(ScheduleSearchResultsActivity.class, search)
				.getListAdapter()).menuItems;
		assertEquals(1, found.size());
		assertEquals(EV_CONCERT_2, found.get(0).getEventId());
	}

	@Test
	public void myScheduleAddAndRemovePersist() throws Exception {
		AbstractScheduleFragment schedule = open(ScheduleActivity.class,
				Factory.getNavigationManager().getIntentForItem(SCHEDULE));
		// Set before the add, so the add also offers the event to the device calendar.
		CoreContent.setting("scheduledremindertype", "localnative");
		// Row 0 is the opening. The second argument false adds it, and true removes it, as at the
		// end of this test.
		schedule.changeMyScheduleState(0, false);
		assertTrue(new EventManager().getMySchedule(EV_OPENING));
		// and it is offered to the device calendar at its local start
		Intent calendarAdd = shadowOf(schedule.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, calendarAdd.getAction());
		assertEquals("Opening", calendarAdd.getStringExtra(CalendarContract.Events.TITLE));
		// The expected begin time is built the same way: tomorrow at 10:00:00.000 in the default
		// time zone. It matches only if the event's local start is used.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		assertEquals(start.getTimeInMillis(), calendarAdd.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		// the event page reached from a menu finds its event and removes it again
		Intent page = Factory.getNavigationManager().getIntentForItem(OPENING);
		assertEquals(EventActivity.class.getName(), page.getComponent().getClassName());
		final FragmentActivity activity = Robolectric.buildActivity(EventActivity.class, page).setup().get();
		final com.zenvevia.amp.lib.EventFragment event = (com.zenvevia.amp.lib.EventFragment) activity
				.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// EventFragment keeps its event id in a private field. The test reads it by reflection and
		// polls until the fragment has resolved the opening's occurrence from the item.
		final java.lang.reflect.Field eventId = com.zenvevia.amp.lib.EventFragment.class.getDeclaredField("eventId");
		eventId.setAccessible(true);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				try {
					return eventId.getInt(event) == EV_OPENING;
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}));
		Thread.sleep(100);
		// updateSchedule toggles. This call removes EV_OPENING, and the next one adds it again and
		// starts a new calendar insert with the same begin time.
		event.updateSchedule(-1);
		assertFalse(new EventManager().getMySchedule(EV_OPENING));

		event.updateSchedule(-1);
		assertEquals(start.getTimeInMillis(), shadowOf(activity).getNextStartedActivity()
				.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The My Schedule list is reached through getScheduleForCategory for SCHEDULE.
		AbstractScheduleFragment mine = open(MyScheduleActivity.class, Factory.getNavigationManager()
				.getScheduleForCategory(ItemManager.getItemForId(SCHEDULE), SCHEDULE, false, null, -1));
		// myEvents is static, so it holds what the last opened My Schedule screen loaded: here,
		// only EV_OPENING.
		assertEquals(1, AbstractScheduleFragment.myEvents.size());
		assertEquals(EV_OPENING, AbstractScheduleFragment.myEvents.get(0).getEventId());
		// true removes row 0, leaving My Schedule empty for later tests.
		mine.changeMyScheduleState(0, true);
		assertTrue(new EventManager().getMyScheduleEvents().isEmpty());
	}
}
