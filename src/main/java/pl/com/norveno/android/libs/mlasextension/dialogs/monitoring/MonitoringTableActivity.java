/*
 * Builds a read-only list of monitoring observations entirely in onCreate. The ListView is the
 * whole content, and loadObservations fills its adapter synchronously on the UI thread.
 * loadObservations finds the vector layer whose data table matches the given name and walks each
 * of its monitoring definitions. For each one it fetches the items linked to the survey guid from
 * that monitoring's table and formats every item as "column: value" lines.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;

/**
 * Lists the monitoring observations of one survey: the rows of every monitoring table of layer
 * "attr_table_name" linked to the survey "guid", one line per observation. The title is
 * "attr_table_title".
 */
public class MonitoringTableActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

    private static final String TAG = MonitoringTableActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("attr_table_title"));
        ListView list = new ListView(this);
        setContentView(list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                loadObservations(getIntent().getStringExtra("attr_table_name"), getIntent().getStringExtra("guid"))));
    }

    /**
     * Returns an empty list when the layer is unknown, has no monitorings or the first query
     * fails; rows gathered before a later failure are kept and returned.
     */
    private List<String> loadObservations(String tableName, String guid) {
        List<String> rows = new ArrayList<String>();
        try {
            // queryForFirst takes only the first matching layer, or null when none matches.
            LayerVector layer = getHelper().getDaoFor(LayerVector.class).queryBuilder().where()
                    .eq("data_table_name", tableName).queryForFirst();
            if (layer == null || layer.getMonitorings() == null) {
                return rows;
            }
            for (LayerVectorMonit monit : layer.getMonitorings()) {
                // The same survey guid is used against every monitoring table of the layer, so all
                // monitorings end up in one list, grouped by monitoring in the layer's order.
                for (AttributeTableItem item : AMLDatabase.getInstance().getMonitAttributeTableItems(getHelper(), monit.getMonitTableName(), guid, 0, null)) {
                    StringBuilder row = new StringBuilder();
                    // Stops at the shorter of the two lists, so unmatched columns or values are
                    // dropped instead of raising an index error. Example: columns [a, b, c] with
                    // values [1, 2] give the row "a: 1\nb: 2".
                    for (int i = 0; i < item.getColumns().size() && i < item.getValues().size(); i++) {
                        // A newline goes only between pairs, so a row has no leading or trailing
                        // blank line.
                        if (i > 0) {
                            row.append('\n');
                        }
                        row.append(item.getColumns().get(i)).append(": ").append(item.getValues().get(i));
                    }
                    rows.add(row.toString());
                }
            }
        } catch (SQLException | dorvoza.Exception e) {
            Log.e(TAG, "Cannot read the observations of " + tableName + ": " + e.getMessage());
        }
        return rows;
    }
}
