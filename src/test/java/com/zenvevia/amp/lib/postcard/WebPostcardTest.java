/*
 * Tests the postcard item end to end: a local WebContent server serves a generated PNG as the
 * frame, the item's intent opens PostcardActivity, and the fragment's private postcardManager is
 * reached by reflection. Without a real camera, the tests call the surface and picture callbacks
 * directly and then check the buttons and the saved file. The server is created before each test
 * and stopped after it.
 */
package com.zenvevia.amp.lib.postcard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.WebContent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The postcard item: the frame from its frameurl, a camera picture merged into it and saved. */
@RunWith(RobolectricTestRunner.class)
public class WebPostcardTest {
	/**
	 * Serves a 200 by 150 PNG at /frame.png, which every postcard item here uses as its frameurl.
	 */
	private WebContent.Server server;

	@Before
	public void serveFrame() throws Exception {
		server = new WebContent.Server();
		server.reply("/frame.png", 200, "image/png", image(200, 150, "png", false));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A real image; a JPEG gets an EXIF block with orientation 6 (turned 90 degrees). */
	private static byte[] image(int w, int h, String format, boolean exif) throws Exception {
		// ImageIO encodes a blank image of the given size; only when exif is true is an APP1
		// segment spliced in.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		byte[] data = out.toByteArray();
		if (!exif) {
			return data;
		}
		byte[] tiff = { 'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Copies the first two bytes, the JPEG start-of-image marker, so the new segment comes
		// directly after it.
		jpeg.write(data, 0, 2);
		// The segment length counts its own two length bytes, the six-byte "Exif\0\0" header and
		// the payload: 2 + 6 + 26 = 34.
		int length = 2 + 6 + tiff.length;
		// The length is written high byte first, as JPEG requires; the cast to byte keeps only the
		// low eight bits.
		jpeg.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0 });
		jpeg.write(tiff);
		// The rest of the encoded image follows unchanged after the marker.
		jpeg.write(data, 2, data.length - 2);
		return jpeg.toByteArray();
	}

	/**
	 * surfaceChanged is called without surfaceCreated, as if opening the camera had failed; the
	 * screen must stay up with no camera.
	 */
	@Test
	public void cameraThatDidNotOpenLeavesTheScreenUp() throws Exception {
		// Screen info is taken from a plain activity before the postcard screen is built.
		LibraryApplication.setScreenInfo(Robolectric.buildActivity(Activity.class).setup().get());
		// Reports a camera to the package manager so the postcard screen gets as far as its camera
		// setup.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CoreContent.item(9662, "Postcard", "Postcard", "", -1, 0);
		CoreContent.iep(9662, "frameurl", server.url("/frame.png"));
		PostcardActivity activity = Robolectric.buildActivity(PostcardActivity.class,
				Factory.getNavigationManager().getIntentForItem(9662)).setup().get();
		PostcardFragment fragment = (PostcardFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// postcardManager is private in the fragment, so reflection is the only way to reach the
		// manager here.
		Field field = PostcardFragment.class.getDeclaredField("postcardManager");
		field.setAccessible(true);
		PostcardManager manager = (PostcardManager) field.get(fragment);
		// Camera.open() failed (no permission, or in use), so surfaceCreated left no camera
		manager.surfaceChanged(((android.view.SurfaceView) activity.findViewById(R.id.camera_surfacepc)).getHolder(),
				android.graphics.PixelFormat.RGBA_8888, 480, 800);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pictureIsFramedAndSaved() throws Exception {
		LibraryApplication.setScreenInfo(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CoreContent.item(9661, "Postcard", "Postcard", "", -1, 0);
		CoreContent.iep(9661, "frameurl", server.url("/frame.png"));
		Intent intent = Factory.getNavigationManager().getIntentForItem(9661);
		assertEquals(PostcardActivity.class.getName(), intent.getComponent().getClassName());
		PostcardActivity activity = Robolectric.buildActivity(PostcardActivity.class, intent).setup().get();
		PostcardFragment fragment = (PostcardFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		Field field = PostcardFragment.class.getDeclaredField("postcardManager");
		field.setAccessible(true);
		final PostcardManager manager = (PostcardManager) field.get(fragment);
		// The frame is fetched in the background from the local server; the picture is only merged
		// once getWebframe is set.
		assertTrue("the frame is loaded", CoreContent.waitFor(() -> manager.getWebframe() != null));

		// the preview surface comes up and the camera opens; then the camera hands over a picture
		manager.surfaceCreated(((android.view.SurfaceView) activity.findViewById(R.id.camera_surfacepc)).getHolder());
		// Hands over a 320 by 240 JPEG carrying the EXIF orientation block, with no camera object.
		manager.mPictureCallback.onPictureTaken(image(320, 240, "jpg", true), null);
		assertNotNull(manager.getCurrentPhoto());
		// After a picture, the save button is shown and the camera button hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.save_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.camera_button).getVisibility());

		// Saving writes into DCIM/Camera under external storage, so the directory is created
		// first; the test expects exactly one file there, starting with "nama_" and not empty.
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		assertTrue(camera.isDirectory() || camera.mkdirs());
		activity.findViewById(R.id.save_button).performClick();
		File[] saved = camera.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("nama_") && saved[0].length() > 0);
		assertEquals("back to the camera after saving", View.VISIBLE, activity.findViewById(R.id.camera_button).getVisibility());
		// A second picture, this time without EXIF, must also produce a framed photo and show the
		// save button again.
		manager.mPictureCallback.onPictureTaken(image(320, 240, "jpg", false), null);
		assertEquals("a picture without EXIF is framed too", View.VISIBLE, activity.findViewById(R.id.save_button).getVisibility());
	}
}
