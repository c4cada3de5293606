package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mlas.R;

/**
 * AMLDatabaseImporterTask implementation that adds values from a list of columns to given integer
 * value before copying to SILP_DB.<br />
 * <br />
 * Expects a DB with a table to have same structure as corresponding table in SILP_DB and
 * those tables should be named the same as well.<br />
 * <i>int_num_columns</i> - comma separated list of columns to add value to<br />
 *     eg.: <code>Wiek_nasz_numeric,Wiek_pro_numeric,Wiek_inne_numeric</code><br />
 *     e.g. if we have a value of 1000000000 and a row in table that has column value of
 *          160108 - it should become 1001160108
 *
 */
public abstract class CopyWithIntNumColumnsTableImportTask extends SilpTableImportTask {

    private static final boolean DEBUG = false;

    /**
     * Added to every column named in int_num_columns; e.g. base 1000000000 and value 160108 give
     * 1001160108.
     */
    protected final long intNumBase;

    protected CopyWithIntNumColumnsTableImportTask(
            AMLDatabaseImportContext importContext, long intNumBase) {
        super(importContext);

        this.intNumBase = intNumBase;
    }

    /**
     * Gathers names of all columns in the database.
     * @param db opened database
     * @param tableName name of table
     * @return column names of the first row, empty if the table has no rows
     * @throws dorvoza.Exception
     */
    protected ArrayList<String> getAllColumnNames(Database db, String tableName) throws dorvoza.Exception {
        // Reads the column names of the attached SILP_DB table through a one-row select.
        String selectSingleRowSQL = importContext.getTextFromRawResources(
                R.raw.aml_import_silp_select_single_row);
        selectSingleRowSQL = selectSingleRowSQL.replace("${dbAlias}", "SILP_DB");
        selectSingleRowSQL = selectSingleRowSQL.replace("${tableName}", tableName);

        Stmt insertProgramStmt = db.prepare(selectSingleRowSQL);
        try {
            ArrayList<String> allColumns = new ArrayList<String>();
            // With no rows, step() is false and the list stays empty, so a table with no rows
            // yields no column names.
            if (insertProgramStmt.step()) {
                for (int i=0; i < insertProgramStmt.column_count(); ++i) {
                    allColumns.add(insertProgramStmt.column_name(i));
                }
            }

            return allColumns;
        } finally {
            // Closed in finally so the prepared statement is released even when step() or
            // column_name() throws.
            insertProgramStmt.close();
        }
    }

    /**
     * Prepares list of columns of given table that will be used in the copy.
     * Returns null if there are no columns to copy.
     *
     * @param db
     * @param tableName
     * @param intNumBaseLcColumns list of column names in task def (lowercase)
     * @param columns list of columns used in the copy
     * @return select column list or null
     * @throws dorvoza.Exception
     */
    protected String prepareColumnList(Database db,
        String tableName, List<String> intNumBaseLcColumns, List<String> columns) throws dorvoza.Exception {
        // An empty column list would give an empty SELECT list, so null tells the caller to skip
        // the copy.
        if (columns.size() == 0) {
            return null;
        }

        return prepareColumnList(intNumBaseLcColumns, columns);
    }


    protected List<String> getIntNumBaseLcColumns(XmlPullParser parser)
        throws XmlPullParserException, IOException {
        // list of columns to add base value to
        String intNumColumnList = parser.getAttributeValue(null, "int_num_columns");
        // Names are lowercased with a fixed locale so they compare against lowercased table
        // columns the same on any device. The attribute is required: if it is missing, toLowerCase
        // throws a NullPointerException.
        List<String> intNumBaseLcColumns = Arrays.asList(
            intNumColumnList.toLowerCase(Locale.ENGLISH).split(","));
        return intNumBaseLcColumns;
    }


    /*
     * Prepare list of selected columns. Add specified value to appropriate columns.
     */
    protected String prepareColumnList(List<String> intNumBaseLcColumns, List<String> columns) {
        final StringBuilder selectColumnsList = new StringBuilder();

        for (int i=0; i < columns.size(); ++i) {
            // first column doesn't need the comma
            if (i > 0) {
                selectColumnsList.append(',');
            }

            final String colName = columns.get(i);

            // Matching ignores case, but the original spelling of colName is kept in the SQL.
            // Entries are not trimmed, so a space after a comma stops that column from matching.
            if (intNumBaseLcColumns.indexOf(colName.toLowerCase(Locale.ENGLISH)) == -1) {
                selectColumnsList.append(colName);
            } else {
                // insert base value to this column
                selectColumnsList.append("(")
                    .append(intNumBase).append('+')
                    .append(colName).append(") AS ").append(colName);
            }
        }

        return selectColumnsList.toString();
    }
}
