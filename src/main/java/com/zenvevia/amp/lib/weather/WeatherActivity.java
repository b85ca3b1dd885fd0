/*
 * Shows a weather web page for the device's position and opens the severe-weather screen on
 * request. onCreate shows a loading dialog, subscribes to location updates and loads a page that
 * WeatherHelper builds from the last GPS fix; when there is no fix it loads a general weather
 * page, and every later fix reloads the page. The alerts menu entry runs WeatherAlertTask, which
 * fetches alert text off the main thread and hands it to SevereWeatherActivity. onPause cancels a
 * running task, and onDestroy releases the location updates and WeatherAlertService.
 */
package com.zenvevia.amp.lib.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

/**
 * Activity to show the weather page for the current location
 */
public class WeatherActivity extends AMPActivity implements AmpLocationManager.AmpLocationListener {

	private static final int DIALOG_NOLOCATION_ID = 0;
	private static final int DIALOG_NONETWORK_ID = 1;
	private static final String TAG = "WeatherActivity";
	/**
	 * Shown in onCreate and dismissed by the first page load that finishes.
	 */
	private ProgressDialog mProgressDialog;

	@Inject private WeatherHelper weatherHelper;
	@Inject SponsorService sponsorService;

	private WebView mWebView;
	@Inject private AmpLocationManager mLocationManager;
	private Location location;
	private int rootId;

	/**
	 * Becomes true once any URL, including the fallback page, has been handed to the WebView.
	 */
	private boolean pageDisplayed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.progressdialog_text_loading));
		setContentView(R.layout.page);

		View scrollView = findViewById(R.id.scrollview);
		
		rootId = getIntent().getIntExtra("Id", 0);
		
		final Drawable backgroundImage = ImageFinder.getBackgroundImage(rootId);
		if (backgroundImage == null) {
			scrollView.setBackgroundResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(R.string.background_image_default), "drawable"));
		} else {
			DrawableWrapper.setBackgroundDrawable(scrollView, backgroundImage);
		}
		
		mWebView = (WebView) findViewById(R.id.webview);
		configureWebView();

		// Converts the configured interval and distance to milliseconds and meters, e.g. 5 minutes
		// gives 300000 and 2 kilometers gives 2000.
		int updateMillis = getResources().getInteger(R.integer.minutes_between_location_updates) * 60 * 1000;
		int updateMeters = (getResources().getInteger(R.integer.kilometers_between_location_updates) * 1000);

		mLocationManager.requestLocationUpdates(this, updateMillis, updateMeters);

		// Only the GPS provider's cached fix is used here; later fixes arrive through
		// onLocationChanged.
		location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (location != null) {
			updateLocation(location);
		
		} else {
			showNoGpsPage();
		} 
		
	}

	private void configureWebView() {
		final Activity activity = this;

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scales.
				// The progress meter will automatically disappear when we reach
				// 100%
				activity.setProgress(progress * 1000);
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens in this WebView, and returning true marks the navigation as
				// handled, so no other app is asked to open it.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Checked first because this callback also fires for later page loads, after the
				// dialog is gone.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error shows the connectivity dialog, which onCreateDialog builds.
				activity.showDialog(DIALOG_NONETWORK_ID);
			}

		});

		mWebView.getSettings().setBuiltInZoomControls(true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops location callbacks to this destroyed activity and also stops the alert service.
		mLocationManager.removeUpdates(this);
		stopService(new Intent(this, WeatherAlertService.class));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		sponsorService.checkSponsorBarAndShow((Button) findViewById(R.id.sponsor_bar), this, rootId);

	}

	@Override
	public void onPause() {
		super.onPause();
		sponsorService.pauseSponsorBar();
		if (task != null) {
			// After cancel, the task runs onCancelled instead of onPostExecute, so its dialog is
			// dismissed and the alerts screen does not open.
			task.cancel(true);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "Location changed");
		// Kept so the alerts menu uses the newest fix.
		this.location = location;
		updateLocation(location);
	}

	private void updateLocation(Location location) {
		Log.d(TAG, "Updating location: " + location);
		String url = weatherHelper.getWeatherUrlForLocation(location);
		loadUrl(url);
	}

	private void loadUrl(String url) {
		Log.d(TAG, "Viewing URL " + url);
		mWebView.loadUrl(url);
		Log.d(TAG, "done");
		pageDisplayed = true;
	}

	@Override
	public void onLocationDisconnected() {
		Log.d(TAG, "GPS disabled");
		// The no-location dialog and fallback page appear only if nothing has been loaded yet, so
		// any page already shown stays in place, even the fallback from onCreate.
		if (!pageDisplayed) {
			showDialog(DIALOG_NOLOCATION_ID);
			showNoGpsPage();
		}
	}

	private void showNoGpsPage() {
		loadUrl("http://www.weather.gov/");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_alerts) {
			launchSevereWeatherActivity();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_notavailable_text).setCancelable(true).setPositiveButton(
				R.string.button_ok, null);
		// Both ids share the message and OK button and differ only in title; any other id gets a
		// dialog with no title.
		switch (id) {
		case DIALOG_NOLOCATION_ID:
			builder.setTitle(R.string.dialog_notavailable_title_gps);
			break;
		case DIALOG_NONETWORK_ID:
			builder.setTitle(R.string.dialog_notavailable_title_connectivity);
			break;
		}
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private void launchSevereWeatherActivity() {
		// When neither onCreate nor onLocationChanged stored a fix, the cached GPS fix is tried
		// again before the error alert is shown.
		if (location == null) {
			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location == null) {
			AlertService.presentAlert(this, "Error", "Alerts are currently unavailable.");
		} else {
			// Stored so onPause can cancel it; onPostExecute clears it.
			task = new WeatherAlertTask();
			task.execute(location);
		}
	}
	
	private WeatherAlertTask task;
	
	public class WeatherAlertTask extends AsyncTask<Location, Integer, String> {

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			// display progress dialog
			progressDialog = new ProgressDialog(WeatherActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
		}
		
	    @Override
	    protected String doInBackground(Location... params) {
			final String alertDetails =
				WeatherActivity.this.weatherHelper.getCurrentAlertDetails(params[0]);
			return alertDetails;
		}

	    @Override
	    protected void onPostExecute(String result) {
			// call alert screen activity
			Intent intent = new Intent(WeatherActivity.this, SevereWeatherActivity.class);
			// A null result is sent as "", which SevereWeatherActivity shows as the no-alerts
			// text.
			intent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", result == null ? "" : result);
			startActivity(intent);
			
			// hide progress dialog
			cancelProgressDialog();
			task = null;
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	cancelProgressDialog();
	    }
	    
	    private void cancelProgressDialog() {
			// Dismisses only a dialog that is still showing, so one already gone is left alone.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}	    	
	    }

	}
}
