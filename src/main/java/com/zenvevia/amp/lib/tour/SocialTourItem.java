/*
 * Extends Item with a short description, for use as a social tour stop.
 */
package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.item.Item;

/**
 * A stop of a social tour with its short description and location.
 */
public class SocialTourItem extends Item {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; unlike Item's own fields it has only this getter and setter.
	 */
	private String shortDescription;

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
}
