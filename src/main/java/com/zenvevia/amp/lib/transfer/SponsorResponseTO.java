/*
 * Carries Sponsor rows that describe an ad's image, link, type, sizing mode and timer;
 * canonicalize lower-cases the ad type and the sizing mode so that local comparisons match
 * whatever case the service sends.
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Sponsor table (AdType 'banner' or 'fullscreen', Timer in seconds).
 */
public class SponsorResponseTO extends AbstractResponseTO<SponsorResponseTO.SponsorTO> {

	public static class SponsorTO extends ObjectTO {
		private int id;
		private String imageUrl;
		private String navigateUrl;
		private String adType;
		private String imageSizingMode;
		private int timer;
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
			// ad types are compared in lower case
			if (adType != null) {
				adType = adType.toLowerCase();
			}
			// Same rule as adType: "Fill" is stored as "fill", and null stays null.
			if (imageSizingMode != null) {
				imageSizingMode = imageSizingMode.toLowerCase();
			}
		}
	}
}
