/*
 * Base for the data service's incremental answers: the changed rows of one row type and the ids of
 * deleted rows.
 */
package com.zenvevia.amp.lib.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a "since" request of the data service: {"AddedOrUpdated":[rows],"Deleted":[ids]}.
 */
public abstract class AbstractResponseTO<T extends ObjectTO> {
	/**
	 * Start as empty lists; the getters hand out these lists themselves, not copies.
	 */
	private List<T> addedOrUpdated = new ArrayList<T>();
	private List<Integer> deleted = new ArrayList<Integer>();

	public List<T> getAddedOrUpdated() {
		return addedOrUpdated;
	}

	public List<Integer> getDeleted() {
		return deleted;
	}
}
