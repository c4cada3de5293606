package pl.com.norveno.android.amldata.dataimport;

import java.sql.SQLException;
import java.util.ArrayList;

import dorvoza.Database;
import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Prepares and executes SQL copying given columns and WKT geometry.<br />
 * <br />
 * Expects a DB with a table to have same structure as corresponding table in SILP_DB and
 * those tables should be named the same as well.<br />
 * Requires mapping file element full_copy_geometry_wkt <br />
 * <code><pre>
 *  &lt;full_copy_geometry_wkt table_name="&lt;table name&gt;" geometry_column="&lt;geometry column name&gt;" /&gt;
 * </pre></code>
 * <br />
 * <i>table_name</i> - name of the table to import<br />
 * <i>geometry_column</i> - name of the geometry column<br />
 *
 */
public class FullCopyGeometryWktImportTask extends SilpTableImportTask {

    private static final boolean DEBUG = false;

    public FullCopyGeometryWktImportTask(
            AMLDatabaseImportContext importContext) {
        super(importContext);
    }

    @Override
    public void importData(Database db, XmlPullParser parser)
            throws dorvoza.Exception, XmlPullParserException {
        final String tableName = parser.getAttributeValue(null, "table_name");
        // The flag is true only when the attribute is present and reads "true"; any other value
        // leaves it false.
        boolean ignoreIfTableNotExist = parser.getAttributeValue("", "ignore_if_table_not_exist") != null
                && Boolean.parseBoolean(parser.getAttributeValue("","ignore_if_table_not_exist"));
        String geometryColumn = parser.getAttributeValue(null, "geometry_column");

        String insertColumnsSQL = importContext.getTextFromRawResources(
            R.raw.aml_import_silp_full_copy_geometry_wkt);
        // Only columns common to both databases are copied, so extra columns on either side do not
        // break the INSERT.
        final ArrayList<String> allColumns = new ArrayList<String>(
            prepareCommonColumns((AMLDatabase) db, "SILP_DB", tableName));
        insertColumnsSQL = insertColumnsSQL.replace("${insertColumnList}",
            prepareColumnsString(allColumns, null));
        // Placeholders are filled before ${tableName}, so a table name that contains placeholder
        // text is never replaced again.
        insertColumnsSQL = insertColumnsSQL.replace("${geometryColumn}",geometryColumn);


        insertColumnsSQL = insertColumnsSQL.replace("${dbAlias}", "SILP_DB");
        insertColumnsSQL = insertColumnsSQL.replace("${tableName}", tableName);

        boolean tableExists = true;
        // The existence check runs only on a VectorDatabase; on any other Database the copy is
        // always attempted.
        if (ignoreIfTableNotExist && db instanceof VectorDatabase) {
            try {
                tableExists = ((VectorDatabase)db)
                        .table_exists_in_attached_db("SILP_DB", tableName);
            } catch (SQLException e) {
                // A failed lookup counts as a missing table, and the task then skips silently.
                tableExists = false;
                e.printStackTrace();
            }
        }
        if (!tableExists) return;
        db.exec(insertColumnsSQL, null);
    }

}
