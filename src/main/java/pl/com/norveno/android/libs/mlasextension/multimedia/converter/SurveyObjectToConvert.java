/*
 * A plain mutable holder filled field by field; prepareSurveyDirPath combines three of its fields
 * into a relative path and does not read fileNames.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.converter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One multimedia column of one survey record: the record's guid, its table, the column and the
 * file names the column held.
 */
public class SurveyObjectToConvert {
	private String guid;
	private String tableName;
	private String columnName;
	/**
	 * Starts as an empty list, so getFileNames returns null only after setFileNames(null). The
	 * getter hands out the live list, and callers can add to it directly.
	 */
	private List<String> fileNames = new ArrayList<>();

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	public void setFileNames(List<String> fileNames) {
		this.fileNames = fileNames;
	}

	/**
	 * The record's multimedia directory relative to the multimedia root: table/column/guid, as
	 * MultimediaStorage lays out survey files.
	 */
	public String prepareSurveyDirPath() {
		// Example: table "trees", column "photo" and guid "g1" give "trees/photo/g1" where the
		// separator is "/"; a null field appears as the text "null".
		return tableName + File.separator + columnName + File.separator + guid;
	}
}
