/*
 * Maps one row of wms_server_layers: a named layer of a WmsServer with an optional title,
 * abstract, style and extent. The bounds are kept as strings and are not parsed or checked here.
 * Per-CRS bounding boxes hang off the layer as a foreign collection filled by ORMLite. Equality
 * and hashing use only the name, so in a set or map two layers with the same name count as one
 * even when they belong to different servers or have different ids.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServerLayer.TABLE_NAME)
public class WmsServerLayer implements IdentifiableDbObject<Integer> 
{
	public static final String TABLE_NAME = "wms_server_layers";

	public static final String ID = "id";
	public static final String LAYER_WMS_ID = "wms_server_id";
	public static final String NAME = "name";
	public static final String TITLE = "title";
	public static final String ABSTRACT = "abstract";
	public static final String STYLE = "style";
	public static final String MAX_X = "max_x";
	public static final String MIN_X = "min_x";
	public static final String MAX_Y = "max_y";
	public static final String MIN_Y = "min_y";

	//@formatter:off
	
	@DatabaseField(canBeNull = false, generatedId = true, allowGeneratedIdInsert = true, columnName = ID)
	private int id;

	/**
	 * Not-null in the schema; equals and hashCode also dereference it, so it must be set before
	 * the object goes into a hash-based collection.
	 */
	@DatabaseField(canBeNull = false, columnName = NAME)
	private String name;

	@DatabaseField(columnName = TITLE)
	private String title;

	@DatabaseField(columnName = ABSTRACT)
	private String abstractString;

	@DatabaseField(columnName = STYLE)
	private String style;
	
	/**
	 * Bound values are stored as text exactly as given; callers must parse them before using them
	 * as numbers.
	 */
	@DatabaseField(columnName = MAX_X)
	private String maxX;

	@DatabaseField(columnName = MIN_X)
	private String minX;

	@DatabaseField(columnName = MAX_Y)
	private String maxY;

	@DatabaseField(columnName = MIN_Y)
	private String minY;

	/**
	 * Holds the WmsServerLayerBoundingBox rows whose wms_server_layers_id column refers to this
	 * layer; it stays null on instances that were not loaded through a DAO.
	 */
	@ForeignCollectionField
	private ForeignCollection<WmsServerLayerBoundingBox> wmsLayersBoundingBox;

	/**
	 * Shares the wms_server_id column with WmsServerCrs; foreignAutoRefresh loads the full owning
	 * server when this row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = LAYER_WMS_ID)
	private WmsServer wmsServer;

	/**
	 * ORMLite needs this no-argument constructor to create instances when it reads rows.
	 */
	public WmsServerLayer() {}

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
	
	public WmsServer getWmsServer() 
	{
		return wmsServer;
	}

	public void setWmsServer(WmsServer wmsServer) 
	{
		this.wmsServer = wmsServer;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAbstractString()
	{
		return abstractString;
	}

	public void setAbstractString(String abstractString)
	{
		this.abstractString = abstractString;
	}

	public String getStyle()
	{
		return style;
	}

	public void setStyle(String style)
	{
		this.style = style;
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

	public ForeignCollection<WmsServerLayerBoundingBox> getWmsLayersBoundingBox()
    {
        return wmsLayersBoundingBox;
    }

    public void setWmsLayersBoundingBox(ForeignCollection<WmsServerLayerBoundingBox> wmsLayersBoundingBox)
    {
        this.wmsLayersBoundingBox = wmsLayersBoundingBox;
    }
    
    @Override
    public boolean equals(Object o) 
    {
        if (this == o) 
            return true;
        // getClass comparison, not instanceof, so a subclass instance never equals a plain
        // WmsServerLayer.
        if (o == null || getClass() != o.getClass()) return false;

        WmsServerLayer that = (WmsServerLayer) o;

        // Only the name is compared; id, server, title, style and bounds are ignored. A null name
        // here throws NullPointerException.
        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() 
    {
        // Matches equals by hashing only the name, so equal layers always share a hash.
        return name.hashCode();
    }
}
