package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps an IabHelper and caches the inventory of owned purchases; items that carry the SKU_IEP
 * extra property are treated as purchasable products.
 */
public class BillingManager {
	
	/**
	 * Simple interface for a class that wants to be notified when a purchase is completed.
	 *
	 */
	public interface OnPurchaseListener {
		/**
		 * Called when a purchase is made.
		 */
		public void onPurchaseComplete(Purchase purchase);
	}
	
	public static final String SKU_IEP = "AndroidProductId";
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	private static final String TAG = "BillingManager";
	
	private IabHelper mBillingHelper;
	private Inventory inventory;
	private OnPurchaseListener listener;
	
	/**
	 * Convenience method to check if this item "requires a purchase" (has a sku), and if it has already been purchased.
	 */
	public boolean requirePurchase(Item item) {
		// An item with no SKU never requires purchase; one with a SKU requires it until the cached
		// inventory shows it owned.
		String sku = item.getItemExtraProperty(SKU_IEP);
		if (sku != null) {
			if (!this.isPurchased(sku)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Convenience method to check if we have an inventory and it contains our sku.
	 */
	public boolean isPurchased(String sku) {
		// Before setup finishes, or if the inventory query failed, inventory is null and every SKU
		// reads as not purchased.
		if ( inventory != null && inventory.hasPurchase(sku) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Set up the billing connection and load the inventory.
	 */
	public void setupBilling() {
		String base64EncodedPublicKey = LibraryApplication.context.getResources().getString(R.string.google_app_license_key);
		
		mBillingHelper = new IabHelper(LibraryApplication.context, base64EncodedPublicKey);
		
		mBillingHelper.enableDebugLogging(true);
		
		// Setup is asynchronous, so isPurchased returns false until the inventory query inside
		// this callback completes.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					try {
						// Every item's SKU is sent in one query; duplicate SKUs across items are
						// passed through as they are.
						Map<Integer, String> skuMap = ItemManager.getItemExtraProperties(SKU_IEP);
						// load the inventory of purchases and details from the play store..
						List<String> skus = new ArrayList<String>(skuMap.values());
						inventory = mBillingHelper.queryInventory(false,skus);
						
					} catch (IabException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	public void setPurchaseListener(OnPurchaseListener listener) {
		this.listener = listener;
	}
	
	/**
     * Fires off the purchase dialog for the sku on this item
     */
	public void handlePurchaseRequired(Activity ctx, int mapId, Item item) {
		final Activity context = ctx;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.in_app_purchase_title);
		builder.setMessage(R.string.in_app_purchase_message);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String sku = item.getItemExtraProperty(SKU_IEP);
				// The purchase result comes back through mPurchaseFinishedListener; RC_REQUEST
				// identifies this flow when the activity result is delivered.
				mBillingHelper.launchPurchaseFlow(context, sku, RC_REQUEST,
						mPurchaseFinishedListener, "");
			}
		});
		builder.show();
	}
	
	/**
	 * To destroy, call this
	 */
	public void destroyBilling() {
		if ( mBillingHelper != null) {
			mBillingHelper.dispose();
		}
		
		// Cleared after dispose so a later getBillingHelper call builds and sets up a fresh
		// helper.
		mBillingHelper = null;
	}
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Done with our purchase.
            mBillingHelper.flagEndAsync();

            if (result.isSuccess()) {
            	// Records the new purchase in the cached inventory so isPurchased turns true
            	// without another query; inventory is assumed set by a successful setup.
            	inventory.addPurchase(purchase);
            	if ( listener != null ) {
            		listener.onPurchaseComplete(purchase);
            	}
            } else {
            	Log.d(TAG, "Error purchasing:"+result);
            }
        }
    };
	
	public IabHelper getBillingHelper() {
		// auto-create billing helper if needed
		if ( mBillingHelper == null) {
			// The helper returned straight after this call is still setting up, and its inventory
			// is not loaded yet.
			setupBilling();
		}
		
		return mBillingHelper;
	}
	
}
