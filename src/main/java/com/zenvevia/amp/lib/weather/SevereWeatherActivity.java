/*
 * Shows the severe-weather alert text passed in the ALERT_DETAILS extra, along with a checkbox
 * that turns background alerts on or off. Toggling the checkbox starts or stops
 * WeatherAlertService and saves the choice in the default shared preferences. The static
 * isAlertsEnabled and setAlertsEnabled read and write that preference through the application
 * context, so code outside this screen can use them too.
 */
package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

public class SevereWeatherActivity extends AMPActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SevereWeatherActivity";

    @Inject SponsorService sponsorService;

    private TextView mAlertsView;
	private CheckBox mAlertsCheckBox;
    
	public static final String ALERTS_ENABLED_KEY = "alertsEnabled";
	public static final boolean ALERTS_ENABLED_DEFAULT = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.severe_weather);

        // set the background image
		View scrollView = findViewById(R.id.scrollview);
		
		Intent intent = getIntent();
		// Id picks the background image and is 0 when the extra is missing; a null image falls
		// back to the drawable named by background_image_default.
		int rootId = intent.getIntExtra("Id", 0);
		
		final Drawable backgroundImage = ImageFinder.getBackgroundImage(rootId);
		if (backgroundImage == null) {
			scrollView.setBackgroundResource(AppDomain.getResID(getApplicationContext(), getApplicationContext().getResources().getString(R.string.background_image_default), "drawable"));
		} else {
			DrawableWrapper.setBackgroundDrawable(scrollView, backgroundImage);
		}
    	
        mAlertsView = (TextView) findViewById(R.id.alerts_calc_main);
        mAlertsCheckBox = (CheckBox)findViewById(R.id.alerts_checkbox_enable);
        // The stored state is applied before the listener is attached, so restoring it here
        // neither starts nor stops the service nor rewrites the preference.
        mAlertsCheckBox.setChecked(isAlertsEnabled());
        mAlertsCheckBox.setOnCheckedChangeListener(this);
        
        final String alertDetails = getIntent().getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
        // A missing extra becomes an empty string, because updateView calls trim on its argument.
        if (alertDetails != null) {
        	updateView(alertDetails);
        } else {
        	updateView("");
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        // Passes 0 as the root id, while the weather page passes its own item id.
        sponsorService.checkSponsorBarAndShow((Button) findViewById(R.id.sponsor_bar), this, 0);
    }
    
    @Override
	public void onPause() {
		super.onPause();
        sponsorService.pauseSponsorBar();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    void updateView(String alert) {
    	// Empty or whitespace-only text, such as " ", shows the no-alerts string instead of a
    	// blank view.
    	if (alert.trim().length() == 0) {
        	Log.d(TAG, "no alerts");
        	mAlertsView.setText(getString(R.string.no_alerts_text));
        } else {
        	Log.d(TAG, "have alerts");
        	mAlertsView.setText(alert);
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			startService(new Intent(this, WeatherAlertService.class));
		} else {
			stopService(new Intent(this, WeatherAlertService.class));
		}
		SevereWeatherActivity.setAlertsEnabled(isChecked);
	}
	
	/**
	 * Returns true when the preference has never been written, per ALERTS_ENABLED_DEFAULT.
	 */
	public static boolean isAlertsEnabled() {
		final boolean alertsEnabled =
			PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).getBoolean(
					ALERTS_ENABLED_KEY, ALERTS_ENABLED_DEFAULT);
		return alertsEnabled;
	}

	public static void setAlertsEnabled(boolean alertsEnabled) {
		// commit writes synchronously, so an isAlertsEnabled call right after it sees the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(LibraryApplication.context).edit().putBoolean(
				ALERTS_ENABLED_KEY, alertsEnabled).commit();
	}
}
