/*
 * A size request that createNewOptions attaches to display options as the downloader extra, where
 * AmpImageDownloader reads it.
 */
package com.zenvevia.amp.lib.image;

import com.zenvevia.amp.lib.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The size wanted for an image. It travels with a display request as the extra for the
 * downloader, so AmpImageDownloader knows how large the image is going to be shown. A width or
 * height of zero or less means "no size given"; resizeImage asks for an image no larger than the
 * given size (full screen backgrounds).
 */
public class ImageParams {

	private int width;
	private int height;
	private boolean resizeImage;
	/**
	 * Null unless the four-argument constructor was given one.
	 */
	private String uri;

	public ImageParams(int width, int height, boolean resizeImage) {
		this(width, height, resizeImage, null);
	}

	public ImageParams(int width, int height, boolean resizeImage, String uri) {
		this.width = width;
		this.height = height;
		this.resizeImage = resizeImage;
		this.uri = uri;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isResizeImage() {
		return resizeImage;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Options like the default ones of the module, carrying these params to the downloader.
	 */
	public DisplayImageOptions createNewOptions() {
		// Turns on memory caching and shows the placeholder while loading. This object is handed
		// to the downloader for every request that uses these options.
		return new DisplayImageOptions.Builder()
			.cacheInMemory()
			.showStubImage(R.drawable.placeholder)
			.extraForDownloader(this)
			.build();
	}
}
