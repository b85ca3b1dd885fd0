/*
 * Every public lookup ends in loadBitmap, which resolves the image to a saved file, a bundled
 * drawable or a fresh download. It decodes at a power-of-two sample that keeps the image at least
 * the size asked for. Callers then scale it down to the exact size and wrap it with toDrawable.
 * getLocalFile and download also serve AmpImageDownloader and ImageManager, so a file saved by one
 * is found by the others. Only getBitmap(Context, String, String) writes resizeScale and
 * originalWidth. File and resource access goes through LibraryApplication.context, which must be
 * set first.
 */
package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds an image and returns it at the size wanted. An image is looked up, in order, in the files
 * directory under its file name, in the files directory under the name the web pages use for the
 * url, among the bundled drawables by name, and last it is downloaded from its url and kept in
 * the files directory for the next time.
 */
public class ImageFinder {

	private static final String TAG = "ImageFinder";

	// the largest side a map image may have before it is scaled down to fit in memory
	private static final int MAX_BITMAP_DIMENSION = 2048;

	/**
	 * Static and shared by all callers: each getBitmap(Context, String, String) call overwrites
	 * it, so the getter reports the most recent call.
	 */
	private static float resizeScale = 1;
	/**
	 * Written by that same call, before any scaling.
	 */
	private static int originalWidth;

	/**
	 * The background image set for the item (IEP, else app domain setting "bgimagepath"), or null.
	 */
	public static Drawable getBackgroundImage(int itemId) {
		String path = SettingsManager.getStringSetting(itemId, "bgimagepath", "");
		if (path == null || path.trim().length() == 0) {
			return null;
		}
		// The file name is the last path segment, and the image is limited to the screen width.
		return getDrawable(getFileName(path), path, LibraryApplication.getScreenWidth());
	}

	public static Drawable getDrawable(String pathOrUrl) {
		if (pathOrUrl == null || pathOrUrl.trim().length() == 0) {
			return null;
		}
		return getDrawable(getFileName(pathOrUrl), pathOrUrl);
	}

	public static Drawable getDrawable(String name, String url) {
		return getDrawable(name, url, -1);
	}

	/**
	 * The image no wider than maxWidth (a width of zero or less keeps its size), or null.
	 */
	public static Drawable getDrawable(String name, String url, int maxWidth) {
		// The width is passed with widthOnly, so sampling keeps at least maxWidth pixels across.
		// The scale below then sets the exact width.
		Bitmap bitmap = loadBitmap(name, url, maxWidth > 0 ? maxWidth : -1, true);
		if (bitmap == null) {
			return null;
		}
		if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
			// Example: a decoded width of 1000 with maxWidth 480 scales by 0.48 to 480 pixels.
			bitmap = scale(bitmap, (float) maxWidth / bitmap.getWidth());
		}
		return toDrawable(bitmap);
	}

	/**
	 * The image scaled to fit in maxWidth x maxHeight; with crop it fills that size instead and
	 * what lies outside is cut off evenly on both sides.
	 */
	public static Drawable getDrawable(String name, String url, int maxWidth, int maxHeight, boolean crop) {
		// Sampling keeps the larger side at least the larger bound, so both fit and crop start
		// from enough pixels.
		Bitmap bitmap = loadBitmap(name, url, Math.max(maxWidth, maxHeight));
		if (bitmap == null) {
			return null;
		}
		// If either bound is missing, the decoded image is returned unscaled.
		if (maxWidth <= 0 || maxHeight <= 0) {
			return toDrawable(bitmap);
		}
		float scaleX = (float) maxWidth / bitmap.getWidth();
		float scaleY = (float) maxHeight / bitmap.getHeight();
		if (!crop) {
			// Fit uses the smaller factor and never enlarges. For 1000x500 into 400x400 the
			// factors are 0.4 and 0.8, so the result is 400x200.
			float scale = Math.min(scaleX, scaleY);
			return toDrawable(scale < 1 ? scale(bitmap, scale) : bitmap);
		}
		// Crop uses the larger factor, which may enlarge, so both sides cover the box. For
		// 1000x500 into 400x400 it scales by 0.8 to 800x400, then x = (800 - 400) / 2 = 200 and y
		// = 0, keeping 400x400.
		Bitmap scaled = scale(bitmap, Math.max(scaleX, scaleY));
		int x = Math.max(0, (scaled.getWidth() - maxWidth) / 2);
		int y = Math.max(0, (scaled.getHeight() - maxHeight) / 2);
		// The min calls cover a scaled side that rounding left smaller than the bound.
		Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(maxWidth, scaled.getWidth()),
				Math.min(maxHeight, scaled.getHeight()));
		return toDrawable(cropped);
	}

	public static Drawable getDrawableMaxDimension(String url, int maxDimension) {
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		Bitmap bitmap = loadBitmap(getFileName(url), url, maxDimension);
		if (bitmap == null) {
			return null;
		}
		// Unlike getDrawable, this result is resized, up or down, to exactly maxDimension on its
		// larger side.
		return resizeDrawableToMaxDimension(toDrawable(bitmap), maxDimension);
	}

	/**
	 * Scales the image so its larger side is maxDimension.
	 */
	public static Drawable resizeDrawableToMaxDimension(BitmapDrawable drawable, int maxDimension) {
		if (drawable == null || drawable.getBitmap() == null || maxDimension <= 0) {
			return drawable;
		}
		Bitmap bitmap = drawable.getBitmap();
		int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Covers an image already at the right size, or an empty bitmap that would otherwise cause
		// a division by zero.
		if (larger == maxDimension || larger == 0) {
			return drawable;
		}
		// This can enlarge too: a larger side of 300 with maxDimension 600 scales by 2.
		return toDrawable(scale(bitmap, (float) maxDimension / larger));
	}

	/**
	 * The scale of the last image that getBitmap(Context, String, String) shrank (1 if it did not).
	 */
	public static float getResizeScale() {
		return resizeScale;
	}

	/**
	 * The width the last image read by getBitmap(Context, String, String) had before scaling.
	 */
	public static int getOriginalWidth() {
		return originalWidth;
	}

	/**
	 * The image, scaled down when a side is larger than fits in memory; the scale and the
	 * original width are kept for getResizeScale and getOriginalWidth.
	 */
	public static Bitmap getBitmap(Context context, String name, String url) {
		// -1 decodes at full resolution; the cap below is applied after decoding.
		Bitmap bitmap = loadBitmap(name, url, -1);
		if (bitmap == null) {
			return null;
		}
		originalWidth = bitmap.getWidth();
		int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (larger > MAX_BITMAP_DIMENSION) {
			// Example: 4096x3072 gives resizeScale 2048 / 4096 = 0.5 and a 2048x1536 bitmap, with
			// originalWidth 4096.
			resizeScale = (float) MAX_BITMAP_DIMENSION / larger;
			bitmap = scale(bitmap, resizeScale);
		} else {
			resizeScale = 1;
		}
		Log.d(TAG, "bitmap " + name + " original width " + originalWidth + " scale " + resizeScale);
		return bitmap;
	}

	public static Bitmap getBitmapNoScale(Context context, String name, String url) {
		// Leaves resizeScale and originalWidth untouched.
		return loadBitmap(name, url, -1);
	}

	/**
	 * The image at path (a url, a content uri or a file) scaled to fit inside bounds.
	 */
	public static Bitmap getBitmap(Context context, String path, Rect bounds) {
		if (path == null) {
			return null;
		}
		Bitmap bitmap;
		// Only web urls go through loadBitmap and so get saved for reuse. Other paths are decoded
		// at full size and only scaled afterwards.
		if (path.startsWith("http://") || path.startsWith("https://")) {
			bitmap = loadBitmap(getFileName(path), path, Math.max(bounds.width(), bounds.height()));
		} else {
			bitmap = decode(context, path, null);
		}
		if (bitmap == null) {
			return null;
		}
		float scale = Math.min((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
		// Never enlarges; an image smaller than the bounds comes back as decoded.
		return scale < 1 ? scale(bitmap, scale) : bitmap;
	}

	/**
	 * Decodes image data (a camera picture) at no more than twice the screen width.
	 */
	public static Bitmap getBitmap(byte[] data) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into outWidth and outHeight, without decoding
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Example: a screen width of 720 gives a target of 1440. A larger side of 3264 then takes
		// sample 2 (1632), since 3264 / 4 = 816 falls below 1440.
		options.inSampleSize = getSampleSize(options, 2 * LibraryApplication.getScreenWidth());
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * BitmapFactory on a file path or a content uri.
	 */
	public static Bitmap decode(Context context, String filePath, BitmapFactory.Options options) {
		if (filePath == null) {
			return null;
		}
		// Uris are opened through the content resolver; any other text is treated as a plain file
		// path.
		if (filePath.startsWith("content:") || filePath.startsWith("file:")) {
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(Uri.parse(filePath));
				return BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + filePath, e);
				return null;
			} finally {
				// Runs after the return inside try, so the stream is closed whether decoding
				// succeeded or not.
				close(in);
			}
		}
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * The saved copy of an image: under its name, else under the name used for its url; null if
	 * there is none.
	 */
	public static File getLocalFile(String name, String url) {
		File dir = LibraryApplication.context.getFilesDir();
		if (name != null && name.trim().length() > 0) {
			File file = new File(dir, name);
			// Empty files are not accepted as saved images.
			if (file.isFile() && file.length() > 0) {
				return file;
			}
		}
		if (url != null && url.trim().length() > 0) {
			// The second name comes from AbstractWebviewManager.getMD5ImagePath, so images saved
			// for the web pages are found too.
			File file = new File(dir, AbstractWebviewManager.getMD5ImagePath(url));
			if (file.isFile() && file.length() > 0) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Downloads url into file; true when it was saved.
	 */
	public static boolean download(String url, File file) {
		InputStream in = null;
		OutputStream out = null;
		// Data goes to a ".part" file first and is renamed only when complete, so getLocalFile
		// never sees a half-written image under the real name.
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s between reads.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any answer other than 200 saves nothing.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "download of " + url + " answered " + connection.getResponseCode());
				return false;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			// Cleared so the finally block does not close it a second time.
			out = null;
			// The rename's result is the answer, so a failed rename reports false.
			return part.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "download of " + url + " failed", e);
			return false;
		} finally {
			close(in);
			close(out);
			// After a successful rename the part file no longer exists and this does nothing;
			// otherwise it removes the leftover.
			part.delete();
		}
	}

	private static Bitmap loadBitmap(String name, String url, int maxDimension) {
		return loadBitmap(name, url, maxDimension, false);
	}

	/**
	 * With widthOnly, maxDimension is the width the decoded image keeps at least.
	 */
	private static Bitmap loadBitmap(String name, String url, int maxDimension, boolean widthOnly) {
		File file = getLocalFile(name, url);
		if (file == null && name != null && name.trim().length() > 0) {
			// The resource name drops the last extension and is lower-cased, so "Logo.PNG" becomes
			// "logo".
			String resName = (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name).toLowerCase();
			// only a valid resource name is looked up: getIdentifier takes a numeric name for an id
			int resId = resName.matches("[a-z_][a-z0-9_]*")
					? AppDomain.getResID(LibraryApplication.context, resName, AppDomain.DRAWABLE) : 0;
			if (resId != 0) {
				return BitmapFactory.decodeResource(LibraryApplication.context.getResources(), resId);
			}
		}
		if (file == null && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			// Saves under the same name getLocalFile tries first, or else under the url's derived
			// name, so the next lookup finds the file.
			String saveName = name != null && name.trim().length() > 0 ? name : AbstractWebviewManager.getMD5ImagePath(url);
			File target = new File(LibraryApplication.context.getFilesDir(), saveName);
			if (download(url, target)) {
				file = target;
			}
		}
		if (file == null) {
			Log.d(TAG, "no image for " + name + " / " + url);
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int dimension = maxDimension;
		// Turns a wanted width into a target for the larger side, rounded up. For 1000x2000 with
		// width 300 this gives ceil(300 * 2000 / 1000) = 600, so the sample is 2 and the width of
		// 500 stays at least 300. The long math and the clamp keep the product from overflowing an
		// int.
		if (widthOnly && maxDimension > 0 && options.outWidth > 0) {
			long larger = Math.max(options.outWidth, options.outHeight);
			dimension = (int) Math.min(Integer.MAX_VALUE, ((long) maxDimension * larger + options.outWidth - 1) / options.outWidth);
		}
		options.inSampleSize = getSampleSize(options, dimension);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/**
	 * The power of two that keeps the decoded image at least maxDimension on its larger side.
	 */
	private static int getSampleSize(BitmapFactory.Options options, int maxDimension) {
		int sample = 1;
		if (maxDimension <= 0) {
			return sample;
		}
		int larger = Math.max(options.outWidth, options.outHeight);
		// Doubles while the next halving still leaves the larger side at least maxDimension. A
		// side of 3000 with target 700 passes 1500 and 750, stops at 375, and gives 4. A target of
		// zero or less keeps 1.
		while (larger / (sample * 2) >= maxDimension) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap scale(Bitmap bitmap, float scale) {
		// Rounded, with at least 1 pixel per side, so a tiny factor never asks createScaledBitmap
		// for a zero size.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// true turns on filtering for a smoother result.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static BitmapDrawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(LibraryApplication.context.getResources(), bitmap);
	}

	/**
	 * Drops any query and keeps the last path segment, so "img/photo.png?v=2" becomes "photo.png".
	 * Text without a slash is kept whole.
	 */
	private static String getFileName(String path) {
		String name = path;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * Close failures are ignored, and null is allowed.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
