/*
 * ORMLite row for raster data held in a GeoPackage, stored in table layer_raster_geo_package. It
 * holds the CRS, the owning GeoPackage, the data table name and an extent string. getLayerType
 * reports GP_RASTER, and accept routes to the visitor's LayerRasterGeoPackage overload. Unlike
 * LayerRaster, it references its source database through a foreign key rather than an integer
 * index.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerRasterGeoPackage.TABLE_NAME)
public class LayerRasterGeoPackage extends LayerData {

    public static final String TABLE_NAME = "layer_raster_geo_package";

    public static final String CRS = "crs";
    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    public static final String DB_ID = "db_id";
    /**
     * Foreign key: the db_id column stores the GeoPackage row's id, and foreignAutoRefresh loads
     * the full GeoPackage whenever this row is read. The column may be null because canBeNull is
     * not set.
     */
    @DatabaseField(columnName = DB_ID, foreign = true, foreignAutoRefresh = true)
    private GeoPackage dbId;

    public static final String DATA_TABLE_NAME = "data_table_name";
    @DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false)
    private String dataTableName;

    public static final String DATA_EXTENT = "data_extent";
    @DatabaseField(columnName = DATA_EXTENT, canBeNull = false)
    private String dataExtent;

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    /**
     * Returns the related GeoPackage object, not the raw db_id value the field name suggests.
     */
    public GeoPackage getDb() {
        return dbId;
    }

    public void setDb(GeoPackage geoPackage) {
        this.dbId = geoPackage;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.GP_RASTER;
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
