/*
 * Carries ItemExtraProperties rows as ItemExtraPropertyTO objects, keyed to an item by itemId;
 * canonicalize lower-cases the property name before the fields become the row's columns.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the ItemExtraProperties table.
 */
public class ItemExtraPropertyResponseTO extends AbstractResponseTO<ItemExtraPropertyResponseTO.ItemExtraPropertyTO> {

	public static class ItemExtraPropertyTO extends ObjectTO {
		private int id;
		private int itemId;
		private String propertyName;
		private String value;
		private int revision;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revision;
		}

		@Override
		public void canonicalize() {
			// property names are looked up in lower case
			if (propertyName != null) {
				// toLowerCase() without a locale follows the device's default locale; a null name
				// is left null and is written as a NULL column.
				propertyName = propertyName.toLowerCase();
			}
		}
	}
}
