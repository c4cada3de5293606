/*
 * ORMLite row for a raster layer's data in table layer_raster. It holds the CRS, a database index,
 * the name of the table with the raster data and an extent string. getLayerType reports RASTER,
 * and accept hands this object to the visitor's LayerRaster overload. The row is tied to a Layer
 * through LayerData.createCorespondingLayer after it has been inserted.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerRaster.TABLE_NAME)
public class LayerRaster extends LayerData {

    public static final String TABLE_NAME = "layer_raster";

    public static final String CRS = "crs";
    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    public static final String DB_INDEX = "db_index";
    /**
     * Starts at 0, so the non-null column is filled even if setDbIndex is never called.
     */
    @DatabaseField(columnName = DB_INDEX, canBeNull = false)
    private Integer dbIndex = 0;

    public static final String DATA_TABLE_NAME = "data_table_name";
    /**
     * Declared with width 20 in the generated column definition. Like every column here except the
     * id, it must be set before insert because it is non-null.
     */
    @DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false, width=20)
    private String dataTableName;

    public static final String DATA_EXTENT = "data_extent";
    /**
     * Kept as plain text; nothing in this class parses it.
     */
    @DatabaseField(columnName = DATA_EXTENT, canBeNull = false)
    private String dataExtent;

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public Integer getDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.RASTER;
    }

    public String getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(String dataExtent) {
        this.dataExtent = dataExtent;
    }

    @Override
    public void accept(LayerDataVisitor visitor) {
        visitor.visit(this);
    }
}
