package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;
import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 *
 * Expects a DB with a table to have same structure as corresponding table in SILP_DB and
 * those tables should be named the same as well.<br />
 * Requires mapping file element full_copy_with_int_num_columns <br />
 * <code><pre>
 *  &lt;full_copy_with_int_num_columns table_name="&lt;table name&gt;" int_num_columns="&lt;list of columns to add the base value to&gt;" &gt;
 * </pre></code>
 * <br />
 * <i>table_name</i> - name of the table to import<br />
 * <i>int_num_columns</i> - comma separated list of columns to add value to<br />
 *     eg.: <code>Wiek_nasz_numeric,Wiek_pro_numeric,Wiek_inne_numeric</code><br />
 *     e.g. if we have a value of 1000000000 and a row in table that has column value of
 *          160108 - it should become 1001160108
 *
 */
public class FullCopyWithIntNumColumnsTableImportTask extends CopyWithIntNumColumnsTableImportTask {
    private static final boolean DEBUG = false;

    public FullCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase) {
        super(importContext, intNumBase);
    }

    @Override
    public void importData(Database db, XmlPullParser parser) throws IOException, XmlPullParserException, dorvoza.Exception {
        final String tableName = parser.getAttributeValue(null, "table_name");
        List<String> intNumBaseLcColumns = getIntNumBaseLcColumns(parser);

        String insertColumnsSQL;
        String selectSQL;
        String selectColumnsList;
        String ignoreIdColumn = parser.getAttributeValue("", "ignore_id_column");
        boolean ignoreIfTableNotExist = parser.getAttributeValue("", "ignore_if_table_not_exist") != null
                && Boolean.parseBoolean(parser.getAttributeValue("","ignore_if_table_not_exist"));


        // The id column is removed before the SELECT list is built, so the INSERT and SELECT lists
        // keep the same columns in the same order.
        final ArrayList<String> allColumns = new ArrayList<String>(
                prepareCommonColumns((AMLDatabase) db, "SILP_DB", tableName));
        if (!StringUtils.isNullOrEmpty(ignoreIdColumn)) {
            allColumns.remove(ignoreIdColumn);
        }

        // Null here means there are no common columns; then no SQL runs but the closing tag is
        // still consumed.
        selectColumnsList = prepareColumnList(db, tableName, intNumBaseLcColumns, allColumns);
        if (selectColumnsList != null) {
            // The insert list uses plain names while the select list holds the "(base+col) AS col"
            // expressions; both come from allColumns in the same order.
            insertColumnsSQL = prepareColumnsString(allColumns, null);

            selectSQL = importContext.getTextFromRawResources(
                    R.raw.aml_import_silp_full_copy_with_column_list);
            selectSQL = selectSQL.replace("${insertColumnList}", insertColumnsSQL);

            selectSQL = selectSQL.replace("${dbAlias}", "SILP_DB");
            selectSQL = selectSQL.replace("${tableName}", tableName);
            selectSQL = selectSQL.replace("${selectColumnsList}", selectColumnsList);

            boolean tableExists = true;
            if (ignoreIfTableNotExist && db instanceof VectorDatabase) {
                try {
                    tableExists = ((VectorDatabase)db)
                            .table_exists_in_attached_db("SILP_DB", tableName);
                } catch (SQLException e) {
                    tableExists = false;
                    e.printStackTrace();
                }
            }
            if (tableExists)
                db.exec(selectSQL, null);
        }

        // Moves the parser past this element; require throws if the next event is not the end tag
        // of full_copy_with_int_num_columns.
        parser.next();
        parser.require(XmlPullParser.END_TAG, null, "full_copy_with_int_num_columns");
    }
}
