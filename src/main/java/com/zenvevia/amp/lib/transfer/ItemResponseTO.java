/*
 * Carries Item rows with their content, type and image details as ItemTO objects; canonicalize
 * lower-cases the item type, so a service value of "Url" is stored as "url".
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Item table.
 */
public class ItemResponseTO extends AbstractResponseTO<ItemResponseTO.ItemTO> {

	public static class ItemTO extends ObjectTO {
		private int id;
		private String name;
		private String content;
		private String itemType;
		private String imageFileName;
		private String imageFolderName;
		private int imageId;
		private String imageUrl;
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
			// item types are compared in lower case by the local queries
			if (itemType != null) {
				// Default-locale lower-casing; a null type stays null and is written as a NULL
				// [ItemType] column.
				itemType = itemType.toLowerCase();
			}
		}
	}
}
