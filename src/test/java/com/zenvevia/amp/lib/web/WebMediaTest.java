package com.zenvevia.amp.lib.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The media screens opened from their item types: image, mp3, radio playlist, gallery menu, QR scan. */
@RunWith(RobolectricTestRunner.class)
public class WebMediaTest {
	private WebContent.Server server;

	@Before
	public void startServer() throws Exception {
		server = new WebContent.Server();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(int itemId, Class<T> expected) {
		Intent intent = Factory.getNavigationManager().getIntentForItem(itemId);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void imageMediaItemLoadsItsImage() throws Exception {
		server.reply("/photos/", 200, "image/png", new byte[] { 1, 2, 3 });
		CoreContent.item(9651, "Sunset", "media", "", -1, 0);
		CoreContent.iep(9651, "mediatype", "image");
		CoreContent.iep(9651, "mediaurl", server.url("/photos/sunset.png"));
		open(9651, ImageViewActivity.class);
		assertTrue("the image is asked for", CoreContent.waitFor(() -> !server.requests.isEmpty() && server.requests.get(0).uri.startsWith("/photos/sunset.png")));
	}

	@Test
	public void mp3ItemPlaysInTheVideoView() {
		CoreContent.item(9652, "Welcome message", "Url", "http://localhost/audio/welcome.mp3", -1, 0);
		VideoViewActivity activity = open(9652, VideoViewActivity.class);
		VideoView video = (VideoView) activity.findViewById(R.id.video_view);
		assertEquals("http://localhost/audio/welcome.mp3", shadowOf(video).getVideoURIString());
	}

	@Test
	public void radioItemPlaysTheStreamOfItsPlaylist() throws Exception {
		final String stream = server.url("/live");
		server.reply("/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=Fair radio\n");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		CoreContent.item(9653, "Fair radio", "Url", server.url("/radio.pls"), -1, 0);
		AudioPlayerActivity activity = open(9653, AudioPlayerActivity.class);
		final TextView status = (TextView) activity.findViewById(R.id.audio_status);
		assertTrue(CoreContent.waitFor(() -> status.getText().toString().equals("Playing")));
		activity.findViewById(R.id.audio_play_button).performClick();
		assertEquals("Stopped", status.getText().toString());
	}

	@Test
	public void galleryMenuShowsHeadersAndMediaAndOpensMedia() throws Exception {
		CoreContent.item(9654, "Photos", "Menu", "", -1, 0);
		CoreContent.iep(9654, "menutype", "gallery");
		CoreContent.item(9655, "Day one", "header", "", 9654, 1);
		CoreContent.item(9656, "Fireworks", "media", "", 9654, 2);
		CoreContent.iep(9656, "mediatype", "image");
		CoreContent.item(9658, "Not media", "Page", "", 9654, 3);
		final GalleryActivity activity = open(9654, GalleryActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.gallery_grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Day one", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());

		grid.performItemClick(null, 1, 9656);
		final Intent[] opened = new Intent[1];
		assertTrue(CoreContent.waitFor(() -> {
			opened[0] = shadowOf(activity).getNextStartedActivity();
			return opened[0] != null;
		}));
		assertEquals(ImageViewActivity.class.getName(), opened[0].getComponent().getClassName());
		assertEquals(9656, opened[0].getIntExtra("Id", 0));
	}

	@Test
	public void qrScanOpensTheScannedItem() {
		CoreContent.item(9657, "Scan", "qrcodescanner", "", -1, 0);
		CoreContent.item(9659, "Stage", "Page", "<p>Stage</p>", -1, 0);
		QrCaptureActivity activity = open(9657, QrCaptureActivity.class);
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(QrCaptureActivity.SCAN_ACTION, scan.getAction());

		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QrCaptureActivity.SCAN_RESULT, "pbn:/9659"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(9659, opened.getIntExtra("Id", 0));
		assertEquals("pbn:/9659", ((TextView) activity.findViewById(R.id.qr_result)).getText().toString());
	}
}
