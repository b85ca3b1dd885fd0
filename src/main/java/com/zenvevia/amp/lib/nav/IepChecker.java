/*
 * Answers questions about one item's extra properties, a string map given at construction that may
 * be null. getValue looks keys up in lower case and returns the raw value. getString turns an
 * absent value into "" and trims it, so the type checks can compare without null tests, while
 * getMenuType and getInfoContent still return null for an absent value. The boolean and number
 * getters fall back to a default on a blank or unreadable value.
 */
package com.zenvevia.amp.lib.nav;

import java.util.Map;

/**
 * Reads the extra properties (IEPs) of one item that decide which screen opens it. Keys are looked
 * up in lower case; the string getters that callers compare directly return "" when the property
 * is absent.
 */
public class IepChecker {

	public static final String IEP_INFORMATION = "information";
	public static final String IEP_MAP_TYPE = "maptype";
	public static final String IEP_SHOW_LOCATIONS = "showlocations";
	public static final String IEP_PARKING_MAP_TYPE = "parkingmaptype";
	public static final String IEP_TILED_MAP_TYPE = "tiledmaptype";
	public static final String IEP_TOUR_TYPE = "tourtype";
	public static final String IEP_MENU_TYPE = "menutype";
	public static final String IEP_FAVORITES_ENABLED = "favoritesenabled";
	public static final String IEP_SCHEDULE_SOURCE = "schedulesource";
	public static final String IEP_SCHEDULE_TYPE = "scheduletype";
	public static final String IEP_CALENDAR_TYPE = "calendartype";
	public static final String IEP_TWITTER_TYPE = "twittertype";

	/**
	 * May be null, in which case every lookup finds the property absent.
	 */
	private final Map<String, String> ieps;

	public IepChecker(Map<String, String> ieps) {
		this.ieps = ieps;
	}

	/**
	 * Only the lowered key is looked up, so a map holding "MenuType" is never matched; the value
	 * comes back untrimmed.
	 */
	public String getValue(String key) {
		if (ieps == null) {
			return null;
		}
		return ieps.get(key.toLowerCase());
	}

	private String getString(String key) {
		String value = getValue(key);
		return value == null ? "" : value.trim();
	}

	/**
	 * Blank or absent gives the default; any other text goes through Boolean.parseBoolean, so
	 * "yes" gives false rather than the default and " TRUE " gives true.
	 */
	public boolean getBooleanForValue(String key, boolean defaultValue) {
		String value = getValue(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * Raw value, untrimmed and null when absent.
	 */
	public String getInfoContent() {
		return getValue(IEP_INFORMATION);
	}

	public String getMapType() {
		return getString(IEP_MAP_TYPE);
	}

	public boolean showLocationsForMap() {
		return getBooleanForValue(IEP_SHOW_LOCATIONS, false);
	}

	public String getParkingMapType() {
		return getString(IEP_PARKING_MAP_TYPE);
	}

	public String getTiledMapType() {
		return getString(IEP_TILED_MAP_TYPE);
	}

	public String getTourType() {
		return getString(IEP_TOUR_TYPE);
	}

	public boolean isCustomTour() {
		return getTourType().equalsIgnoreCase("custom");
	}

	/**
	 * Unlike getString, an absent property stays null here, so callers can tell it apart from an
	 * empty one.
	 */
	public String getMenuType() {
		String menuType = getValue(IEP_MENU_TYPE);
		return menuType == null ? null : menuType.trim();
	}

	/**
	 * Case-insensitive match of the trimmed value: " Tour " matches "tour", and an absent menu
	 * type compares as "" and matches none of the types.
	 */
	private boolean isMenuType(String type) {
		return getString(IEP_MENU_TYPE).equalsIgnoreCase(type);
	}

	public boolean isRotatingImageMenu() {
		return isMenuType("rotatingimage");
	}

	public boolean isImageMap() {
		return isMenuType("imagemap");
	}

	public boolean isPhotoShare() {
		return isMenuType("photoshare");
	}

	public boolean isImageMenu() {
		return isMenuType("image");
	}

	/**
	 * Reads favoritesenabled, not menutype, and is false unless the property parses as true.
	 */
	public boolean isFavoritableMenu() {
		return getBooleanForValue(IEP_FAVORITES_ENABLED, false);
	}

	public boolean isPoiMenu() {
		return isMenuType("poi");
	}

	public boolean isTour() {
		return isMenuType("tour");
	}

	public boolean isLocalRss() {
		return isMenuType("localrss");
	}

	/**
	 * "12" and " 12 " give 12; absent, blank or non-numeric text gives 0.
	 */
	public int getScheduleSourceId() {
		try {
			return Integer.parseInt(getString(IEP_SCHEDULE_SOURCE));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getScheduleType() {
		return getString(IEP_SCHEDULE_TYPE);
	}

	public String getCalendarType() {
		return getString(IEP_CALENDAR_TYPE);
	}

	/**
	 * True only for the value hashtag, in any letter case.
	 */
	public boolean isTwitterType() {
		return getString(IEP_TWITTER_TYPE).equalsIgnoreCase("hashtag");
	}
}
