/*
 * Records in one static list every uri that completed into an ImageView. The first completion for
 * a uri runs a fade; later ones add nothing.
 */
package com.zenvevia.amp.lib.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fades an image in the first time its uri is shown; later displays (from the memory cache) show
 * it at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	private static final int FADE_MILLIS = 500;

	/**
	 * Shared by all instances, including subclasses such as AnimateWithBusyListener; each single
	 * call on it is synchronized.
	 */
	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// Null bitmaps and targets that are not ImageViews are neither animated nor recorded.
		if (loadedImage != null && view instanceof ImageView) {
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				// The fade lasts 500 ms.
				FadeInBitmapDisplayer.animate((ImageView) view, FADE_MILLIS);
				displayedImages.add(imageUri);
			}
		}
	}
}
