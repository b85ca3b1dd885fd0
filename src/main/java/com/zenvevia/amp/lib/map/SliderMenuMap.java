/*
 * Contract between a map screen and SliderMenu: the menu reads the slider items and map id, then
 * calls back to show or hide each group's pins.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.view.View;

import com.zenvevia.amp.lib.locations.LocationInfoManager;

import java.util.Map;

/**
 * A map that shows a SliderMenu: the menu asks it for the slider items (categories) and tells it
 * which categories' pins to show or hide.
 */
public interface SliderMenuMap {
	Map<Integer, LocationInfoManager.SliderItem> getSliderItems();

	void setupSliderItemOverlays();

	void showLocationsForSliderItem(int id);

	void hideLocationsForSliderItem(int id);

	void showAllSliderLocations();

	/**
	 * AmpMapActivity launches the menu only when this returns a view.
	 */
	View getSliderMenuView();

	int getMapId();

	Activity getMapActivity();

	void setupSliderMapListener();
}
