/*
 * Carries StaticSponsor rows, each tying an ad id to an ItemSubItem row id, as StaticSponsorTO
 * objects.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the StaticSponsor table (an ad placed on an ItemSubItem row).
 */
public class StaticSponsorResponseTO extends AbstractResponseTO<StaticSponsorResponseTO.StaticSponsorTO> {

	public static class StaticSponsorTO extends ObjectTO {
		private int id;
		private int adId;
		private int itemSubItemId;
		/**
		 * Written as a Boolean value by ObjectTO.put into the [Deleted] column; the row itself is
		 * still stored when the flag is true.
		 */
		private boolean deleted;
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
