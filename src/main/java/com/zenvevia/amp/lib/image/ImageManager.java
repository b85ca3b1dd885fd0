/*
 * getUpdatedImageList picks the Image rows that have a url and whose revision is not yet recorded
 * in SavedImage. Each can then be saved with saveImage, after which updateDbForSavedImages records
 * the revisions. Record only images that saveImage reported as saved, since a recorded revision
 * drops the image from the next list. Both database methods hold the main database lock for their
 * whole run.
 */
package com.zenvevia.amp.lib.image;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the images of the synced Image table in the files directory, under their file names,
 * where ImageFinder and the image downloader look for them first. The table SavedImage holds the
 * revision of each image saved.
 */
public class ImageManager implements ImageService {

	private static final String TAG = "ImageManager";

	/**
	 * One image to save: its row id, file name, url and the revision to record.
	 */
	public static class ImageUrl {
		private final int id;
		private final String imageName;
		private final String url;
		private final int revision;

		public ImageUrl(int id, String imageName, String url, int revision) {
			this.id = id;
			this.imageName = imageName;
			this.url = url;
			this.revision = revision;
		}

		public int getId() {
			return id;
		}

		public String getImageName() {
			return imageName;
		}

		public String getUrl() {
			return url;
		}

		public int getRevision() {
			return revision;
		}
	}

	public ImageManager() {
	}

	/**
	 * The images that were never saved, or changed since they were.
	 */
	public ArrayList<ImageUrl> getUpdatedImageList() {
		ArrayList<ImageUrl> images = new ArrayList<ImageUrl>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			// The left join keeps images never saved (no SavedImage row) and those saved at an
			// older revision. For example, Image revision 3 against a saved revision 2 is listed
			// again.
			Cursor cursor = database.rawQuery("SELECT Image._id, Image.FileName, Image.Url, Image.Revision FROM Image"
					+ " LEFT OUTER JOIN SavedImage ON Image._id = SavedImage._id"
					+ " WHERE SavedImage._id IS NULL OR SavedImage.Revision < Image.Revision");
			try {
				while (cursor.moveToNext()) {
					String url = cursor.getString(2);
					String name = cursor.getString(1);
					// Rows without a url are skipped, so they are never recorded.
					if (url == null || url.trim().length() == 0) {
						continue;
					}
					if (name == null || name.trim().length() == 0) {
						// The fallback name is whatever follows the last slash, query text
						// included.
						name = url.substring(url.lastIndexOf('/') + 1);
					}
					images.add(new ImageUrl(cursor.getInt(0), name, url, cursor.getInt(3)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			database.unlock();
		}
		Log.d(TAG, images.size() + " images to save");
		return images;
	}

	@Override
	public boolean saveImage(ImageUrl image) {
		// Saved in the files directory under that name, the first place getLocalFile looks.
		File file = new File(LibraryApplication.context.getFilesDir(), image.getImageName());
		return ImageFinder.download(image.getUrl(), file);
	}

	@Override
	public void updateDbForSavedImages(List<ImageUrl> savedImages) {
		// There is nothing to write, so the lock is not taken.
		if (savedImages == null || savedImages.isEmpty()) {
			return;
		}
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			for (ImageUrl image : savedImages) {
				ContentValues values = new ContentValues();
				values.put("[_id]", image.getId());
				values.put("[Revision]", image.getRevision());
				// Writes one row per image id, holding the revision just saved.
				database.insertOrUpdate("SavedImage", values);
			}
		} finally {
			database.unlock();
		}
	}
}
