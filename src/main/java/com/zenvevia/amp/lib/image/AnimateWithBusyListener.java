/*
 * Adds a progress bar to the first-display fade. The bar is shown when loading starts and hidden
 * at every end of a load (done, failed or cancelled). Completion then passes on to the parent for
 * the fade.
 */
package com.zenvevia.amp.lib.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Shows a progress bar while the image loads and fades the image in once it is there.
 */
public class AnimateWithBusyListener extends AnimateFirstDisplayListener {

	/**
	 * May be null, in which case only the fade behaviour remains.
	 */
	private final ProgressBar progress;

	public AnimateWithBusyListener(ProgressBar progress) {
		this.progress = progress;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		hideProgress();
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Hidden before the parent runs, so the bar is gone even when no fade happens.
		hideProgress();
		super.onLoadingComplete(imageUri, view, loadedImage);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		hideProgress();
	}

	private void hideProgress() {
		if (progress != null) {
			// GONE, so the bar no longer takes layout space.
			progress.setVisibility(View.GONE);
		}
	}
}
