package com.zenvevia.amp.lib.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zenvevia.amp.lib.CoreContent;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import roboguice.RoboGuice;

/** CORE-11: a locked item asks for a purchase; the billing stand-in answers unpaid, so it stays locked. */
@RunWith(RobolectricTestRunner.class)
public class CoreBillingTest {

	@After
	public void removeRows() {
		CoreContent.removeRows();
	}

	private Item lockedItem() {
		CoreContent.item(9200, "Tours", "menu", 9000, 90);
		CoreContent.item(9201, "Premium tour", "menu", 9200, 1);
		CoreContent.item(9202, "Free tour", "menu", 9200, 2);
		CoreContent.iep(9201, 9201, "AndroidProductId", "sku.tour");
		CoreContent.setting(9203, "PurchasesEnabled", "true");
		List<Item> items = ItemManager.getMenuItems(9200);
		assertEquals(2, items.size());
		return items.get(0);
	}

	@Test
	public void lockedItemAsksForPurchaseAndStaysLocked() {
		Item item = lockedItem();
		BillingManager billing = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BillingManager.class);
		billing.setupBilling();
		assertTrue(billing.requirePurchase(item));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(com.zenvevia.amp.lib.R.string.in_app_purchase_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		CoreContent.press(dialog, DialogInterface.BUTTON_POSITIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// the store is not reachable: nothing was bought and nothing opened
		assertTrue(billing.requirePurchase(item));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void recordedPurchaseUnlocksTheItem() {
		Item item = lockedItem();
		BillingManager billing = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(BillingManager.class);
		IabHelper.recordPurchase(RuntimeEnvironment.getApplication(), "sku.tour");
		billing.setupBilling();
		assertFalse(billing.requirePurchase(item));

		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Factory.getNavigationManager().handleItemClickAndLoadActivity(activity, 0, item);
		assertTrue(CoreContent.waitFor(new CoreContent.Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		}));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(9201, started.getIntExtra("Id", 0));
	}
}
