/*
 * Declares how items, item ids, names and types resolve into Intents or Fragments, how item clicks
 * launch activities with a request code and optional Bundle, and how a loading dialog is shown and
 * hidden.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.item.Item;

import java.util.Calendar;

public interface NavigationManager {

	/**
	 * MainLegacyTabsActivity treats a null result as an item with nothing to open.
	 */
	Intent getIntentForItem(int itemId);
	
	/**
	 * Supplies each tab's content intent in MainLegacyTabsActivity, which adds its tab extras to
	 * the returned intent.
	 */
	Intent getIntentForItem(Item item);
	
	Intent getIntentForGpsMapButton(int itemId);
	
	Intent getSubScheduleIntentForItem(Item item, int mNumItemsOfEventTypeToShow, boolean showAllEvents, Calendar calendar);

	Intent getScheduleForCategory(Item item, int eventTypeId, boolean eventTypeHidden, Calendar mCalendar, int maxLocalResults);

	int getIdForSN();

	int getIdForSchedule();

	String[] getItemTypes();

	Fragment getFragment(Intent pushIntent);

	Intent getCachedMapsIntent();
	
	Intent getIntentForItemName(Activity activity, String itemName);
	
	Intent getIntentForItemType(String itemName);

	void handleItemClickAndLoadActivity(Activity activity, int requestCode, int id);

	void handleItemClickAndLoadActivity(Activity activity, int requestCode, Item currItem);

	Intent loadActivityHelper(Activity activity, int requestCode, Item currItem);

	void handleItemClickAndLoadActivity(Activity activity, int requestCode, Item currItem, boolean silenceInternalError);

	void handleItemClickAndLoadActivity(Activity activity, int requestCode, Item currItem, Bundle bundle);
	
	void handleItemClickAndLoadActivity(Activity activity, int requestCode, Item currItem, boolean silenceInternalError, Bundle bundle);

	/**
	 * Gives the concrete map kind for an item of type Map; MainLegacyTabsActivity puts it in tab
	 * tags.
	 */
	String getMapType(Item item);

	void showLoadingDialog(String loadingMessage, Activity activity);

	void hideLoadingDialog();
}
