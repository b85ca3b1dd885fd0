/*
 * Shows the license agreement once, until it is accepted, recording acceptance as a boolean in
 * private SharedPreferences. When the flag is unset, it loads intro HTML into a WebView inside a
 * dialog that cannot be cancelled. Accepting stores the flag and, if the activity implements
 * OnEulaAgreedTo, calls it back; a link to "eula" inside the WebView opens PageActivity with the
 * full text.
 */
package com.zenvevia.amp.lib.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.res.ResourceUtils;
import com.zenvevia.amp.lib.web.PageActivity;

import java.io.Closeable;
import java.io.IOException;

public class Eula {
	private static final String PREFERENCES_EULA = "eula";
	/**
	 * The stored boolean under this key is the only record of acceptance; clearing app data shows
	 * the dialog again.
	 */
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	
	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}
	
	public static boolean show(final Activity activity) {
		// Never changes, so show returns false whenever the dialog is displayed and true only when
		// the agreement was accepted earlier; callers learn of a new acceptance through
		// OnEulaAgreedTo instead.
		final boolean result = false;
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			final LayoutInflater inflater = LayoutInflater.from(activity);
			final View layout = inflater.inflate(R.layout.eula_dialog, null);
			
			WebView webview = (WebView) layout.findViewById(R.id.webview);
			webview.setBackgroundColor(Color.parseColor("#ff000000"));
			webview.setHorizontalScrollBarEnabled(true);
			
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					// Only a URL equal to "eula", ignoring case, is intercepted; returning false
					// for any other URL lets the WebView load it itself.
					if ( url.equalsIgnoreCase("eula") ) {
						Intent intent = new Intent();
				    	intent.setClass(activity.getApplicationContext(), PageActivity.class);
				    	intent.putExtra("Html", "eula");
				    	intent.putExtra("ItemType", "eula");
				    	intent.putExtra("Name", "EULA");
				    	activity.startActivity(intent);
				    	
				    	result = true;
					}
					return result;
				}
			});
			
			// Fallback empty page, used when the raw eula_intro resource cannot be loaded.
			String htmldata = "<html><body></body></html>";
			String data = ResourceUtils.loadResToString(R.raw.eula_intro, activity);
			if ( data != null ) {
				htmldata = data;
			}
			
			webview.loadData(htmldata, "text/html", "UTF-8");
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout);
			builder.setTitle(R.string.eula_title);
			// Not cancelable and with only an accept button, so the dialog can be left only by
			// accepting.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
					// The callback happens only when the host activity implements the interface;
					// otherwise acceptance is just stored.
					if (activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			});
			
			activity.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			builder.create().show();
		} else {
			return true;
		}
		return result;
	}
	
	private static void accept(SharedPreferences preferences) {
		// commit writes synchronously, so the flag is saved before the agreed-to callback runs.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}
	
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
