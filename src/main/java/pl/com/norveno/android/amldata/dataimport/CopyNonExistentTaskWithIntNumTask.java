/*
 * Handles the same `copy_non_existent` logic as `CopyNonExistentTask`, but for tables whose
 * integer number columns must be shifted by the `intNumBase` given to the superclass. The shifted
 * columns are read from the element by `getIntNumBaseLcColumns`. `prepareColumnList` then builds a
 * separate select list, which replaces `${selectColumnsList}` next to the plain insert list. The
 * `ignore_id_column`, `distinct_column` and `ignore_if_table_not_exist` attributes work as in
 * `CopyNonExistentTask`. The parser is left where it stands after the attributes are read.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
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

public class CopyNonExistentTaskWithIntNumTask extends CopyWithIntNumColumnsTableImportTask
{
  private final static boolean DEBUG = false;

  public CopyNonExistentTaskWithIntNumTask(AMLDatabaseImportContext importContext, long intNumBase)
  {
    super(importContext, intNumBase);
  }

  @Override
  public void importData(Database db, XmlPullParser parser) throws dorvoza.Exception, XmlPullParserException, IOException
  {
    String silpTableName = parser.getAttributeValue(null, "table_name");

    List<String> intNumBaseLcColumns = getIntNumBaseLcColumns(parser);

    String ignoreColumName = parser.getAttributeValue("", "ignore_id_column");

    String distinctColumName = parser.getAttributeValue("", "distinct_column");

    String ignoreIfTableNotExistStr = parser.getAttributeValue("", "ignore_if_table_not_exist");
    // Only the text "true", in any letter case, enables the existence check.
    boolean ignoreIfTableNotExist = ignoreIfTableNotExistStr != null && Boolean.parseBoolean(ignoreIfTableNotExistStr);

    String sqlText;
    String sql;

    sqlText = importContext.getTextFromRawResources(R.raw.aml_import_silp_copy_non_existent_with_int_num);

    List<String> commonColumns = prepareCommonColumns((AMLDatabase) db, "SILP_DB", silpTableName);

    List<String> commonColumnsList = new ArrayList<String>(commonColumns);

    if (!StringUtils.isNullOrEmpty(ignoreColumName))
    {
      // Removing by value drops the first matching name; an absent name leaves the list as it is.
      commonColumnsList.remove(ignoreColumName);
    }
    // The select list is built after the ignored id column is removed, so the insert and select
    // lists keep the same columns in the same order.
    String selectColumnsList = prepareColumnList(db, silpTableName, intNumBaseLcColumns, commonColumnsList);
    // A null select list means there are no columns to copy (e.g. the source table is missing), so no
    // SQL runs.
    if (selectColumnsList == null)
    {
      return;
    }
    sql = sqlText.replace("${insertColumnList}", prepareColumnsString(commonColumnsList, null))
        .replace("${selectColumnsList}", selectColumnsList).replace("${dbAlias}", "SILP_DB")
        .replace("${tableName}", silpTableName).replace("${distinctColumn}", distinctColumName);

    // The source-table check is done only on a `VectorDatabase`; other databases always run the
    // SQL.
    if (ignoreIfTableNotExist && db instanceof VectorDatabase)
    {
      boolean sourceTableExists = false;
      try
      {
        sourceTableExists = ((VectorDatabase) db).table_exists_in_attached_db("SILP_DB", silpTableName);
      }
      catch (SQLException e)
      {
        // A failing existence check is logged, and the element is skipped without running the SQL.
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
