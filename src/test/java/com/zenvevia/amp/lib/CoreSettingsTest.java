package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;

import com.zenvevia.amp.lib.item.Item;

/** The application's settings cache and the settings lookup order (item property, app domain setting, default). */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	@Test
	public void applicationContextIsSetAndTheInjectorIsReady() {
		assertSame(RuntimeEnvironment.getApplication(), LibraryApplication.context);
		assertTrue(Factory.getNavigationManager() != null);
	}

	@Test
	public void appDomainSettingsAreLookedUpWithoutRegardToCase() {
		CoreContent.setting(9001, "CoreBannerText", "Loading the news");
		CoreContent.setting(9002, "CoreShowBanner", "TRUE");
		CoreContent.setting(9003, "CoreBannerSize", " 14 ");
		CoreContent.setting(9004, "CoreDaysKept", "lots");
		CoreContent.setting(9005, "CoreShowExtras", "yes");

		assertEquals("Loading the news", LibraryApplication.getAppDomainSetting("CoreBannerText"));
		assertEquals("Loading the news", LibraryApplication.getAppDomainSetting("corebannertext"));
		assertEquals("Loading the news", LibraryApplication.getAppDomainSettings().get("corebannertext"));
		assertNull(LibraryApplication.getAppDomainSetting("NoSuchSetting"));

		assertTrue(LibraryApplication.getAppDomainSettingBoolean("coreShowBanner", false));
		// neither "true" nor "false": the default
		assertFalse(LibraryApplication.getAppDomainSettingBoolean("CoreShowExtras", false));
		assertTrue(LibraryApplication.getAppDomainSettingBoolean("NoSuchSetting", true));

		assertEquals(14, LibraryApplication.getAppDomainSettingInt("CoreBannerSize", 0));
		assertEquals(-1, LibraryApplication.getAppDomainSettingInt("CoreDaysKept", -1));
		assertEquals(-1, LibraryApplication.getAppDomainSettingInt("NoSuchSetting", -1));
	}

	@Test
	public void settingsComeFromTheItemThenTheAppDomainThenTheDefault() {
		CoreContent.item(9100, "Things to do", "menu", 9000, 1);
		CoreContent.iep(9100, 9100, "corebuttoncolor", "10,20,30");
		CoreContent.setting(9101, "CoreButtonColor", "1,2,3");
		CoreContent.setting(9102, "CoreShowTitle", "false");

		assertEquals("10,20,30", SettingsManager.getStringSetting(9100, "CoreButtonColor", "none"));
		assertEquals("1,2,3", SettingsManager.getStringSetting(9999, "CoreButtonColor", "none"));
		assertEquals("none", SettingsManager.getStringSetting(9100, "CoreTitleColor", "none"));
		assertFalse(SettingsManager.getBooleanSetting(9100, "CoreShowTitle", true, null));
		assertEquals(Integer.valueOf(5), SettingsManager.getIntegerSetting(9100, "CoreColumns", 5));
	}

	@Test
	public void itemDefaultsAndExtraPropertiesIgnoreCase() {
		Item item = new Item();
		assertEquals(-124, item.getCellTxtColor());
		assertEquals(-124, item.getCellBkgColor());
		assertEquals(-124, item.getCellHeight());
		item.putItemExtraProperty("androidproductid", "sku.one");
		assertEquals("sku.one", item.getItemExtraProperty("AndroidProductId"));
		assertNull(item.getItemExtraProperty("donotshow"));
	}

	@Test
	public void screenSizeIsTakenFromTheActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LibraryApplication.setScreenInfo(activity);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, LibraryApplication.getScreenWidth());
		assertTrue(LibraryApplication.getScreenHeight() > 0);
	}
}
