/*
 * Maps one row of wms_server_layer_bounding_box, holding the extent of one WmsServerLayer in one
 * numeric CRS. The wms_server_layers_id column links each row to its layer and is the column that
 * feeds that layer's bounding-box collection. The corner values are kept as strings and are not
 * parsed or ordered here.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServerLayerBoundingBox.TABLE_NAME)
public class WmsServerLayerBoundingBox implements IdentifiableDbObject<Integer> 
{
	public static final String TABLE_NAME = "wms_server_layer_bounding_box";

	public static final String ID = "id";
	public static final String LAYER_WMS_ID = "wms_server_layers_id";
	public static final String CRS = "crs";
	public static final String MIN_X = "min_x";
	public static final String MIN_Y = "min_y";
	public static final String MAX_X = "max_x";
	public static final String MAX_Y = "max_y";

	//@formatter:off
	
	@DatabaseField(canBeNull = false, generatedId = true, allowGeneratedIdInsert = true, columnName = ID)
	private int id;

	/**
	 * A boxed Integer that the schema forbids to be null, so each stored box must name its CRS.
	 */
	@DatabaseField(canBeNull = false, columnName = CRS)
	private Integer crs;

	/**
	 * The four bounds may be null in the schema, and nothing here checks that minX is at most maxX
	 * or that minY is at most maxY.
	 */
	@DatabaseField(columnName = MIN_X)
	private String minX;

	@DatabaseField(columnName = MIN_Y)
	private String minY;

	@DatabaseField(columnName = MAX_X)
    private String maxX;

    @DatabaseField(columnName = MAX_Y)
    private String maxY;

	/**
	 * foreignAutoRefresh loads the full owning layer when this row is read, and that in turn loads
	 * its server.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = LAYER_WMS_ID)
	private WmsServerLayer wmsServerLayer;

	//@formatter:on

	@Override
	public Integer getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public WmsServerLayer getWmsServerLayer() 
	{
		return wmsServerLayer;
	}

	public void setWmsServerLayer(WmsServerLayer wmsServerLayer) 
	{
		this.wmsServerLayer = wmsServerLayer;
	}

	public Integer getCrs() 
	{
		return crs;
	}

	public void setCrs(Integer crs) 
	{
		this.crs = crs;
	}

	public String getMaxX()
    {
        return maxX;
    }

    public void setMaxX(String maxX)
    {
        this.maxX = maxX;
    }

    public String getMinX()
    {
        return minX;
    }

    public void setMinX(String minX)
    {
        this.minX = minX;
    }
    
    public String getMaxY()
    {
        return maxY;
    }

    public void setMaxY(String maxY)
    {
        this.maxY = maxY;
    }

    public String getMinY()
    {
        return minY;
    }

    public void setMinY(String minY)
    {
        this.minY = minY;
    }
}
