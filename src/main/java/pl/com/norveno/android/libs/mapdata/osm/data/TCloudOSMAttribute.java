/*
 * Holds one field definition of a layer and maps it onto a LayerVectorAttribute row of the
 * metabase. The field's name becomes the row's column name, and its title becomes the row's
 * display name. toMetabaseAttribute builds a fresh row for a new layer, while
 * updateMetabaseAttribute brings a stored row in line and tells the caller whether it must be
 * saved.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

public class TCloudOSMAttribute {
	public static enum AttributeType {INTEGER, STRING, POINT, LINESTRING, POLYGON}
	
	private String name;
	private String title;
	private boolean visible;
	private boolean searchable;
	private AttributeType type;	
	/**
	 * Default text length, copied to the metabase only for STRING attributes; other types leave
	 * the row's length unset.
	 */
	private int length = 254;
	
	public void setName(String name) {
		this.name = name;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}
	public void setType(AttributeType type) {
		this.type = type;
	}
	public void setLength(int length) {
		this.length = length;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Compares only title, visibility and searchability; the type and length of a stored row are
	 * never changed here. Returns true if any of the three was overwritten, so the caller can skip
	 * the database update otherwise.
	 */
	public boolean updateMetabaseAttribute(LayerVectorAttribute attribute) {
		boolean changed = false;
		//title
		if (!attribute.getName().equals(title)) {
			attribute.setName(title);
			changed = true;
		}
		if (attribute.isVisible() != visible) {
			attribute.setVisible(visible);
			changed = true;
		}
		if (attribute.isSearchable() != searchable) {
			attribute.setSearchable(searchable);
			changed = true;
		}		
		
		return changed;
	}
	
	public LayerVectorAttribute toMetabaseAttribute(LayerVector parentLayer) {
		LayerVectorAttribute metabaseAttr = new LayerVectorAttribute();
		metabaseAttr.setName(title);
		metabaseAttr.setColumnName(name);		
		metabaseAttr.setVisible(visible);
		metabaseAttr.setSearchable(searchable);
		metabaseAttr.setLayerVector(parentLayer);
		
		// type must be set before this call, since switching on a null enum throws
		// NullPointerException.
		switch (type) {
		case INTEGER:
			metabaseAttr.setType(LayerVectorAttributeType.INTEGER.toString());
			break;
		case STRING:
			metabaseAttr.setType(LayerVectorAttributeType.STRING.toString());
			metabaseAttr.setLength(length);			
			break;
		case POINT:
			metabaseAttr.setType(LayerVectorAttributeType.POINT.toString());
			break;
		case POLYGON:
			metabaseAttr.setType(LayerVectorAttributeType.POLYGON.toString());
			break;
		case LINESTRING:
			metabaseAttr.setType(LayerVectorAttributeType.LINESTRING.toString());
			break;
		default:
			break;		
		}
		return metabaseAttr;
	}
}
