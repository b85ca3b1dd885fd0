/*
 * Answer listing changed and deleted Event rows; each row carries its item, location ids, and
 * start and end times with offsets.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.List;

/**
 * Rows of the Event table. LocationIds is kept as the list text "[id]".
 */
public class EventResponseTO extends AbstractResponseTO<EventResponseTO.EventTO> {

	/**
	 * Only id and revision have getters, through the ObjectTO overrides; the other fields have
	 * none here.
	 */
	public static class EventTO extends ObjectTO {
		private int id;
		private int itemId;
		private List<Integer> locationIds;
		private DateTimeOffsetTO startTimeWithOffset;
		private DateTimeOffsetTO endTimeWithOffset;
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
