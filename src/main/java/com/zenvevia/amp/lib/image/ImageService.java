package com.zenvevia.amp.lib.image;

import java.util.List;

/**
 * Keeps the synced images on the device.
 */
public interface ImageService {

	/**
	 * Downloads the image and saves it under its file name; true when it was saved.
	 */
	boolean saveImage(ImageManager.ImageUrl image);

	/**
	 * Records the images as saved, so they are not downloaded again until they change.
	 */
	void updateDbForSavedImages(List<ImageManager.ImageUrl> savedImages);
}
