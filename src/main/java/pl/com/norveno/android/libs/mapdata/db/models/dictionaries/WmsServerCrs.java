/*
 * Maps one row of wms_server_crses, linking a required numeric CRS code and an optional text form
 * to its owning WmsServer through the wms_server_id column. That column is what ORMLite follows to
 * fill WmsServer's crsList collection.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = WmsServerCrs.TABLE_NAME)
public class WmsServerCrs implements IdentifiableDbObject<Integer> 
{
	public static final String TABLE_NAME = "wms_server_crses";

	public static final String ID = "id";
	public static final String LAYER_WMS_ID = "wms_server_id";
	public static final String CRS = "crs";
	public static final String CRS_TEXT = "crs_text";

	//@formatter:off
	
	@DatabaseField(canBeNull = false, generatedId = true, allowGeneratedIdInsert = true, columnName = ID)
	private int id;

	/**
	 * A boxed Integer, but the schema forbids null, so a create with no code set fails.
	 */
	@DatabaseField(canBeNull = false, columnName = CRS)
	private Integer crs;

	@DatabaseField(columnName = CRS_TEXT)
	private String crs_text;

	/**
	 * foreignAutoRefresh makes ORMLite load the full server row whenever this row is read, not
	 * only its id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = LAYER_WMS_ID)
	private WmsServer wmsServer;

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

	public Integer getCrs() 
	{
		return crs;
	}

	public void setCrs(Integer crs) 
	{
		this.crs = crs;
	}

	public String getCrsText() 
	{
	    return crs_text;
	}
	
	public void setCrsText(String crs_text) 
	{
	    this.crs_text = crs_text;
	}

}
