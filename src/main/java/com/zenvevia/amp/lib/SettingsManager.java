package com.zenvevia.amp.lib;

import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;

public class SettingsManager {

	public static final String IEP_SHOWLOCATIONS = "showlocations";

	/**
	 * Retrieves a string setting from the cms appdomain settings.
	 * 
	 * @param cmsSettingName
	 *            Name of the setting being requested
	 * @param defaultSetting
	 *            Default value to use when the setting can't be retrieved
	 * @return Returns the value of the requested setting.
	 */
	public static String getStringSetting(Integer itemId, String cmsSettingName, String defaultSetting) {
		// A null or blank name gives "" rather than the caller's default.
		if (cmsSettingName == null || cmsSettingName.trim().length() <= 0)
			return "";

		String valString = "";

		DatabaseService database = Factory.getMainDatabase();
		try {
			// The lock is held for the whole lookup, and the finally block releases it even if
			// getSetting throws.
			database.lock();

			valString = getSetting(itemId, cmsSettingName, defaultSetting, database);
		} finally {
			database.unlock();
		}

		return valString;
	}

	/**
	 * Lookup order is item extra property, then the cached app domain setting (key lowercased),
	 * then the database app domain setting, then the default.
	 */
	private static String getSetting(Integer itemId, String cmsSettingName, String defaultSetting, DatabaseService database) {
		String valString = "";

		// With an item id, a missing property comes back as "" and falls through to the app domain
		// lookups.
		if (itemId != null)
			valString = database.getItemExtraProperty(itemId, cmsSettingName, "");

		// Only the cached lookup can yield null here; the null check below then falls back to the
		// database.
		if (valString.equals(""))
			valString = LibraryApplication.getAppDomainSetting(cmsSettingName.toLowerCase());
		
		if(valString == null)
			valString = database.getAppDomainSetting(cmsSettingName);
		
		// Whitespace-only values count as empty and return the default.
		valString = valString.trim();

		if (valString.length() > 0)
			return valString;

		return defaultSetting;
	}

	/**
	 * With a null database this takes the locking path on the main database instead of using the
	 * one passed in.
	 */
	public static String getStringSetting(Integer itemId, String cmsSettingName, String defaultSetting, DatabaseService database) {
		if (database != null)
			return getSetting(itemId, cmsSettingName, defaultSetting, database);

		return getStringSetting(itemId, cmsSettingName, defaultSetting);
	}

	/**
	 * Retrieves a true/false setting from the cms appdomain settings.
	 * 
	 * @param cmsSettingName
	 *            Name of the setting being requested
	 * @param defaultSetting
	 *            Default value to use when the setting can't be retrieved
	 * @return Returns the value of the requested setting.
	 */
	public static boolean getBooleanSetting(Integer itemId, String cmsSettingName, boolean defaultSetting) {
		if (itemId != null)
			return getBooleanSetting(itemId, cmsSettingName, defaultSetting, null);

		String valString = getStringSetting(null, cmsSettingName, "").trim();
		if (valString.equalsIgnoreCase("true"))
			return true;
		else if (valString.equalsIgnoreCase("false"))
			return false;

		return defaultSetting;
	}

	/**
	 * Retrieves a true/false setting from the cms appdomain settings.
	 * 
	 * @param cmsSettingName
	 *            Name of the setting being requested
	 * @param defaultSetting
	 *            Default value to use when the setting can't be retrieved
	 * @return Returns the value of the requested setting.
	 */

	public static boolean getBooleanSetting(String cmsSettingName, boolean defaultSetting) {
		// Item id 0 is passed as an int, so it is not null and the item extra property lookup
		// still runs for id 0.
		int nullInteger = 0;

		return getBooleanSetting(nullInteger, cmsSettingName, defaultSetting, null);
	}

	public static boolean getBooleanSetting(int itemId, String cmsSettingName, boolean defaultSetting, DatabaseService database) {
		String valString = getStringSetting(itemId, cmsSettingName, "", database);
		valString = valString.trim();

		// Only "true" or "false" in any case are accepted; any other text, such as "1" or "yes",
		// gives the default.
		if (valString.equalsIgnoreCase("true"))
			return true;
		else if (valString.equalsIgnoreCase("false"))
			return false;

		return defaultSetting;
	}

	/**
	 * Retrieves an integer setting from the cms appdomain settings.
	 * 
	 * @param cmsSettingName
	 *            Name of the setting being requested
	 * @param defaultSetting
	 *            Default value to use when the setting can't be retrieved
	 * @return Returns the value of the requested setting.
	 */
	public static int getIntegerSetting(Integer itemId, String cmsSettingName, Integer defaultSetting, DatabaseService db) {

		String valString = getStringSetting(itemId, cmsSettingName, "", db);
		valString = valString.trim();

		// Any text that does not parse, including "", leaves the default; a null default then
		// fails when unboxed to the int return.
		Integer setting = defaultSetting;
		try {
			setting = Integer.parseInt(valString);
		} catch (NumberFormatException e) {
			Log.d("SettingsManager", "No valid data found for CMS setting: " + cmsSettingName);
		}

		return setting;
	}

	public static Integer getIntegerSetting(Integer itemId, String cmsSettingName, Integer defaultSetting) {
		if (defaultSetting != null)
			return getIntegerSetting(itemId, cmsSettingName, defaultSetting, null);

		String valString = getStringSetting(itemId, cmsSettingName, "").trim();
		try {
			return Integer.parseInt(valString);
		} catch (NumberFormatException e) {
			Log.d("SettingsManager", "No valid data found for CMS setting: " + cmsSettingName);
		}

		return null;
	}

	/**
	 * Retrieves a float setting from the cms appdomain settings.
	 * 
	 * @param cmsSettingName
	 *            Name of the setting being requested
	 * @param defaultSetting
	 *            Default value to use when the setting can't be retrieved
	 * @return Returns the value of the requested setting.
	 */
	public static Float getFloatSetting(Integer itemId, String cmsSettingName, Float defaultSetting) {
		String valString = getStringSetting(itemId, cmsSettingName, "");
		valString = valString.trim();

		Float setting = defaultSetting;
		try {
			setting = Float.parseFloat(valString);
		} catch (NumberFormatException e) {
			Log.d("SettingsManager", "No valid data found for CMS setting: " + cmsSettingName);
		}

		return setting;
	}

}
