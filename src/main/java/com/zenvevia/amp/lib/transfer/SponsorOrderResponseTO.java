/*
 * Carries SponsorOrder rows that give a banner's place in the rotation and how long it is shown;
 * the fields map to [BannerId], [Order], [DisplayTime] and [Revision].
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the SponsorOrder table (banner rotation order, DisplayTime in seconds).
 */
public class SponsorOrderResponseTO extends AbstractResponseTO<SponsorOrderResponseTO.SponsorOrderTO> {

	public static class SponsorOrderTO extends ObjectTO {
		private int id;
		private int bannerId;
		private int order;
		private int displayTime;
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
