/*
 * Builds one SQL statement from a raw resource template and runs it against the open database,
 * with the source table taken from the database attached under the alias SILP_DB. The template's
 * ${...} placeholders are filled by plain string replacement. If group_by_columns is given, the
 * group-by template gets that list. Otherwise the full-copy template gets the columns that
 * prepareCommonColumns finds in both tables, optionally minus one id column. When
 * ignore_if_table_not_exist is set and the database is a VectorDatabase, the source table is
 * checked first, and nothing runs if it is absent.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.sql.SQLException;
import java.util.ArrayList;

import dorvoza.Database;
import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

/**
 * AMLDatabaseImporterTask implementation that prepares and executes SQL copying
 * all columns of a table.<br />
 * <br />
 *
 * Expects a DB with a table to have same structure as corresponding table in SILP_DB and
 * those tables should be named the same as well.<br />
 * Requires mapping file element full_copy <br />
 * <code><pre>
 *  &lt;full_copy table_name="&lt;table name&gt;" &gt;
 * </pre></code>
 * <br />
 * <i>table_name</i> - name of the table to import<br />
 *
 */
public class FullCopyTableImportTask extends SilpTableImportTask {

    private static final boolean DEBUG = false;

    public FullCopyTableImportTask(AMLDatabaseImportContext importContext) {
        super(importContext);
    }

    @Override
    public void importData(Database db, XmlPullParser parser)
        throws dorvoza.Exception, XmlPullParserException {
        final String tableName = parser.getAttributeValue(null, "table_name");
        final String ignoreIdColumn = parser.getAttributeValue("", "ignore_id_column");
        // The flag is true only when the attribute is present and parses as "true" ignoring case;
        // any other value leaves it false.
        boolean ignoreIfTableNotExist = parser.getAttributeValue("", "ignore_if_table_not_exist") != null
                && Boolean.parseBoolean(parser.getAttributeValue("","ignore_if_table_not_exist"));

        final String groupByColumnsList = parser.getAttributeValue(null, "group_by_columns");


        String insertColumnsSQL;
        // A group_by_columns value takes precedence, and ignore_id_column is then not read into
        // the SQL at all.
        if (!StringUtils.isNullOrEmpty(groupByColumnsList)) {
            insertColumnsSQL = importContext.getTextFromRawResources(
                    R.raw.aml_import_silp_full_copy_group_by_columns);
            // The list is inserted into the SQL verbatim, with no quoting or checking of column
            // names.
            insertColumnsSQL = insertColumnsSQL.replace(
                    "${groupByColumns}", groupByColumnsList);
        } else {
            insertColumnsSQL = importContext.getTextFromRawResources(
                    R.raw.aml_import_silp_full_copy);

            // Copying into a new list lets the id column be removed without touching the list
            // returned by prepareCommonColumns.
            final ArrayList<String> allColumns = new ArrayList<String>(
                    prepareCommonColumns((AMLDatabase) db, "SILP_DB", tableName));
            if (!StringUtils.isNullOrEmpty(ignoreIdColumn)) {
                // remove(Object) drops the first exact, case-sensitive match and does nothing if
                // the name is not among the columns.
                allColumns.remove(ignoreIdColumn);
            }

            insertColumnsSQL = insertColumnsSQL.replace("${insertColumnList}",
                    prepareColumnsString(allColumns, null));
        }
        // These replacements follow the branch so both templates get the alias and table name;
        // replace substitutes every occurrence.
        insertColumnsSQL = insertColumnsSQL.replace("${dbAlias}", "SILP_DB");
        insertColumnsSQL = insertColumnsSQL.replace("${tableName}", tableName);

        boolean tableExists = true;
        if (ignoreIfTableNotExist && db instanceof VectorDatabase) {
            try {
                tableExists = ((VectorDatabase)db)
                        .table_exists_in_attached_db("SILP_DB", tableName);
            } catch (SQLException e) {
                // A failed existence check is treated like a missing table, so the import is
                // skipped quietly instead of failing.
                tableExists = false;
                e.printStackTrace();
            }
        }
        if (!tableExists) return;
        db.exec(insertColumnsSQL, null);
    }

}
