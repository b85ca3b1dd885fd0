package com.zenvevia.amp.lib.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvevia.amp.lib.LoadingActivity;

/** CORE-10: push registration request, an incoming message as a notification, and opening its item. */
@RunWith(RobolectricTestRunner.class)
public class CorePushTest {

	@Test
	public void registrationIsRequestedWithoutThrowing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		C2DMessaging.register(activity);
		Intent request = shadowOf(activity).getNextStartedService();
		assertNotNull(request);
		assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, request.getAction());
		assertEquals(C2DMessaging.SENDER_ID, request.getStringExtra(C2DMessaging.EXTRA_SENDER));
	}

	@Test
	public void messageBecomesANotificationThatOpensTheItem() {
		Application app = RuntimeEnvironment.getApplication();
		Intent message = new Intent(C2DMBaseReceiver.C2DM_INTENT);
		message.putExtra("payload", "{\"aps\":{\"alert\":\"Gates open at 9\"},\"c\":{\"Path\":\"/1/20/345/\"}}");
		message.setClassName(app, C2DMBroadcastReceiver.class.getName());
		app.sendOrderedBroadcast(message, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent toService = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), toService.getComponent().getClassName());

		Robolectric.buildIntentService(C2DMReceiver.class, toService).create().handleIntent();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		assertNotNull(notification);
		assertEquals("Gates open at 9", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(345, open.getIntExtra("ItemIdToLoad", 0));

		NotificationActivity tap = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
		Intent loading = shadowOf(tap).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals(345, loading.getIntExtra("ItemIdToLoad", 0));
		assertTrue(tap.isFinishing());
	}

	@Test
	public void registrationErrorIsHandled() {
		Intent error = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		error.putExtra(C2DMBaseReceiver.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE");
		error.setClassName(RuntimeEnvironment.getApplication(), C2DMReceiver.class.getName());
		Robolectric.buildIntentService(C2DMReceiver.class, error).create().handleIntent();
	}
}
