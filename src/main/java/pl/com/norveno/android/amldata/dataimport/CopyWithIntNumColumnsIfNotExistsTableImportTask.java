/*
 * Handles a `copy_with_int_num_columns_if_not_exists` element. It copies rows of the named table
 * from `SILP_DB` into the local table, keyed on a required first column, while shifting the
 * integer number columns listed on the element by `intNumBase`. The destination list and the
 * select list are both built from the same column list, so they stay in the same order. When
 * `prepareColumnList` returns null, no SQL runs, but the parser still advances and must find the
 * element's end tag.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Database;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class CopyWithIntNumColumnsIfNotExistsTableImportTask extends CopyWithIntNumColumnsTableImportTask
{
  private final static boolean DEBUG = false;

  public CopyWithIntNumColumnsIfNotExistsTableImportTask(AMLDatabaseImportContext importContext, long intNumBase)
  {
    super(importContext, intNumBase);
  }

  @Override
  public void importData(Database db, XmlPullParser parser) throws dorvoza.Exception, XmlPullParserException, IOException
  {
    String silpTableName = parser.getAttributeValue(null, "table_name");
    String silpFirstColumnName;

    silpFirstColumnName = parser.getAttributeValue(null, "first_column_name");
    // The first column is mandatory because both `${firstColumnDst}` and `${firstColumnSrc}` in
    // the template need it.
    if (StringUtils.isNullOrEmpty(silpFirstColumnName))
    {
      throw new IllegalStateException("Attribute first_column_name cannot be empty.");
    }

    List<String> intNumBaseLcColumns = getIntNumBaseLcColumns(parser);

    String sqlText;

    String aDstColumnsString;
    String aSrcColumnsString;

    ArrayList<String> aSilpTableColumnsArray = new ArrayList<String>(prepareCommonColumns((AMLDatabase) db,
        "SILP_DB", silpTableName));
    String selectColumnsString = prepareColumnList(db, silpTableName, intNumBaseLcColumns, aSilpTableColumnsArray);
    if (selectColumnsString == null)
    {
      // nothing to copy - ignore
    }
    else
    {
      sqlText = importContext
          .getTextFromRawResources(R.raw.aml_import_silp_copy_with_column_list_if_not_exists_one_column);

      aDstColumnsString = prepareColumnsString(aSilpTableColumnsArray, null);
      aSrcColumnsString = selectColumnsString;

      // If the lower-cased first column is one of the shifted columns, its source expression gets
      // the base added. Example: column "ID" with base 1000 gives "ID + 1000"; otherwise the plain
      // name is used. The English locale keeps lower-casing and number formatting the same on
      // every device locale.
      final String sql = sqlText.replace("${dbAlias}", "SILP_DB").replace("${tableName}", silpTableName)
          .replace("${insertColumnsString}", aDstColumnsString).replace("${selectColumnsString}", aSrcColumnsString)
          .replace("${firstColumnDst}", silpFirstColumnName)
          .replace("${firstColumnSrc}",
              intNumBaseLcColumns.contains(silpFirstColumnName.toLowerCase(Locale.ENGLISH))
                  ? String.format(Locale.ENGLISH, "%s + %d", silpFirstColumnName, intNumBase) : silpFirstColumnName);

      try
      {
        db.exec(sql, null);
      }
      catch (dorvoza.Exception ex)
      {
        // The full SQL text is logged before the exception is rethrown, so a failing statement can
        // be seen in the log.
        Log.w(tag, "SQLCMD=" + sql);
        throw ex;
      }

    }

    // Advancing one event must reach the closing tag, so the element may hold no text or children.
    parser.next();
    parser.require(XmlPullParser.END_TAG, null, "copy_with_int_num_columns_if_not_exists");
  }

}
