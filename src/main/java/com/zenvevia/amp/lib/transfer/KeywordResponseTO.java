/*
 * Carries Keywords rows, one keyword string per id, whose fields become the columns [_id],
 * [Keyword] and [Revision].
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Keywords table.
 */
public class KeywordResponseTO extends AbstractResponseTO<KeywordResponseTO.KeywordTO> {

	public static class KeywordTO extends ObjectTO {
		private int id;
		private String keyword;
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
