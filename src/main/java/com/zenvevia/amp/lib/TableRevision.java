/*
 * Value holder for a table name and a revision number, both set only by the constructor and never
 * changed afterwards.
 */
package com.zenvevia.amp.lib;

/**
 * The latest revision of a table's data on the server.
 */
public class TableRevision {
	private String tableName;
	private int revisionNumber;

	public TableRevision(String tableName, int revisionNumber) {
		this.tableName = tableName;
		this.revisionNumber = revisionNumber;
	}

	public String getTableName() {
		return tableName;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}
}
