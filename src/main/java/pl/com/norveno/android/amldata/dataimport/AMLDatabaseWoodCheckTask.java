/*
 * Checks, before an update, whether a SILP.db file in the data directory holds data that should
 * update the local database, and for which import options. `check` opens the shared `AMLDatabase`
 * and attaches the file as `SILP_DB`. It then runs an area-compatibility query and asks
 * `checkIfUpdateIsNeeded` about each update option. `checkIfUpdateIsNeeded` uses `getOptionValues`
 * to learn the table and year expressions, then runs up to three SQL templates from raw resources.
 * The result list holds either one `SUCCESS` item per option that needs updating, or exactly one
 * item carrying the failure result.
 */
package pl.com.norveno.android.amldata.dataimport;

import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.CANCELLED;
import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB;
import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE;
import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.SUCCESS;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.mlas.R;

public class AMLDatabaseWoodCheckTask
{
  private static final String LOCAL_DB_ALIAS = "main";

  /**
   * Returns the per-option update items, or a single item whose result explains why nothing can be
   * updated. When `allowRangeMismatch` is true, a failed area-compatibility check does not stop
   * the per-option checks.
   */
  public static List<AMLDatabaseWoodUpdateItem> check(Resources resources, File dataPath, boolean allowRangeMismatch)
  {
    // This starting value also acts as a marker: the checks at the
    // `FAILED_ON_INITIALIZATION.equals` test run only while it is unchanged. If every option comes
    // back `CANCELLED`, it survives to the end and is returned as the single item.
    AMLDatabaseImportResult updateResult = FAILED_ON_INITIALIZATION;

    File silpDbFile = new File(dataPath, "SILP.db");
    boolean isSilpDbAvailable = silpDbFile.exists();

    List<AMLDatabaseWoodUpdateItem> updateCheckResults = new ArrayList<AMLDatabaseWoodUpdateItem>();
    // A missing file returns early, before the shared database is opened or anything is attached.
    if (!isSilpDbAvailable){
      updateCheckResults.add(new AMLDatabaseWoodUpdateItem(FAILED_ON_SILP_DATA_NO_DB, null, null, null));
      return updateCheckResults;
    }

    Stmt st = null;
    AMLDatabase db = null;
    try
    {
      db = prepareExistingDbToImport();

      if(isSilpDbAvailable)
      {
        // Every SQL template below addresses the package tables through `${dbAlias}` replaced with
        // this same `SILP_DB` alias.
        DorvoZaDatabaseHelper.attachDatabase(db, silpDbFile.getAbsolutePath(), "SILP_DB");
      }
      else
      {
        updateResult = FAILED_ON_UPDATING_PROJECT;
      }

      RawResourcesTextReader rawResourcesReader = new RawResourcesTextReader(resources, "UTF-8");
      String sqlText = rawResourcesReader.readText(R.raw.aml_update_silp_check_area_compatibility);
      if (FAILED_ON_INITIALIZATION.equals(updateResult))
      {

        String sql = sqlText.replace("${dbAlias}", "SILP_DB");

        st = db.prepare(sql);

        // Any row at all from the compatibility query is treated as a range mismatch.
        boolean hasRows = st.step();
        if(hasRows && !allowRangeMismatch){
          updateResult = AMLDatabaseImportResult.FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH;
        }
        else{
          // Resetting rewinds the statement; it stays open until the `finally` block closes it.
          st.reset();
          for (SilpImportOptions silpImportOption : SilpImportOptions.getUpdateOptions())
          {
            AMLDatabaseWoodUpdateItem updateItem = checkIfUpdateIsNeeded(db, resources, silpImportOption);

            // Example: if one option returns `SUCCESS` and another returns
            // `FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE`, only the first item is kept and the overall
            // result is `SUCCESS`.
            if (SUCCESS.equals(updateItem.result))
            {
              updateResult = SUCCESS;
              updateCheckResults.add(updateItem);
            }
            else if (FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE.equals(updateItem.result) && !SUCCESS.equals(updateResult))
            {
              // Recorded only while no option has succeeded, so a success is never downgraded, but
              // a later success still upgrades this.
              updateResult = FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE;
            }
          }
        }
      }
    }
    catch (dorvoza.Exception e)
    {
      e.printStackTrace();
      updateResult = FAILED_ON_UPDATING_PROJECT;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      updateResult = FAILED_ON_UPDATING_PROJECT;
    }
    finally
    {
      if (st != null)
        try
        {
          st.close();
        }
        catch (dorvoza.Exception e)
        {
          e.printStackTrace();
          // A close failure also turns the whole result into a failure, even after successful
          // checks.
          updateResult = FAILED_ON_UPDATING_PROJECT;
        }

      if(isSilpDbAvailable)
      {
        // Detaching in `finally` keeps the shared database instance from keeping the package
        // attached after an error.
        DorvoZaDatabaseHelper.detachDatabase(db, "SILP_DB");
      }
    }
    // Any non-success result discards the items collected so far and replaces them with one item
    // holding only that result.
    if (!SUCCESS.equals(updateResult))
    {
      updateCheckResults.clear();
      updateCheckResults.add(new AMLDatabaseWoodUpdateItem(updateResult, null, null, null));
    }

    return updateCheckResults;
  }

  /**
   * Runs three queries in turn. If the package table is empty, it reports no data. If the local
   * table is empty, it reports success with the range -1..-1. Otherwise it reads the year range
   * from the package table. Returns `CANCELLED` for options that `getOptionValues` does not map.
   */
  private static AMLDatabaseWoodUpdateItem checkIfUpdateIsNeeded(AMLDatabase db, Resources resources, SilpImportOptions democategory)
                                                                                                                                    throws dorvoza.Exception
  {
    UpdateCheckSettings optionValues = getOptionValues(democategory);
    if (optionValues == null)
    {
      return new AMLDatabaseWoodUpdateItem(CANCELLED, null, null, null);
    }

    RawResourcesTextReader rawResourcesReader = new RawResourcesTextReader(resources, "UTF-8");
    String sqlText = rawResourcesReader.readText(R.raw.aml_update_silp_empty_check);

    String sql = sqlText.replace("${dbAlias}", "SILP_DB").replace("${tableName}", optionValues.tableName);

    Stmt st = db.prepare(sql);
    try
    {
      // The empty-check template is run first against `SILP_DB`; when it yields no row, the
      // package table counts as having no data.
      if (st.step())
      {
        st.reset();
      }
      else
      {
        return new AMLDatabaseWoodUpdateItem(FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE, null, null, null);
      }

      // The same empty-check template is then run against the local `main` database.
      sql = sqlText.replace("${dbAlias}", "main").replace("${tableName}", optionValues.tableName);
      st.close();
      // Clearing `st` before the next `prepare` keeps the `finally` block from closing an already
      // closed statement if `prepare` throws.
      st = null;
      st = db.prepare(sql);
      if (st.step())
      {
        st.reset();
      }
      else
      {
        // An empty local table needs the whole package table, so no year range is given and -1
        // marks both ends.
        return new AMLDatabaseWoodUpdateItem(SUCCESS, -1, -1, democategory);
      }

      sql = rawResourcesReader.readText(R.raw.aml_update_silp_check_table).replace("${tableName}", optionValues.tableName);

      sql = sql.replace("${dbAlias}", "SILP_DB");
      sql = sql.replace("${tableName}", optionValues.tableName);
      // `${columnMin}` and `${columnMax}` receive SQL expressions from `getOptionValues`, not
      // values. For `PLANY`, for example, they become `min(plan_year)` and `max(plan_year)`.
      sql = sql.replace("${columnMin}", optionValues.minYear);
      sql = sql.replace("${columnMax}", optionValues.maxYear);

      st.close();
      st = null;
      st = db.prepare(sql);

      if (st.step()){
        // Columns 0 and 1 of the range query become `from` and `to`.
        return new AMLDatabaseWoodUpdateItem(SUCCESS, st.column_int(0), st.column_int(1), democategory);
      }
      else{
        return new AMLDatabaseWoodUpdateItem(FAILED_ON_UPDATE_NO_DATA_IN_PACKAGE, null, null, null);
      }
    }
    finally
    {
      if (st != null)
        st.close();
    }
  }

  /**
   * Holds the table name and two SQL expressions that compute the lowest and highest year in that
   * table.
   */
  private static class UpdateCheckSettings
  {
    public final String tableName;
    public final String minYear;
    public final String maxYear;

    public UpdateCheckSettings(String tableName, String minYear, String maxYear)
    {
      super();
      this.tableName = tableName;
      this.minYear = minYear;
      this.maxYear = maxYear;
    }
  }

  /**
   * Maps an update option to its table and year expressions. The default expressions take the year
   * of `ins_dat`; `MAGAZYN` uses `wood_dat`, and the plan and sketch tables read `plan_year`
   * directly.
   */
  private static UpdateCheckSettings getOptionValues(SilpImportOptions option)
                                                                              throws dorvoza.Exception
  {
    String tableName = null;
    String minYear = "strftime('%Y', min(ins_dat))";
    String maxYear = "strftime('%Y', max(ins_dat))";
    switch (option)
    {
    case MAGAZYN:
      tableName = "c_wood_head";
      minYear = "strftime('%Y', min(wood_dat))";
      maxYear = "strftime('%Y', max(wood_dat))";
      break;
    case ZESTAWIENIA:
      tableName = "rn_zest_odb";
      break;
    case ZLECENIA:
      tableName = "rn_zlc_odb";
      break;
    case PLANY:
      tableName = "f_object_measures";
      minYear = "min(plan_year)";
      maxYear = "max(plan_year)";
      break;
    case PLANYPROJ:
      tableName = "fc_object_measures";
      minYear = "min(plan_year)";
      maxYear = "max(plan_year)";
      break;
    case SZKICELESNE:
      tableName = "g_forest_sketch";
      minYear = "min(plan_year)";
      maxYear = "max(plan_year)";
      break;
    default:
      // Unmapped options return null, which `checkIfUpdateIsNeeded` turns into `CANCELLED`.
      return null;
    }

    return new UpdateCheckSettings(tableName, minYear, maxYear);
  }

  /**
   * Works on the shared singleton instance: it closes it if it is open in another mode and then
   * opens it with mode 2, so later callers see the same opened database.
   */
  private static AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception, IOException
  {
    AMLDatabase db = AMLDatabase.getInstance();
    if (db.isOpened())
    {
      // reopen only when the database is open in a different mode
      if (db.getOpenMode() != 2)
      {
        db.closeDb();
      }
    }
    db.openDb(2);

    return db;
  }
}
