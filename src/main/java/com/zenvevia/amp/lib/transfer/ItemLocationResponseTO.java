/*
 * Carries ItemLocation rows, each linking an item to a location, as ItemLocationTO objects.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the ItemLocation table; its revision column is RevisionNumber.
 */
public class ItemLocationResponseTO extends AbstractResponseTO<ItemLocationResponseTO.ItemLocationTO> {

	public static class ItemLocationTO extends ObjectTO {
		private int id;
		private int itemId;
		private int locationId;
		/**
		 * The field name gives the column [RevisionNumber]; getRevision exposes it as the common
		 * revision, so renaming the field changes the column.
		 */
		private int revisionNumber;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revisionNumber;
		}
	}
}
