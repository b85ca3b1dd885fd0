/*
 * Carries Image rows from the data service as ImageTO objects; asContentValues turns the field
 * names into the columns [_id], [FileName], [FolderName], [Url] and [Revision].
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the Image table.
 */
public class ImageResponseTO extends AbstractResponseTO<ImageResponseTO.ImageTO> {

	public static class ImageTO extends ObjectTO {
		private int id;
		private String fileName;
		private String folderName;
		private String url;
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
