/*
 * Carries ItemKeywords rows, each linking an item to a keyword; the fields itemID and keywordID
 * become the columns [ItemID] and [KeywordID].
 */
package com.zenvevia.amp.lib.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * Rows of the ItemKeywords table; this service names its id "ID".
 */
public class ItemKeywordResponseTO extends AbstractResponseTO<ItemKeywordResponseTO.ItemKeywordTO> {

	public static class ItemKeywordTO extends ObjectTO {
		/**
		 * Gson reads this field from the "ID" key, but the column stays [_id] because
		 * asContentValues goes by the field name.
		 */
		@SerializedName("ID")
		private int id;
		private int itemID;
		private int keywordID;
		private int revision;

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getRevision() {
			return revision;
		}
	}
}
