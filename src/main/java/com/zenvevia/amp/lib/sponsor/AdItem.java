/*
 * Holds what the ad screens need about one sponsor ad. Identity, image and link are fixed by the
 * constructor and have no setters; display order, time, counters, type and sizing mode change
 * through setters. Counters and order start at 0, sizing mode at null and type at BANNER until
 * setAdType is called.
 */
package com.zenvevia.amp.lib.sponsor;

import android.graphics.drawable.Drawable;

/**
 * One sponsor ad with its image and its view and click counts. Ads are banners unless their
 * type says "fullscreen".
 */
public class AdItem {

	public enum AdType {
		BANNER, FULL_SCREEN
	}

	private int id;
	/**
	 * The item the ad belongs to, separate from the ad's own id.
	 */
	private int itemId;
	private Drawable bannerImage;
	private String imageUrl;
	private String imageName;
	private String navigateUrl;
	private int displayOrder;
	private int displayTime;
	/**
	 * Kept in memory only; the increment and decrement methods move the count by one with no
	 * bound, so a decrement at 0 gives -1.
	 */
	private int viewCount;
	private int clickCount;
	/**
	 * Starts as BANNER, so an ad whose type is never set is a banner.
	 */
	private AdType adType = AdType.BANNER;
	private String sizingMode;

	public AdItem(int id, int itemId, Drawable bannerImage, String imageUrl, String imageName, String navigateUrl) {
		this.id = id;
		this.itemId = itemId;
		this.bannerImage = bannerImage;
		this.imageUrl = imageUrl;
		this.imageName = imageName;
		this.navigateUrl = navigateUrl;
	}

	public int getId() {
		return id;
	}

	public int getItemId() {
		return itemId;
	}

	public Drawable getBannerImage() {
		return bannerImage;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getImageName() {
		return imageName;
	}

	public String getNavigateUrl() {
		return navigateUrl;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * Seconds the ad stays on screen.
	 */
	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public void incrementViewCount() {
		viewCount++;
	}

	public void decrementViewCount() {
		viewCount--;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public void incrementClickCount() {
		clickCount++;
	}

	public void decrementClickCount() {
		clickCount--;
	}

	public AdType getAdType() {
		return adType;
	}

	/**
	 * "fullscreen" makes a full screen ad; any other type is a banner.
	 */
	public void setAdType(String type) {
		// Calling equalsIgnoreCase on the literal accepts null: null gives BANNER, "FullScreen"
		// gives FULL_SCREEN, "full screen" gives BANNER.
		adType = "fullscreen".equalsIgnoreCase(type) ? AdType.FULL_SCREEN : AdType.BANNER;
	}

	public String getSizingMode() {
		return sizingMode;
	}

	public void setSizingMode(String sizingMode) {
		// Stored as given; no values are checked here.
		this.sizingMode = sizingMode;
	}
}
