package com.zenvevia.amp.lib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.transfer.MaxRevisionTO;
import com.zenvevia.amp.standin.ContentServer;

import roboguice.RoboGuice;

/** The content sync, run through LoadingService as the launcher runs it, against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
// the JDK's TLS, which the server and the HTTP client use here, cannot start with Conscrypt installed
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DataSyncTest {

	private ContentServer server;

	/**
	 * Reports may arrive on other threads. The latch and the volatile flag make them visible to
	 * the test thread, while launched is set only by the test itself.
	 */
	private static class Delegate implements LoadingDelegate {
		/**
		 * A count of 1, so the first finishedLoading call releases the waiting test.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		volatile boolean error;
		boolean launched;

		@Override
		public void updateWebservice(int progress, int max) {
		}

		@Override
		public void finishedLoading() {
			finished.countDown();
		}

		@Override
		public void handleError() {
			error = true;
		}

		@Override
		public boolean hadError() {
			return error;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = CoreContent.startServer();
		// start from an empty database, as after "restore content"
		CoreContent.emptyDatabase();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// anErrorBodyIsReported switches the domain to 7; this sets it back to the app's
		// configured id.
		AppDomain.setAppDomainID(RuntimeEnvironment.getApplication().getString(com.zenvevia.amp.lib.R.string.app_domain_id));
		// switch the main database back with the domain now, not in a later test's menu load
		Factory.getDatabase(false);
		RoboGuice.util.reset();
	}

	private LoadingService loadingService() {
		return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(LoadingService.class);
	}

	private Delegate sync() throws InterruptedException {
		Delegate delegate = new Delegate();
		LoadingService service = loadingService();
		// Every launch is preceded by reset on the same service instance.
		service.reset();
		// False means the sync never started. There is then nothing to await, and the delegate is
		// returned with whatever error flag was set.
		delegate.launched = service.launchWebServices(delegate);
		if (delegate.launched) {
			// Fails the test if finishedLoading is not called within 30 seconds.
			assertTrue("sync did not finish", delegate.finished.await(30, TimeUnit.SECONDS));
		}
		return delegate;
	}

	private static List<String> column(String sql) {
		DatabaseService db = Factory.getMainDatabase();
		List<String> values = new ArrayList<String>();
		// Each query holds the database lock, and finally releases it even if the query throws.
		// The first column of every row is read as text.
		db.lock();
		try {
			Cursor c = db.rawQuery(sql);
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
			c.close();
		} finally {
			db.unlock();
		}
		return values;
	}

	@Test
	public void firstSyncLoadsTheItemsAndTheEventsOfTheDaysKept() throws Exception {
		assertFalse(sync().hadError());

		// Six non-event items come from the server's content.
		assertEquals("[1, 2, 3, 4, 5, 6]", column("SELECT _id FROM Item WHERE ItemType != 'event' ORDER BY _id").toString());
		List<Item> tabs = ItemManager.getRootItems();
		// Three of them are root items, the first being the Welcome page.
		assertEquals(3, tabs.size());
		assertEquals("Welcome", tabs.get(0).getName());
		assertEquals("page", tabs.get(0).getItemType());
		assertEquals("[locationaware]", column("SELECT PropertyName FROM ItemExtraProperties WHERE ItemId = 5").toString());
		assertEquals("[How did you like the festival?, Will you come again?]",
				column("SELECT Text FROM SurveyQuestion ORDER BY Rank").toString());
		// events 1 and 2 start in 1 and 3 days; event 3 (item 12) is 120 days ahead, past the 30 days kept
		assertEquals("[1, 2]", column("SELECT _id FROM Event ORDER BY _id").toString());
		assertEquals("[10, 11]", column("SELECT _id FROM Item WHERE ItemType = 'event' ORDER BY _id").toString());
		// LocationIds is stored as text, so the single value reads back as [5].
		assertEquals("[[5]]", column("SELECT LocationIds FROM Event WHERE _id = 1").toString());
		// a full load from revision 0 records the server's revision too
		assertEquals("[1]", column("SELECT MaxRevision FROM MaxRevisionNumbers WHERE TableName = 'noneventitems'").toString());
	}

	@Test
	public void secondSyncFetchesOnlyTheChangesAndAppliesDeletes() throws Exception {
		sync();
		DatabaseService db = Factory.getMainDatabase();
		// A local edit to item 2, which the next sync must leave alone because the server has no
		// newer revision of it.
		ContentValues local = new ContentValues();
		local.put("Name", "Changed here");
		db.lock();
		try {
			db.update("Item", local, "_id=2");
		} finally {
			db.unlock();
		}
		// Changes item 4 on the server and deletes item 6 and its sub item link. delete returns
		// the change's revision, and the last one is expected as the recorded MaxRevision.
		server.put("Item", "{\"Id\":4,\"Name\":\"Visit us\",\"ItemType\":\"Menu\"}");
		server.delete("ItemSubItem", 6);
		int last = server.delete("Item", 6);

		assertFalse(sync().hadError());
		// item 2 did not change on the server, so it was not fetched again
		assertEquals("[Changed here]", column("SELECT Name FROM Item WHERE _id = 2").toString());
		assertEquals("[Visit us]", column("SELECT Name FROM Item WHERE _id = 4").toString());
		assertEquals(0, column("SELECT _id FROM Item WHERE _id = 6").size());
		assertEquals(0, column("SELECT _id FROM ItemSubItem WHERE ChildId = 6").size());
		assertEquals("[" + last + "]", column("SELECT MaxRevision FROM MaxRevisionNumbers WHERE TableName = 'noneventitems'").toString());

		// now up to date: no table is listed for update, the events and those the server has at 0 included
		assertEquals("{}", loadingService().getTablesToUpdate().toString());
	}

	@Test
	public void jobsThatEndWhileOthersAreStillSubmittedDoNotStopTheSync() throws Exception {
		LoadingService service = loadingService();
		service.reset();
		SyncCallableService jobs = service.getCallableService();
		// quick jobs queued ahead of the table syncs leave the queue while the rest are submitted
		for (int i = 0; i < 2000; i++) {
			jobs.addCallable(jobs.getDeleteEventsCallable(null, 1));
		}
		Delegate delegate = new Delegate();
		assertTrue(service.launchWebServices(delegate));
		assertTrue("sync did not finish", delegate.finished.await(30, TimeUnit.SECONDS));
		assertEquals(3, ItemManager.getRootItems().size());
	}

	@Test
	public void anErrorBodyIsReported() throws Exception {
		AppDomain.setAppDomainID("7");
		Delegate delegate = sync();
		assertTrue(delegate.hadError());
		assertFalse(delegate.launched);

		HttpAmpService http = new HttpAmpService("https://data.localhost:8443/eventservice.svc/maxrevisions/app/7");
		// Posting to the unknown domain returns null, while the client keeps the 404 status and
		// the server's error text.
		assertNull(http.getJsonForPost(new Object(), MaxRevisionTO.class));
		assertEquals(404, http.getStatusCode());
		assertEquals("Unknown app domain: 7", http.getErrorMessage());
	}
	@Test
	public void pastDaysMoveTheStartOfAFirstEventLoadBack() {
		LoadingService service = loadingService();
		// nothing cached yet: 1 past day and 30 future days
		service.calculateEventValues(1, 30);
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("M/d/yyyy");
		df.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		// Adds the zone offset to now, so the GMT formatter yields the local calendar date; the
		// expected string is the day before it.
		long today = new java.util.Date().getTime() + new java.util.GregorianCalendar().get(java.util.Calendar.ZONE_OFFSET);
		assertEquals(df.format(new java.util.Date(today - AbstractLoadingService.MILLISECONDS_IN_DAY)), service.maxEventDateString);
		assertEquals(32, service.numUncachedDaysToSync);
	}
}
