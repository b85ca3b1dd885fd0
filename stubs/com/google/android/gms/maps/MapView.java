// Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.MapView): a FrameLayout holding
// the in-memory GoogleMap. The info window of a marker is a plain TextView over the map; tapping it
// fires the map's info-window listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
	private final GoogleMap map;
	private TextView infoWindow;
	private Marker infoWindowMarker;

	public MapView(Context context) {
		super(context);
		map = new GoogleMap(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		map = new GoogleMap(this);
	}

	/**
	 * Never null here, while the Maps API returns null when the map is not ready.
	 */
	public final GoogleMap getMap() {
		return map;
	}

	/**
	 * The lifecycle calls do nothing here, whereas the Maps API needs them forwarded for the map
	 * to work.
	 */
	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final void onPause() {
	}

	public final void onDestroy() {
	}

	public final void onLowMemory() {
	}

	public final void onSaveInstanceState(Bundle outState) {
	}

	/** The info window view while one is shown, else null. */
	public TextView getInfoWindowView() {
		return infoWindowMarker != null ? infoWindow : null;
	}

	void showInfoWindow(final Marker marker) {
		if (infoWindow == null) {
			infoWindow = new TextView(getContext());
			addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
		String text = marker.getTitle() == null ? "" : marker.getTitle();
		if (marker.getSnippet() != null) {
			text = text + "\n" + marker.getSnippet();
		}
		infoWindow.setText(text);
		infoWindow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.infoWindowClicked(marker);
			}
		});
		infoWindow.setVisibility(VISIBLE);
		infoWindowMarker = marker;
	}

	void hideInfoWindow(Marker marker) {
		if (infoWindow != null && marker == infoWindowMarker) {
			infoWindow.setVisibility(GONE);
			infoWindowMarker = null;
		}
	}

	int getViewWidth() {
		int w = getWidth();
		return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	int getViewHeight() {
		int h = getHeight();
		return h > 0 ? h : getResources().getDisplayMetrics().heightPixels;
	}

	float getDensity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.density > 0 ? metrics.density : 1.0f;
	}
}
