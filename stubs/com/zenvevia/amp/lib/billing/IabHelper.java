// Stand-in for the Play in-app billing helper (IabHelper). There is no store behind it: setup
// succeeds, the inventory holds only purchases recorded through recordPurchase (which only tests
// call; kept in the app's preferences), and a purchase flow always ends unpaid with "billing
// unavailable".
package com.zenvevia.amp.lib.billing;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class IabHelper {
	private static final String TAG = "IabHelper";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String PURCHASES_PREFS = "IabHelperPurchases";

	private final Context context;
	private boolean debugLog;
	private boolean setupDone;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The public key is ignored here; the sample helper uses it to verify purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Records that the product was bought, as the store would after a paid purchase.
	 */
	public static void recordPurchase(Context ctx, String sku) {
		ctx.getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	/**
	 * Calling this again succeeds here; the sample helper throws IllegalStateException once it is
	 * set up.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		logDebug("setup finished");
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!setupDone) {
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."));
		}
		Inventory inventory = new Inventory();
		SharedPreferences purchases = context.getSharedPreferences(PURCHASES_PREFS, Context.MODE_PRIVATE);
		for (String sku : purchases.getAll().keySet()) {
			inventory.addPurchase(new Purchase(sku));
		}
		return inventory;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("purchase of " + sku + " requested");
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is unavailable."), null);
		}
	}

	/**
	 * Always false here; the sample helper returns true for its own request code and finishes the
	 * purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
		setupDone = false;
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
