/*
 * Resolves a stream address from the Content extra and plays it with a MediaPlayer, toggled by one
 * button. play sets the playing flag, then either reuses the cached streamUrl or resolves it off
 * the UI thread with readStreamUrl, after which startStream prepares a fresh player
 * asynchronously. Every asynchronous callback reads the playing flag, so a stop that arrives while
 * the playlist loads or the player prepares keeps playback from starting. stop, showError and
 * onDestroy all release the player.
 */
package com.zenvevia.amp.lib.radio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays a radio stream: reads the .pls playlist in the "Content" extra and plays its first
 * entry. The button stops and restarts the stream.
 */
public class AudioPlayerActivity extends AMPActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayerActivity";

	private MediaPlayer player;
	private TextView statusText;
	private Button playButton;
	/**
	 * Kept after the first resolve so a restart skips the playlist download; it stays null after a
	 * failed resolve, so the next play tries again.
	 */
	private String streamUrl;
	private boolean playing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}
		statusText = (TextView) findViewById(R.id.audio_status);
		playButton = (Button) findViewById(R.id.audio_play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (playing) {
					stop();
				} else {
					play();
				}
			}
		});
		play();
	}

	private void play() {
		playing = true;
		playButton.setText(R.string.audio_stop);
		statusText.setText(R.string.audio_loading);
		if (streamUrl != null) {
			startStream();
			return;
		}
		// The result arrives on the UI thread, where streamUrl and the views may be touched.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return readStreamUrl(params[0]);
			}

			@Override
			protected void onPostExecute(String url) {
				streamUrl = url;
				// The user stopped while the playlist loaded; the url is still kept for the next
				// play.
				if (!playing) {
					return;
				}
				if (url == null) {
					showError();
				} else {
					startStream();
				}
			}
		}.execute(getIntent().getStringExtra("Content"));
	}

	/**
	 * Returns the first File entry of the playlist at the url, the url itself when it is not a
	 * playlist, or null when it cannot be read.
	 */
	public static String readStreamUrl(String playlistUrl) {
		if (playlistUrl == null) {
			return null;
		}
		playlistUrl = playlistUrl.trim();
		// The check ignores case and looks anywhere in the address, so a direct stream address is
		// returned untouched.
		if (!playlistUrl.toLowerCase().contains(".pls")) {
			return playlistUrl;
		}
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// eq > 0 skips lines that begin with '='; a line such as "File1= x " yields "x".
				if (eq > 0 && line.substring(0, eq).trim().toLowerCase().startsWith("file")) {
					return line.substring(eq + 1).trim();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "could not read playlist " + playlistUrl, e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private void startStream() {
		release();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		try {
			Log.d(TAG, "stream " + streamUrl);
			player.setDataSource(streamUrl);
			// Preparation ends in onPrepared or onError; a failure in setDataSource is reported at
			// once.
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "could not play " + streamUrl, e);
			showError();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		if (playing) {
			mp.start();
			statusText.setText(R.string.audio_playing);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "player error " + what + "/" + extra);
		showError();
		// Returning true marks the error as handled, so the player does not go on to call a
		// completion listener.
		return true;
	}

	private void showError() {
		stop();
		// Set after stop, because stop writes the stopped text.
		statusText.setText(R.string.audio_error);
	}

	private void stop() {
		playing = false;
		release();
		playButton.setText(R.string.audio_play);
		statusText.setText(R.string.audio_stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first so a playlist result that arrives after destroy returns without building a
		// player.
		playing = false;
		release();
	}
}
