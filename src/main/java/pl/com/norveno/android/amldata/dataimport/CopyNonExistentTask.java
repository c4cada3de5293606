/*
 * Handles a `copy_non_existent` element of the import script. It inserts into the local table
 * those rows of the same table in `SILP_DB` that the raw-resource template selects, using the
 * `distinct_column` attribute. The insert lists the columns from `prepareCommonColumns`, minus an
 * optional id column named by `ignore_id_column`. With `ignore_if_table_not_exist` set, the SQL is
 * skipped when the database can report that the source table is absent. Unlike the other copy
 * tasks here, this one does not move the parser past the element.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dorvoza.Database;
import dorvoza.VectorDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyNonExistentTask extends SilpTableImportTask
{
  private final static boolean DEBUG = false;

  public CopyNonExistentTask(AMLDatabaseImportContext importContext)
  {
    super(importContext);
  }

  @Override
  public void importData(Database db, XmlPullParser parser) throws dorvoza.Exception, XmlPullParserException
  {
    String silpTableName = parser.getAttributeValue(null, "table_name");

    String ignoreColumName = parser.getAttributeValue("", "ignore_id_column");

    String distinctColumName = parser.getAttributeValue("", "distinct_column");

    String ignoreIfTableNotExistStr = parser.getAttributeValue("", "ignore_if_table_not_exist");
    // Only the text "true", in any letter case, enables the check; a missing or other value
    // disables it.
    boolean ignoreIfTableNotExist = ignoreIfTableNotExistStr != null && Boolean.parseBoolean(ignoreIfTableNotExistStr);

    String sqlText;
    String sql;

    sqlText = importContext.getTextFromRawResources(R.raw.aml_import_silp_copy_non_existent);

    List<String> commonColumns = prepareCommonColumns((AMLDatabase) db, "SILP_DB", silpTableName);

    List<String> commonColumnsList = new ArrayList<String>(commonColumns);

    if (!StringUtils.isNullOrEmpty(ignoreColumName))
    {
      // Removing by value drops the first matching column name; a name not in the list changes
      // nothing.
      commonColumnsList.remove(ignoreColumName);
    }
    sql = sqlText.replace("${insertColumnList}", prepareColumnsString(commonColumnsList, null))
        .replace("${dbAlias}", "SILP_DB").replace("${tableName}", silpTableName)
        .replace("${distinctColumn}", distinctColumName);

    // The existence check is possible only on a `VectorDatabase`; for other databases the SQL
    // always runs.
    if (ignoreIfTableNotExist && db instanceof VectorDatabase)
    {
      boolean sourceTableExists = false;
      try
      {
        sourceTableExists = ((VectorDatabase) db).table_exists_in_attached_db("SILP_DB", silpTableName);
      }
      catch (SQLException e)
      {
        // A failure while checking for the table is logged, and the element is skipped instead of
        // failing the import.
        e.printStackTrace();
        return;
      }
      if (!sourceTableExists)
      {
        return;
      }
    }

    db.exec(sql, null);

  }

}
