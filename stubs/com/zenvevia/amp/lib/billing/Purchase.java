// Stand-in for the Play in-app billing helper's Purchase: an owned product.
package com.zenvevia.amp.lib.billing;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		// The billing sample's Purchase prints its item type and original purchase JSON here
		// instead.
		return "Purchase: " + sku;
	}
}
