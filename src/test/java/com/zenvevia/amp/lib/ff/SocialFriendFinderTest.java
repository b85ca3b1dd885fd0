package com.zenvevia.amp.lib.ff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SocialContent;
import com.zenvevia.amp.standin.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import roboguice.RoboGuice;

/** Friend finder: a PIN by name, two friends followed by PIN, the PIN released, the service stopped. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialFriendFinderTest {
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		server = new ContentServer(8443, new File("stubs/content.json"));
		ContentServer.trustInThisJvm();
	}

	@After
	public void tearDown() {
		server.stop();
		RoboGuice.util.reset();
	}

	// another phone starts a session and reports a position
	private static int otherPhone(String name, double lat, double lon) throws Exception {
		String base = "https://data.localhost:8443/friendfinder.svc/app/1/session/";
		String started = read(base + "start?name=" + name);
		int pin = Integer.parseInt(started.replaceAll(".*\"Data\":(\\d+).*", "$1"));
		read(base + pin + "/?latitude=" + lat + "&longitude=" + lon);
		return pin;
	}

	private static String read(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text;
	}

	private static void click(final FriendFinderActivity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		SocialContent.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.pin_button).isEnabled() && activity.findViewById(R.id.follow_button).isEnabled();
			}
		});
	}

	@Test
	public void pinFollowAndRelease() throws Exception {
		int ann = otherPhone("Ann", 40.1, -75.1);
		int bob = otherPhone("Bob", 40.2, -75.2);

		SocialContent.item(9900, "Friends", "friendfinder", 0, 1);
		Intent intent = Factory.getNavigationManager().getIntentForItem(9900);
		assertEquals(FriendFinderActivity.class.getName(), intent.getComponent().getClassName());
		final FriendFinderActivity activity = Robolectric.buildActivity(FriendFinderActivity.class, intent).setup().get();
		final TextView myPin = (TextView) activity.findViewById(R.id.your_pin);

		((EditText) activity.findViewById(R.id.your_name_field)).setText("Cy Dee");
		activity.findViewById(R.id.pin_button).performClick();
		SocialContent.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return myPin.getText().length() > 0;
			}
		});
		int pin = Integer.parseInt(myPin.getText().toString());
		assertEquals("CyDee", server.getFriendSession(pin).get("Name").getAsString());
		Application app = RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(FriendFinderService.class.getName(), service.getComponent().getClassName());
		assertEquals(pin, service.getIntExtra("sessionId", 0));

		((EditText) activity.findViewById(R.id.friends_pin_field)).setText(Integer.toString(ann));
		click(activity, R.id.follow_button);
		((EditText) activity.findViewById(R.id.friends_pin_field)).setText(Integer.toString(bob));
		click(activity, R.id.follow_button);
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(2, list.getListAdapter().getCount());
		List<Friend> friends = new FriendFinderManager().getFriends();
		assertEquals(2, friends.size());
		assertEquals("Ann", friends.get(0).getName());
		assertEquals(40.1, friends.get(0).getLatitude(), 1e-9);
		assertNotNull(friends.get(0).getLogDate());

		// the PIN is released on the server
		click(activity, R.id.pin_button);
		JsonObject session = server.getFriendSession(pin);
		assertTrue(session.has("Ended"));
	}

	@Test
	public void stoppingTheServiceReleasesThePin() throws Exception {
		final int pin = otherPhone("Dee", 40.3, -75.3);
		RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getString(R.string.prefs_file_name), 0)
				.edit().putInt("FriendFinderPin", pin).commit();
		Intent stop = new Intent(RuntimeEnvironment.getApplication(), FriendFinderService.class).putExtra("StopService", true);
		Robolectric.buildService(FriendFinderService.class, stop).create().startCommand(0, 1);
		SocialContent.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getFriendSession(pin).has("Ended");
			}
		});
	}
}
