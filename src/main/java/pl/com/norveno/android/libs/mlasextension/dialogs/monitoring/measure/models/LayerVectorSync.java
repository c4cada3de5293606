/*
 * Maps one ORMLite row recording a sync time for a LayerVector, stored as nullable free text next
 * to a foreign key to the layer, which is loaded whenever the row is read. Unlike the other models
 * here it does not implement IdentifiableDbObject, though getId still returns the id boxed as an
 * Integer.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

@DatabaseTable(tableName = "layer_vector_sync")
public class LayerVectorSync {

    public static final String TABLE_NAME = "layer_vector_sync";

    public static final String ID = "id";
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    //--------------------------------------------------------------------------

    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVector layerVector;

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    //--------------------------------------------------------------------------

    public static final String SYNC_TIME = "sync_time";
    /**
     * Kept as plain text, so no format is enforced and any comparison on it is textual.
     */
    @DatabaseField(columnName = SYNC_TIME)
    private String syncTime;

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
}
