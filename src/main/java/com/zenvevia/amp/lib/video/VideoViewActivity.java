/*
 * Activity that plays the media URL from the "VideoUrl" extra in a VideoView with a
 * MediaController. It starts playback once the player is prepared, pauses when the activity
 * pauses, and stops playback when the activity is destroyed.
 */
package com.zenvevia.amp.lib.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

/**
 * Plays the video or audio file in the "VideoUrl" extra.
 */
public class VideoViewActivity extends AMPActivity {

	private static final String TAG = "VideoViewActivity";

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		// An optional "Name" extra replaces the default title.
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}

		String url = getIntent().getStringExtra("VideoUrl");
		Log.d(TAG, "playing " + url);
		videoView = (VideoView) findViewById(R.id.video_view);
		MediaController controller = new MediaController(this);
		// Anchors the playback controls to the video view so they appear over it.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		// Playback starts only after the source is prepared; calling start earlier would not wait
		// for buffering.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
		// Without a URL the view stays empty and nothing is played.
		if (url != null) {
			// Leading or trailing whitespace in the extra would otherwise become part of the URI.
			videoView.setVideoURI(Uri.parse(url.trim()));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses only; playback can resume from the same position when the user returns.
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the media player when the activity goes away.
		videoView.stopPlayback();
	}
}
