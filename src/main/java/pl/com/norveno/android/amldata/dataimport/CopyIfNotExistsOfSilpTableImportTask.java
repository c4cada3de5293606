/*
 * Handles a `copy_if_not_exists` element of the import script. It copies rows of the named table
 * from the attached `SILP_DB` into the local database using a SQL template from raw resources. The
 * template is keyed on one column, or on two when `second_column_name` is given. The column list
 * comes from `prepareCommonColumns`. After running the statement the parser must stand on the
 * element's end tag, so the element may have no content.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyIfNotExistsOfSilpTableImportTask extends SilpTableImportTask
{
  private final static boolean DEBUG = false;

  public CopyIfNotExistsOfSilpTableImportTask(AMLDatabaseImportContext importContext)
  {
    super(importContext);
  }

  @Override
  public void importData(Database db, XmlPullParser parser) throws dorvoza.Exception, XmlPullParserException, IOException
  {
    String silpTableName = parser.getAttributeValue(null, "table_name");
    String silpFirstColumnName = parser.getAttributeValue(null, "first_column_name");
    if (StringUtils.isNullOrEmpty(silpFirstColumnName))
    {
      throw new IllegalStateException("Attribute first_column_name cannot be empty.");
    }
    String silpSecondColumnName = parser.getAttributeValue(null, "second_column_name");

    // Because of how the ternary groups, `${secondColumnName}` is replaced only in the two-column
    // template; the one-column template is used as read.
    String sqlText = StringUtils.isNullOrEmpty(silpSecondColumnName) ? importContext
        .getTextFromRawResources(R.raw.aml_import_silp_copy_if_not_exists_one_column) : importContext
        .getTextFromRawResources(R.raw.aml_import_silp_copy_if_not_exists_two_columns)
        .replace("${secondColumnName}", silpSecondColumnName);

    String sql;

    List<String> commonColumns = prepareCommonColumns((AMLDatabase) db, "SILP_DB", silpTableName);
    sql = sqlText.replace("${insertColumnList}", prepareColumnsString(new ArrayList<String>(commonColumns), null))
        .replace("${dbAlias}", "SILP_DB").replace("${tableName}", silpTableName)
        .replace("${firstColumnName}", silpFirstColumnName);

    Stmt st = db.prepare(sql);

    try
    {
      // A single step is enough to execute the statement; no rows are read back.
      st.step();
    }
    finally
    {
      st.close();
    }

    // Moving one event forward must land on the closing tag, so any text or child inside the
    // element makes `require` throw.
    parser.next();
    parser.require(XmlPullParser.END_TAG, null, "copy_if_not_exists");

  }
}
