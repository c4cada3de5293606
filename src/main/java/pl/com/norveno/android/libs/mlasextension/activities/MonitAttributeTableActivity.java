/*
 * Fills the inherited attribute table with the rows tied to one survey object. loadRecords first
 * reads the guids of the child rows from the same table, then asks AMLDatabase for the attribute
 * items of each guid and appends them to the shared records list before redrawing the grid.
 * countRecords reports the size of that list, so it reflects whatever the last load put there.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The attribute table of a monitoring table ("attr_table_name", titled "attr_table_title"):
 * the monitoring observations of one survey object, those whose parent_guid is the object's
 * guid ("survey_guid").
 */
public class MonitAttributeTableActivity extends AttributeTableActivity {

  @Override
  protected void loadRecords(int offset, String filter) {
    String surveyGuid = getIntent().getStringExtra("survey_guid");
    // Emptied before the loop so each load replaces the previous rows; if a later guid fails, the
    // rows of the earlier guids stay in the list.
    records.clear();
    try {
      for (String guid : readObservationGuids(surveyGuid)) {
        // Each child guid is passed as the survey UUID with offset 0 and empty filters, so the
        // items keep the order in which the guid query returned them.
        records.addAll(AMLDatabase.getInstance().getFilteredAttributeTableItemsWithSurveyUUID(getHelper(), tableName, guid, 0, "", ""));
      }
    } catch (java.sql.SQLException | dorvoza.Exception e) {
      e.printStackTrace();
      Toast.makeText(this, R.string.attribute_table_load_failed, Toast.LENGTH_LONG).show();
    }
    // Runs after an error too, so the grid always shows the current, possibly empty, list.
    reloadGrid();
  }

  @Override
  protected int countRecords(String filter) {
    return records.size();
  }

  private List<String> readObservationGuids(String surveyGuid) throws dorvoza.Exception {
    List<String> guids = new ArrayList<String>();
    Stmt stmt = AMLDatabase.getInstance().prepare("SELECT guid FROM " + tableName + " WHERE parent_guid=?;");
    try {
      stmt.bind(1, surveyGuid);
      while (stmt.step()) {
        guids.add(stmt.column_string(0));
      }
    } finally {
      // Closed in finally so the statement is released even when bind or step throws.
      stmt.close();
    }
    return guids;
  }
}
