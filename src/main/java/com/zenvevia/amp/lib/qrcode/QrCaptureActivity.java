/*
 * Starts a barcode scanner app in QR mode and acts on the text it returns. The scan starts when
 * the screen first opens and again from the scan button. onActivityResult passes an accepted
 * result to handleScan, which shows the text and opens an item for "pbn:/" plus a number, or the
 * in-app browser for an http or https address; other text is only shown.
 */
package com.zenvevia.amp.lib.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

/**
 * Asks a barcode scanner app for a QR code. A code "pbn:/<id>" opens that item, a web address
 * opens in the in-app browser, any other text is shown.
 */
public class QrCaptureActivity extends AMPActivity {

	private static final String TAG = "QrCaptureActivity";
	public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	public static final String SCAN_RESULT = "SCAN_RESULT";
	/**
	 * Request code matched in onActivityResult.
	 */
	public static final int SCAN_REQUEST = 0x51;
	private static final String ITEM_PREFIX = "pbn:/";

	private TextView resultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_capture);
		String title = getIntent().getStringExtra("Name");
		if (title != null) {
			setTitle(title);
		}
		resultText = (TextView) findViewById(R.id.qr_result);
		findViewById(R.id.qr_scan_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan();
			}
		});
		// Only on first creation, so recreating the activity, such as after rotation, does not
		// start another scan.
		if (savedInstanceState == null) {
			startScan();
		}
	}

	private void startScan() {
		Intent intent = new Intent(SCAN_ACTION);
		// Asks the scanner to read QR codes only.
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, SCAN_REQUEST);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no scanner app");
			resultText.setText(R.string.qr_no_scanner);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests, cancelled scans and results without data are ignored.
		if (requestCode != SCAN_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		handleScan(data.getStringExtra(SCAN_RESULT));
	}

	private void handleScan(String code) {
		Log.d(TAG, "scanned: " + code);
		if (code == null) {
			return;
		}
		code = code.trim();
		// The text is shown in every case, also when something is opened.
		resultText.setText(code);
		Intent intent = null;
		if (code.startsWith(ITEM_PREFIX)) {
			try {
				// "pbn:/42" opens item 42; a non-numeric rest is logged and opens nothing, and so
				// does an item without an intent.
				intent = Factory.getNavigationManager().getIntentForItem(Integer.parseInt(code.substring(ITEM_PREFIX.length())));
			} catch (NumberFormatException e) {
				Log.d(TAG, "not an item id: " + code);
			}
		} else if (code.startsWith("http://") || code.startsWith("https://")) {
			intent = new Intent(this, UrlActivity.class);
			intent.putExtra("Content", code);
			// The browser's title is the information string.
			intent.putExtra("Name", getString(R.string.information));
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
}
