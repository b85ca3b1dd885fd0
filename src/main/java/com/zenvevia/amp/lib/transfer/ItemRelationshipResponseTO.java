/*
 * Carries ItemSubItem rows that link a parent item to a child item; the fields become the columns
 * [_id], [ParentId], [ChildId], [Rank], [Path] and [Revision].
 */
package com.zenvevia.amp.lib.transfer;

/**
 * Rows of the ItemSubItem table (parent and child items, Path "/a/b/c/").
 */
public class ItemRelationshipResponseTO extends AbstractResponseTO<ItemRelationshipResponseTO.ItemRelationshipTO> {

	public static class ItemRelationshipTO extends ObjectTO {
		private int id;
		private int parentId;
		private int childId;
		private int rank;
		private String path;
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
