/*
 * Picks a camera preview size for an area of w by h pixels.
 */
package com.zenvevia.amp.lib.postcard;

import android.hardware.Camera;

import java.util.List;

/**
 * Camera helpers for the postcard screen.
 */
public class CameraManager {

	/**
	 * Largest difference between width/height ratios that still counts as the same shape.
	 */
	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * Returns the preview size whose aspect ratio is closest to w/h, and among those the one
	 * whose height is closest to h; null when there are no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		// No sizes or a non-positive height gives null; the check also keeps the division below
		// away from zero.
		if (sizes == null || h <= 0) {
			return null;
		}
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// first only the sizes with about the same aspect ratio
		for (Camera.Size size : sizes) {
			// For 800 by 480 (ratio 1.667), 640x480 (1.333) and 1280x720 (1.778) both differ by
			// more than 0.1, so 800x480 is the only candidate.
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			// The comparison is strict, so of two sizes equally close in height the first in the
			// list is kept.
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}

		// none has that ratio: take the closest height
		if (optimalSize == null) {
			// The fallback ignores the ratio; an empty list leaves both loops without a pass and
			// returns null.
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}
}
