/*
 * Immutable record of a stored selection: the table, column and CRS it refers to, when it was
 * made, a description, an item count, and the search type and filters behind it. The three
 * constructors differ only in the id: one Long wrapped in a one-element array, an array stored as
 * given, or no id at all. Fields are public and final, but the array's elements can still be
 * changed.
 */
package pl.com.norveno.android.amldata;

import java.util.Date;

public class RecordSelectionInfo {

	public final Long[] selectionId;
	public final String referencedTable;
	public final String referencedColumn;
	/**
	 * Unboxed from the Integer argument in every constructor, so a null CRS throws
	 * NullPointerException.
	 */
	public final int referencedCrs;
	public final Date selectionTimestamp;
	public final String description;
	public final Integer itemsCount;
	public final String searchType;
	public final String searchFilters;

	public RecordSelectionInfo(Long selectionId, String referencedTable, String referencedColumn, Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount,
							   String searchType, String searchFilters) {
		super();
		// A null id here gives an array holding one null element, not a null field.
		this.selectionId = new Long[] {selectionId};
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}

	public RecordSelectionInfo(Long[] selectionId, String referencedTable, String referencedColumn, Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount,
							   String searchType, String searchFilters) {
		super();
		this.selectionId = selectionId;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}
	
	public RecordSelectionInfo(String referencedTable, String referencedColumn, Integer referencedCrs, Date selectionTimestamp, String description, Integer itemsCount, String searchType, String searchFilters) {
		super();
		// Leaves selectionId null for callers that have no id.
		selectionId = null;
		this.referencedTable = referencedTable;
		this.referencedColumn = referencedColumn;
		this.referencedCrs = referencedCrs;
		this.selectionTimestamp = selectionTimestamp;
		this.description = description;
		this.itemsCount = itemsCount;
		this.searchType = searchType;
		this.searchFilters = searchFilters;
	}
}
