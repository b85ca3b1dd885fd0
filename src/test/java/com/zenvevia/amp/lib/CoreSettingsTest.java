/*
 * Tests of the application's settings cache, of the order in which settings are looked up, and of
 * purchases of locked items. Settings are written through CoreContent, which re-reads the cache,
 * and items with their extra properties use ids 86000-86999, which are removed after each test.
 * The purchase tests build a parent item with two children, one of which carries a product id, and
 * enable purchases. Navigation then either shows the purchase prompt or opens the item, depending
 * on what billing has recorded.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import roboguice.RoboGuice;

/** The application's settings cache, the settings lookup order, and purchases of locked items. */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	@Test
	public void appDomainSettingsAreLookedUpWithoutRegardToCase() {
		// LibraryApplication keeps the Robolectric application as its static context.
		assertSame(RuntimeEnvironment.getApplication(), LibraryApplication.context);
		CoreContent.setting(86001, "CoreBannerText", "Loading the news");
		CoreContent.setting(86002, "CoreShowBanner", "TRUE");
		CoreContent.setting(86003, "CoreBannerSize", " 14 ");
		CoreContent.setting(86004, "CoreDaysKept", "lots");
		CoreContent.setting(86005, "CoreShowExtras", "yes");

		// Lookups ignore case, and the map's keys are stored in lower case, so "corebannertext"
		// finds the entry.
		assertEquals("Loading the news", LibraryApplication.getAppDomainSetting("corebannerTEXT"));
		assertEquals("Loading the news", LibraryApplication.getAppDomainSettings().get("corebannertext"));
		assertNull(LibraryApplication.getAppDomainSetting("NoSuchSetting"));
		// "TRUE" is read as true.
		assertTrue(LibraryApplication.getAppDomainSettingBoolean("coreShowBanner", false));
		// neither "true" nor "false": the default
		assertFalse(LibraryApplication.getAppDomainSettingBoolean("CoreShowExtras", false));
		assertTrue(LibraryApplication.getAppDomainSettingBoolean("NoSuchSetting", true));
		// " 14 " parses to 14, so surrounding spaces are dropped; "lots" does not parse, so the
		// default -1 comes back.
		assertEquals(14, LibraryApplication.getAppDomainSettingInt("CoreBannerSize", 0));
		assertEquals(-1, LibraryApplication.getAppDomainSettingInt("CoreDaysKept", -1));
	}

	@Test
	public void settingsComeFromTheItemThenTheAppDomainThenTheDefault() {
		// The parent id 86000 has no item, so this item is not a child of any real item.
		CoreContent.item(86100, "Things to do", "menu", 86000, 1);
		// The property name is in lower case, but the lookup below for "CoreButtonColor" still
		// finds it.
		CoreContent.iep(86100, 86100, "corebuttoncolor", "10,20,30");
		CoreContent.setting(86101, "CoreButtonColor", "1,2,3");
		CoreContent.setting(86102, "CoreShowTitle", "false");

		assertEquals("10,20,30", SettingsManager.getStringSetting(86100, "CoreButtonColor", "none"));
		// Item 86999 has no such property, so the app domain value is used.
		assertEquals("1,2,3", SettingsManager.getStringSetting(86999, "CoreButtonColor", "none"));
		// When neither the item nor the app domain has the setting, the default comes back.
		assertEquals("none", SettingsManager.getStringSetting(86100, "CoreTitleColor", "none"));
		assertFalse(SettingsManager.getBooleanSetting(86100, "CoreShowTitle", true, null));
		assertEquals(Integer.valueOf(5), SettingsManager.getIntegerSetting(86100, "CoreColumns", 5));

		Item item = new Item();
		assertEquals(-124, item.getCellTxtColor());
		// Extra property names are matched without regard to case.
		item.putItemExtraProperty("androidproductid", "sku.one");
		assertEquals("sku.one", item.getItemExtraProperty("AndroidProductId"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reads the activity's display metrics into the application's screen width and height.
		LibraryApplication.setScreenInfo(activity);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, LibraryApplication.getScreenWidth());
		assertTrue(LibraryApplication.getScreenHeight() > 0);
	}

	/**
	 * Creates a parent with two children at ranks 1 and 2, where only the rank-1 child has a
	 * product id. The first menu item is that child, and the unlock test expects id 86201 when it
	 * opens.
	 */
	private Item lockedItem() {
		CoreContent.item(86200, "Tours", "menu", 86000, 90);
		CoreContent.item(86201, "Premium tour", "menu", 86200, 1);
		CoreContent.item(86202, "Free tour", "menu", 86200, 2);
		CoreContent.iep(86201, 86201, "AndroidProductId", "sku.tour");
		CoreContent.setting(86203, "PurchasesEnabled", "true");
		List<Item> items = ItemManager.getMenuItems(86200);
		assertEquals(2, items.size());
		return items.get(0);
	}

	@Test
	public void lockedItemAsksForPurchaseAndStaysLocked() {
		Item item = lockedItem();
		BillingManager billing = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BillingManager.class);
		// Billing is set up before requirePurchase is asked.
		billing.setupBilling();
		assertTrue(billing.requirePurchase(item));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
		AlertDialog dialog = CoreContent.latestDialog();
		assertEquals(activity.getString(R.string.in_app_purchase_message), CoreContent.message(dialog));
		CoreContent.press(dialog, DialogInterface.BUTTON_POSITIVE);
		// the store answers "billing unavailable": nothing was bought and nothing opened
		assertTrue(billing.requirePurchase(item));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void recordedPurchaseUnlocksTheItem() throws Exception {
		Item item = lockedItem();
		BillingManager billing = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BillingManager.class);
		// The purchase is recorded before setup, so setup sees it and the item is no longer
		// locked.
		IabHelper.recordPurchase(RuntimeEnvironment.getApplication(), "sku.tour");
		billing.setupBilling();
		assertFalse(billing.requirePurchase(item));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
		// Opening the unlocked item starts an activity with its id in the Id extra.
		assertEquals(86201, CoreContent.nextStarted(activity).getIntExtra("Id", 0));
	}
}
