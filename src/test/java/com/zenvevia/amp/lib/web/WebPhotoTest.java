/*
 * Drives the photo sharing screens under Robolectric. The frob is handed in as an intent extra, so
 * pressing login starts the browser screen at once, with no network request. The browser's answer
 * is fed back through receiveResult, and the auth file and the visible buttons show the logged-in
 * state. Tests that start a second login poll the static PhotoShareFragment.asyncTask until it is
 * null, so that background request has ended before the test returns. The upload and e-mail
 * screens are built straight from hand-made intents.
 */
package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.photoshare.EmailPhotoActivity;
import com.zenvevia.amp.lib.photoshare.FlickrHelper;
import com.zenvevia.amp.lib.photoshare.PhotoShareActivity;
import com.zenvevia.amp.lib.photoshare.PhotoShareFragment;
import com.zenvevia.amp.lib.photoshare.UploadToFlickrActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo share screen: browser login for the frob, the login result, logout; the upload screen. */
@RunWith(RobolectricTestRunner.class)
public class WebPhotoTest {

	@Test
	public void loginOpensTheSignedAuthPageAndLogoutForgetsTheFrob() throws Exception {
		CoreContent.item(9631, "Share photos", "Menu", "", -1, 0);
		// A Menu item whose menutype is photoshare is routed to the photo share screen, as
		// asserted below.
		CoreContent.iep(9631, "menutype", "photoshare");
		Intent intent = Factory.getNavigationManager().getIntentForItem(9631);
		assertEquals(PhotoShareActivity.class.getName(), intent.getComponent().getClassName());
		intent.putExtra("frob", "F9");
		PhotoShareActivity activity = Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

		activity.findViewById(R.id.login_button).performClick();
		// Login starts the browser for a result, which is how the reply passed to receiveResult
		// reaches the screen.
		Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(UrlActivity.class.getName(), browser.getComponent().getClassName());
		// The expected url is signed over the same sorted arguments with the secret 'secret', so
		// it follows buildApiSig instead of fixing a signature. The parameters appear in key
		// order.
		SortedMap<String, String> args = new TreeMap<String, String>();
		args.put("api_key", "key");
		args.put("frob", "F9");
		args.put("perms", "write");
		assertEquals("https://flickr.com/services/auth/?api_key=key&frob=F9&perms=write&api_sig="
				+ FlickrHelper.buildApiSig(args, "secret"), browser.getStringExtra("Content"));

		shadowOf(activity).receiveResult(browser, Activity.RESULT_OK,
				new Intent().putExtra("Username", "ann").putExtra("AuthToken", "T1"));
		// Username and AuthToken in the result produce the label, show the logout button and write
		// an auth file in the files dir.
		assertEquals("Logged in as ann", ((TextView) activity.findViewById(R.id.loggedinas)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_button).getVisibility());
		assertTrue(new File(activity.getFilesDir(), "auth").exists());

		activity.findViewById(R.id.logout_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		assertFalse(new File(activity.getFilesDir(), "auth").exists());
		// Logout also strips the frob from the activity's intent, so F9 cannot be used twice.
		assertFalse("the used frob is not offered again", activity.getIntent().hasExtra("frob"));
		activity.findViewById(R.id.login_button).performClick();
		// With no frob, the next login has to request one. Waiting for the static task to clear
		// keeps that request from outliving the test.
		assertTrue("the next login's frob request runs to its end", CoreContent.waitFor(() -> PhotoShareFragment.asyncTask == null));
	}

	@Test
	public void logoutIsNotUndoneByAPauseAndResume() throws Exception {
		CoreContent.item(9632, "Share photos", "Menu", "", -1, 0);
		CoreContent.iep(9632, "menutype", "photoshare");
		Intent intent = Factory.getNavigationManager().getIntentForItem(9632);
		intent.putExtra("frob", "F9");
		org.robolectric.android.controller.ActivityController<PhotoShareActivity> controller =
				Robolectric.buildActivity(PhotoShareActivity.class, intent).setup();
		PhotoShareActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.login_button).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(browser, Activity.RESULT_OK,
				new Intent().putExtra("Username", "ann").putExtra("AuthToken", "T1"));
		// leaving the screen saves its state; coming back restores it
		controller.pause().saveInstanceState(new android.os.Bundle()).resume();

		activity.findViewById(R.id.logout_button).performClick();
		controller.pause().resume();
		activity.findViewById(R.id.login_button).performClick();
		// Null means no browser was started, since no frob survived the logout and the later pause
		// and resume.
		assertNull("the used frob is not offered again", shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(CoreContent.waitFor(() -> PhotoShareFragment.asyncTask == null));
	}

	@Test
	public void uploadScreenShowsThePhotoAndTheUploadButton() throws Exception {
		// A real 64 by 48 JPEG is written to the cache dir, so the upload screen has an existing
		// photo file to show.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "snap.jpg");
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(photo);
		bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadToFlickrActivity.class);
		intent.setData(Uri.fromFile(photo));
		// The intent data is the photo's file uri, and authToken carries the login token.
		intent.putExtra("authToken", "T1");
		UploadToFlickrActivity activity = Robolectric.buildActivity(UploadToFlickrActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.upload_button).getVisibility());
		// Before any upload, only the button layout shows.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());

		// with the photo gone the upload stops at once (no request is sent): the progress
		// layout replaces the button layout and the problem dialog tells why
		assertTrue(photo.delete());
		activity.findViewById(R.id.upload_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.button_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emailPhotoSendsTheChosenPhotoToTheEvent() {
		EmailPhotoActivity activity = Robolectric.buildActivity(EmailPhotoActivity.class).setup().get();
		activity.findViewById(R.id.choose_photo_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		// The started intent is a chooser, and the mail itself travels in its EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// The recipient is the fixed event address, and the picked content uri is attached
		// unchanged as EXTRA_STREAM.
		assertArrayEquals(new String[] { "photos@localhost" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
