/*
 * Rewrites item HTML for display in a WebView. The head gets a viewport tag and the contents of
 * styles.css, and every http or https image, whether in a src attribute or a CSS url() in a style,
 * is pointed at a local copy in the files directory. Missing images are queued during rewriting;
 * startImageDownloads fetches the queue one at a time on a shared background thread, then rebuilds
 * the page HTML and hands it to the delegate on the main thread.
 */
package com.zenvevia.amp.lib.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Rewrites item HTML for the webviews. Images are kept in the files directory under the name
 * given by getMD5ImagePath; an image that is not there yet is downloaded in the background and
 * the delegate is asked to reload the page once all downloads are done.
 */
public class WebViewManager extends AbstractWebviewManager {

	private static final String TAG = "WebViewManager";
	private static final String STYLES_FILE = "styles.css";
	private static final Pattern CSS_URL = Pattern.compile("url\\(\\s*['\"]?([^'\")]+?)['\"]?\\s*\\)");

	// one download at a time for all pages
	private static final ExecutorService downloader = Executors.newSingleThreadExecutor();

	/**
	 * Images found missing during one rewrite; only startImageDownloads empties it.
	 */
	private final List<PendingImage> pendingImages = new ArrayList<PendingImage>();

	private static class PendingImage {
		/**
		 * The element that will be pointed at the local file once the image has been downloaded.
		 */
		final Element element;
		final boolean isCSSName;
		final String url;
		final File file;

		PendingImage(Element element, boolean isCSSName, String url, File file) {
			this.element = element;
			this.isCSSName = isCSSName;
			this.url = url;
			this.file = file;
		}
	}

	public WebViewManager(int itemId) {
		super(itemId);
	}

	/**
	 * Returns the rewritten html. If save is set, it is also written to the item's cache file.
	 */
	public String getHtmlContent(WebviewManagerDelegate delegate, String html, boolean save, String itemType) {
		// Both public entry points share the same rewrite; with save set, the result also goes to
		// the item's cache file.
		return loadHtmlAndSaveLocally(delegate, html, save, itemType);
	}

	/**
	 * Returns the rewritten html without saving it and without a delegate to reload.
	 */
	public String reformatHtml(String html, String itemType) {
		// A null delegate means downloads finish without any reload callback.
		return loadHtmlAndSaveLocally(null, html, false, itemType);
	}

	private static File getFilesDir() {
		return LibraryApplication.context.getFilesDir();
	}

	@Override
	public boolean saveFile(int itemId, String html) {
		// The cache file is named after the item id, for example 42.html in the files directory,
		// and is overwritten each time.
		File file = new File(getFilesDir(), itemId + ".html");
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// Written as UTF-8, so whatever reads the file back must decode it as UTF-8.
			os.write(html.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			Log.e(TAG, "could not save " + file, e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public Element getHtmlHead() {
		Element head = new Element(org.jsoup.parser.Tag.valueOf("head"), "");
		// The viewport tag makes the page lay out at the device width instead of a desktop width.
		head.appendElement("meta").attr("name", "viewport").attr("content", "width=device-width");
		// The stylesheet is optional; when it is missing or unreadable the head has only the
		// viewport tag.
		File css = new File(getFilesDir(), STYLES_FILE);
		if (css.exists()) {
			try {
				String text = FileService.getStringForInputStream(new FileInputStream(css));
				if (text != null) {
					// A DataNode keeps the CSS text unescaped inside the style element.
					head.appendElement("style").attr("type", "text/css").appendChild(new org.jsoup.nodes.DataNode(text, ""));
				}
			} catch (IOException e) {
				Log.d(TAG, "could not read " + css);
			}
		}
		return head;
	}

	@Override
	public Node getBodyBeginning(String description) {
		// No extra content is placed at the start of the body.
		return null;
	}

	@Override
	public void handleCachedImageOrNewImageDownload(Element el, boolean isCSSName) {
		String url;
		if (isCSSName) {
			// Only the first url(...) in the style attribute is handled; any further ones stay
			// remote.
			Matcher m = CSS_URL.matcher(el.attr("style"));
			if (!m.find()) {
				return;
			}
			url = m.group(1);
		} else {
			url = el.attr("src");
		}
		// Relative, data: and file URLs are left alone, so already rewritten local paths are never
		// queued again.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			return;
		}
		// The local name comes from getMD5ImagePath, so the same URL maps to the same file on
		// every page and across runs.
		File file = new File(getFilesDir(), getMD5ImagePath(url));
		if (file.exists()) {
			setImageLocation(el, isCSSName, url, file);
		} else {
			// The element keeps its remote URL until the download completes.
			pendingImages.add(new PendingImage(el, isCSSName, url, file));
		}
	}

	private static void setImageLocation(Element el, boolean isCSSName, String url, File file) {
		String local = "file://" + file.getAbsolutePath();
		if (isCSSName) {
			// Replaces every occurrence of the URL inside the style, not only the one inside
			// url(...).
			el.attr("style", el.attr("style").replace(url, local));
		} else {
			el.attr("src", local);
		}
	}

	@Override
	public void startImageDownloads() {
		if (pendingImages.isEmpty()) {
			return;
		}
		// Takes a snapshot and clears the queue, so images found by later rewrites start a new
		// batch instead of joining this one.
		final List<PendingImage> images = new ArrayList<PendingImage>(pendingImages);
		pendingImages.clear();
		// Captured now so that a later change to the delegate does not affect this batch.
		final WebviewManagerDelegate listener = delegate;
		// Delegate callbacks are posted to the main looper because they touch the WebView.
		final Handler handler = new Handler(Looper.getMainLooper());
		if (listener != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onStartImageDownload();
				}
			});
		}
		downloader.execute(new Runnable() {
			public void run() {
				boolean changed = false;
				for (PendingImage image : images) {
					// The file may already exist from an earlier batch of this or another page, in
					// which case it is linked without a download.
					if (image.file.exists() || download(image.url, image.file)) {
						setImageLocation(image.element, image.isCSSName, image.url, image.file);
						changed = true;
					}
				}
				// Without a delegate there is nothing to reload; the elements have still been
				// rewritten.
				if (listener == null) {
					return;
				}
				// The rebuilt HTML is taken from the first image's document.
				Document doc = images.get(0).element.ownerDocument();
				// When no image could be fetched, newHtml stays null and the page is not reloaded.
				final String newHtml = changed && doc != null ? doc.outerHtml() : null;
				if (newHtml != null) {
					mHtmlContent = newHtml;
				}
				// onCompleteImageDownload is posted even when nothing changed, so it pairs with
				// every onStartImageDownload posted above.
				handler.post(new Runnable() {
					public void run() {
						listener.onCompleteImageDownload();
						if (newHtml != null) {
							listener.reloadWebview(newHtml);
						}
					}
				});
			}
		});
	}

	private static boolean download(String url, File file) {
		// Writes to "<name>.part" and renames the file at the end, so a half-loaded image never
		// appears under the final name that other calls check with exists().
		File tmp = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts of 15 s to connect and 30 s per read keep a stalled server from blocking
			// the single download thread and the images queued after it.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any status other than 200, including a redirect that was not followed, counts as a
			// failed download.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "image not loaded (" + connection.getResponseCode() + "): " + url);
				return false;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Closed before the rename so that all bytes are on disk first; setting it to null
			// stops the finally block from closing it twice.
			out.close();
			out = null;
			// The result is that of the rename; on failure the temporary file is removed below and
			// the image is tried again by the next rewrite that needs it.
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.d(TAG, "image not loaded: " + url + " " + e);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
			// Always runs; after a successful rename the .part file no longer exists, so this only
			// cleans up after a failure.
			tmp.delete();
		}
	}
}
