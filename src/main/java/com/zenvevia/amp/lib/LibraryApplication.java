/*
 * Static state shared by the whole process: the application context, a cache of app domain
 * settings read from the main database, and the screen size saved by an activity. The typed
 * getters trim the stored text and return the caller's default when a value is missing or not in
 * the expected form.
 */
package com.zenvevia.amp.lib;

import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;

import roboguice.RoboGuice;

/**
 * Application of the library. It keeps the application context for the static helpers, the
 * cached app domain settings (keys in lower case) and the screen size in pixels.
 * RoboGuice installs AmpModule from the string array "roboguice_modules"; the injector is built
 * when the application starts, so Factory's injected members are set before any screen opens.
 */
public class LibraryApplication extends Application {
	private static final String TAG = "LibraryApplication";

	public static Context context;
	private static Map<String, String> appDomainSettings;
	private static int screenWidth;
	private static int screenHeight;

	@Override
	public void onCreate() {
		// set before anything is injected: HostProvider and LoadingService read it when they are built
		context = this;
		// Forces the next getAppDomainSettings call to read the database again.
		appDomainSettings = null;
		super.onCreate();
		RoboGuice.getBaseApplicationInjector(this);
		Log.d(TAG, "application created");
	}

	/**
	 * Reads the app domain settings from the main database into the cache.
	 */
	public static void populateAppDomainSettings() {
		DatabaseService db = Factory.getMainDatabase();
		try {
			// The lock is held only while reading, and unlock runs in finally so a failed read
			// does not leave the database locked.
			db.lock();
			appDomainSettings = db.getAppDomainSettings();
		} finally {
			db.unlock();
		}
		Log.d(TAG, "have " + appDomainSettings.size() + " app domain settings");
	}

	/**
	 * Returns the cached settings, reading them first if they were not read yet.
	 */
	public static Map<String, String> getAppDomainSettings() {
		if (appDomainSettings == null) {
			populateAppDomainSettings();
		}
		return appDomainSettings;
	}

	/**
	 * Returns the cached value of the setting (the name is not case sensitive), or null when the
	 * setting is not in the cache.
	 */
	public static String getAppDomainSetting(String name) {
		// Unlike getAppDomainSettings, this never fills the cache, so every lookup returns null
		// until populateAppDomainSettings has run at least once.
		if (appDomainSettings == null || name == null) {
			return null;
		}
		return appDomainSettings.get(name.toLowerCase());
	}

	public static boolean getAppDomainSettingBoolean(String name, boolean defaultValue) {
		String value = getAppDomainSetting(name);
		if (value != null) {
			value = value.trim();
			// Only "true" or "false", in any case and after trimming, are recognised; values such
			// as "yes" or "1" fall through to the default.
			if (value.equalsIgnoreCase("true")) {
				return true;
			} else if (value.equalsIgnoreCase("false")) {
				return false;
			}
		}
		return defaultValue;
	}

	public static int getAppDomainSettingInt(String name, int defaultValue) {
		String value = getAppDomainSetting(name);
		if (value != null) {
			try {
				// For example, " 42 " trims to 42, while "4.5" throws, is logged and gives the
				// default.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				Log.d(TAG, "setting " + name + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	public static void setScreenInfo(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics from the activity's default display; getScreenWidth and
		// getScreenHeight return 0 until this has run once.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		Log.d(TAG, "screen " + screenWidth + "x" + screenHeight);
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}
}
