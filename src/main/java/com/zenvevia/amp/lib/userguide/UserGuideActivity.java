/*
 * Shows an HTML user guide read from the database in a WebView, and can scroll to a named anchor
 * passed as the "bookmark" extra. onCreate loads the guide body from getContent and exposes a
 * JavaScript bridge named "amp" for audio links. A WebViewClient jumps to the bookmark when a page
 * finishes loading, and loadedBookmark limits that jump to one time.
 */
package com.zenvevia.amp.lib.userguide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Locale;

public class UserGuideActivity extends AMPActivity {
	private String TAG = "UserGuideActivity";
	private String bookmark;
	/**
	 * Set once the bookmark jump has been issued, so later page-finished callbacks do not repeat
	 * it.
	 */
	private boolean loadedBookmark;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.d(TAG, "Creating UserGuideActivity");
		setTitle("User Guide");
		
		setContentView(R.layout.page);
		
		
		// hide the sponsor button
		Button sponsorButton = (Button) findViewById(R.id.sponsor_bar);
		sponsorButton.setVisibility(View.GONE);

		loadedBookmark = false;
		
		WebView webview = (WebView) findViewById(R.id.webview);
		String data = getContent();
		MyLog.d(TAG, "data is " + data);
		bookmark = getIntent().getStringExtra("bookmark");
		MyLog.d(TAG, "Bookmark is " + bookmark);
		
		WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		// Page script can call amp.playMedia(url); this works only because JavaScript is enabled
		// just above.
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");

		if (data != null) {
			String htmldata = "<html><body>" + data + "</body></html>";
			MyLog.d(TAG, "html data is " + htmldata);
			webview.loadData(htmldata, "text/html", "UTF-8");
		}
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				MyLog.d(TAG, "onPageFinished");

				if (bookmark != null && !loadedBookmark) {
					MyLog.d(TAG, "Setting loaded to true");
					loadedBookmark = true;
					String bookmarkUrl = "javascript:location.href=\"#" + toScriptStringContent(bookmark) + "\"";
					MyLog.d(TAG, "bookmark url is " + bookmarkUrl);
					view.loadUrl(bookmarkUrl);
				}
			}
		});
		webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);
	}
	
	private static String toScriptStringContent(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the Content of the first Item whose maptype property equals advancedgps, compared
	 * case-insensitively, or "" when no row matches.
	 */
	private String getContent() {
		String content = "";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			String string = "SELECT i._id, i.Content FROM Item i, ItemExtraProperties iep WHERE LOWER(iep.PropertyName) = 'maptype' AND LOWER(iep.Value) = 'advancedgps' AND iep.ItemId = i._id";
			Cursor cur = database.rawQuery(string);
			if (cur.moveToNext()) {
				content = cur.getString(1);
				MyLog.d(TAG, "have content:" + content);
			}
			cur.close();
		} finally {
			database.unlock();
		}
		return content;
	}
	
	final class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void playMedia(String mediaAddress) {
			MyLog.d(TAG, "Media file clicked. ");

			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);

			i.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");

			try {
				startActivity(i);
			} catch (ActivityNotFoundException anf) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}
}
