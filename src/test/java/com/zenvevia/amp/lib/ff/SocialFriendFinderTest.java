/*
 * Tests FriendFinderActivity, FriendFinderService and FriendFinderManager against the friendfinder
 * endpoints of the local ContentServer over HTTPS. otherPhone plays a second device by calling the
 * session start URL and a position URL directly. The app side then gets its own PIN, follows two
 * PINs, deletes one friend and releases its PIN. The service posts positions until its
 * notification action stops it. What the app sent is checked by reading server state back with
 * getFriendSession. Unlike the other classes, there is no database reset here, so the last test
 * removes its own row.
 */
package com.zenvevia.amp.lib.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.PostLaunchTask;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.standin.ContentServer;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** Friend finder: a PIN by name, two friends followed by PIN and one deleted, the PIN released; the service reports the position until stopped. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialFriendFinderTest {
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		server = CoreContent.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
		// The server is stopped before RoboGuice is reset.
		RoboGuice.util.reset();
	}

	// another phone starts a session and reports a position
	private static int otherPhone(String name, double lat, double lon) throws Exception {
		String base = "https://data.localhost:8443/friendfinder.svc/app/1/session/";
		String started = read(base + "start?name=" + name);
		// The regex keeps only the digits after "Data": in the reply, so a reply containing
		// "Data":12 gives PIN 12.
		int pin = Integer.parseInt(started.replaceAll(".*\"Data\":(\\d+).*", "$1"));
		// Reports a position for that session, so the app later has a location to read for this
		// friend.
		read(base + pin + "/?latitude=" + lat + "&longitude=" + lon);
		return pin;
	}

	private static String read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		// The "\A" delimiter makes the Scanner return the whole stream as one token; an empty
		// reply yields "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text;
	}

	/**
	 * Clicks a button and then polls until both buttons are enabled again, which the test takes as
	 * the request being done.
	 */
	private static void click(final FriendFinderActivity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return activity.findViewById(R.id.pin_button).isEnabled() && activity.findViewById(R.id.follow_button).isEnabled();
			}
		}));
	}

	@Test
	public void pinFollowAndRelease() throws Exception {
		// Ann and Bob are started in this order, so each gets a PIN the app can follow.
		int ann = otherPhone("Ann", 40.1, -75.1);
		int bob = otherPhone("Bob", 40.2, -75.2);

		CoreContent.item(9900, "Friends", "friendfinder", "<p>" + "Friends" + "</p>", 0, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9900);
		assertEquals(FriendFinderActivity.class.getName(), intent.getComponent().getClassName());
		final FriendFinderActivity activity = Robolectric.buildActivity(FriendFinderActivity.class, intent).setup().get();
		final TextView myPin = (TextView) activity.findViewById(R.id.your_pin);

		((EditText) activity.findViewById(R.id.your_name_field)).setText("Cy Dee");
		activity.findViewById(R.id.pin_button).performClick();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return myPin.getText().length() > 0;
			}
		}));
		// The PIN is read only once the field is non-empty.
		int pin = Integer.parseInt(myPin.getText().toString());
		// a single start request reached the server
		assertEquals(bob + 1, pin);
		// The server stores the name with the space removed.
		assertEquals("CyDee", server.getFriendSession(pin).get("Name").getAsString());
		Application app = RuntimeEnvironment.getApplication();
		// Taking a PIN is expected to start FriendFinderService with the new PIN as sessionId.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(FriendFinderService.class.getName(), service.getComponent().getClassName());
		assertEquals(pin, service.getIntExtra("sessionId", 0));

		((EditText) activity.findViewById(R.id.friends_pin_field)).setText(Integer.toString(ann));
		click(activity, R.id.follow_button);
		((EditText) activity.findViewById(R.id.friends_pin_field)).setText(Integer.toString(bob));
		click(activity, R.id.follow_button);
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Two follows give two rows, and the manager's stored list agrees.
		assertEquals(2, list.getListAdapter().getCount());
		List<Friend> friends = new FriendFinderManager().getFriends();
		assertEquals(2, friends.size());
		// Ann comes first, carrying the latitude her phone reported and a log date.
		assertEquals("Ann", friends.get(0).getName());
		assertEquals(40.1, friends.get(0).getLatitude(), 1e-9);
		assertNotNull(friends.get(0).getLogDate());

		// a followed friend is deleted from the list
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.delete_btn_view).performClick();
		// Confirms the delete dialog. The removal finishes later, so the count is polled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return new FriendFinderManager().getFriends().size() == 1;
			}
		}));

		// the PIN is released on the server
		click(activity, R.id.pin_button);
		// The second PIN click releases the session, which the server marks with an Ended key.
		JsonObject session = server.getFriendSession(pin);
		assertTrue(session.has("Ended"));
	}

	@Test
	public void serviceReportsThePositionUntilStoppedFromItsNotification() throws Exception {
		final int pin = otherPhone("Dee", 40.3, -75.3);
		Application app = RuntimeEnvironment.getApplication();
		// The PIN is put into the app's preferences under FriendFinderPin and is also passed as
		// the sessionId extra.
		app.getSharedPreferences(app.getString(R.string.prefs_file_name), 0).edit().putInt("FriendFinderPin", pin).commit();
		ServiceController<FriendFinderService> service = Robolectric.buildService(FriendFinderService.class,
				new Intent(app, FriendFinderService.class).putExtra("sessionId", pin)).create().startCommand(0, 1);
		Location here = new Location("gps");
		here.setLatitude(41.5);
		here.setLongitude(-74.5);
		// The location is fed to the service directly, as a location update would be.
		service.get().onLocationChanged(here);
		// the service timer sends the position
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				// Polls until the server session holds the reported latitude, 41.5.
				return server.getFriendSession(pin).has("Latitude")
						&& server.getFriendSession(pin).get("Latitude").getAsDouble() == 41.5;
			}
		}));

		// The first posted notification must be the ongoing one, shown while the service runs.
		Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The intent saved in the notification's first action is sent back to the same service
		// with start id 2, which must end the session on the server.
		service.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return server.getFriendSession(pin).has("Ended");
			}
		}));
	}

	@Test
	public void staticFriendsAreFollowedAfterLaunchAndUpdatedForTheMap() throws Exception {
		// The setting lists PIN 1000 as a static friend for the launch task to follow.
		CoreContent.setting("staticfriendids", "1000");
		PostLaunchTask task = new PostLaunchTask(Robolectric.buildActivity(Activity.class).setup().get());
		// The task is built with new, so its injected members are filled from the application
		// injector here.
		RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).injectMembers(task);
		FriendFinderManager friends = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
				.getInstance(FriendFinderManager.class);
		try {
			// Blocks up to thirty seconds for the task, and a slower task fails the test with a
			// timeout.
			task.execute().get(30, TimeUnit.SECONDS);
			assertEquals("Info Desk", friends.getFriend(1000).getName());
			assertEquals("https://data.localhost:8443/images/info.png", friends.getFriend(1000).getImageUrl());

			// Posts a position as session 1000; updateFriends must then fetch it into the stored
			// friend.
			read("https://data.localhost:8443/friendfinder.svc/app/1/session/1000/?latitude=40.5&longitude=-74.0");
			friends.updateFriends();
			assertEquals(40.5, friends.getFriend(1000).getLatitude(), 1e-9);
		} finally {
			// This class never empties the database, so the friend row is deleted here whether or
			// not the assertions pass.
			CoreContent.delete("Friends", "Pin=?", "1000");
		}
	}
}
