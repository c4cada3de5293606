/*
 * Base for tasks that import one table, described by an XML element, from an attached database
 * into the main database. It holds the shared import context and a log tag taken from the runtime
 * class name, so each subclass logs under its own name. Its helpers intersect the column lists of
 * the two tables and join column names into SQL lists.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public abstract class SilpTableImportTask {

	protected final AMLDatabaseImportContext importContext;

	protected final String tag;

	protected SilpTableImportTask(AMLDatabaseImportContext importContext) {
		super();
		this.importContext = importContext;
		this.tag = this.getClass().getSimpleName();
	}

	/**
	 * Keeps the order of the main table's columns and includes only names that also exist in the
	 * table of the given schema, by exact string match. Returns an empty list when the tables
	 * share no column.
	 */
	protected List<String> prepareCommonColumns(AMLDatabase schilp8xDatabase, String schilp8xName, final String tableName) throws dorvoza.Exception {
		
		List<String> commonColumns = new ArrayList<>();

		ArrayList<String> silpTableColumns = new ArrayList<>(schilp8xDatabase.getTableColumns(schilp8xName, tableName));
		ArrayList<String> amlTableColumns = new ArrayList<>(schilp8xDatabase.getTableColumns(null, tableName));
		
		for (Iterator<String> iterator = amlTableColumns.iterator(); iterator.hasNext();) {
			String amlColumnName = iterator.next();
			if (silpTableColumns.contains(amlColumnName))
				commonColumns.add(amlColumnName);
		}
		return commonColumns;
	}

	/**
	 * For ["a","b"], alias "t" and alias "t." both give "t.a,t.b". A null or empty alias gives
	 * "a,b", and an empty list gives "".
	 */
	protected String prepareColumnsString(List<String> commonColumns, String tableAlias) {
		StringBuilder selectColumnsString = new StringBuilder();
		if (!StringUtils.isNullOrEmpty(tableAlias)) {
			if (!tableAlias.endsWith("."))
				tableAlias = tableAlias.concat(".");
		} else
			tableAlias = null;
		for (int i = 0; i < commonColumns.size(); i++) {
			if (i > 0)
				selectColumnsString.append(',');

			String column = commonColumns.get(i);

			if (!StringUtils.isNullOrEmpty(tableAlias))
				selectColumnsString.append(tableAlias);

			selectColumnsString.append(column);
				
		}
		return selectColumnsString.toString();
	}

	public abstract void importData(Database schilp8xDatabase,
			XmlPullParser xpp) throws dorvoza.Exception, XmlPullParserException,
			IOException;

}
