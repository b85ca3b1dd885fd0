/*
 * Displays an item's full screen ad, fetched from the sponsor service by the AdItemId extra, in a
 * centred ImageView built in code. A tap logs a click, opens AdNavUrl when it is not blank, and
 * closes the screen; an AdTimeout above zero closes it after that many seconds. The delayed close
 * is removed in onDestroy so it cannot call finish on a destroyed activity.
 */
package com.zenvevia.amp.lib.sponsor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Shows the full screen ad of an item. A tap counts a click and opens the ad's link; the screen
 * closes by itself after the ad's timeout (seconds).
 */
public class FullScreenSponsorActivity extends RoboActivity {
	private static final String TAG = "FullScreenSponsorActivity";

	@Inject
	private SponsorService sponsorService;

	private final Handler handler = new Handler();
	/**
	 * A single Runnable instance, so onDestroy can remove exactly what was posted.
	 */
	private final Runnable closer = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int itemId = getIntent().getIntExtra("AdItemId", 0);
		final String navUrl = getIntent().getStringExtra("AdNavUrl");
		int timeout = getIntent().getIntExtra("AdTimeout", 0);

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable drawable = sponsorService.getFullScreenAdDrawable(itemId);
		// Without a drawable the view stays empty but still takes taps and the timeout.
		if (drawable != null) {
			image.setImageDrawable(drawable);
		}
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "ad of item " + itemId + " clicked");
				sponsorService.logClick(itemId);
				// A blank URL such as "  " skips the link and only closes the screen.
				if (navUrl != null && navUrl.trim().length() > 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navUrl)));
				}
				finish();
			}
		});
		setContentView(image);

		if (timeout > 0) {
			// Multiplied as a long to get milliseconds, so an AdTimeout of 5 gives 5000 ms.
			handler.postDelayed(closer, timeout * 1000L);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the pending close when the screen is left before the timeout.
		handler.removeCallbacks(closer);
		super.onDestroy();
	}
}
