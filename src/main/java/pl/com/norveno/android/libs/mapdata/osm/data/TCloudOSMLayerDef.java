/*
 * Holds one layer definition with its field list and writes it into the metabase through ORMLite
 * DAOs. createMetabaseEntry stores a new read-only vector layer, its matching layer record and one
 * attribute row per field. updateExistingMetabaseEntry brings a stored layer's attribute rows in
 * line with the field list, matching rows to fields by column name. setAttributeList must be
 * called before either method, because both iterate over the list.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

public class TCloudOSMLayerDef {
	private List<TCloudOSMAttribute> attributeList;
	private String name;
	private String title;
	private String encoding;
	private int srs;
	private String layerGeometryType;
	private String attribution; 	
	
	public void setAttributeList(List<TCloudOSMAttribute> attributeList) {
		this.attributeList = attributeList;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setSrs(int srs) {
		this.srs = srs;
	}
	public void setLayerGeometryType(String layerGeometryType) {
		this.layerGeometryType = layerGeometryType;
	}
	public String getAttribution() {
		return attribution;
	}
	public void setAttribution(String attribution) {
		this.attribution = attribution;
	}
	
	public int getSrs() {
		return srs;
	}
	public String getEncoding() {
		return encoding;
	}
	public String getName() {
		return name;
	}
	public String getTitle() {
		return title;
	}
	
	public LayerVector createMetabaseEntry(MetaDatabaseHelper helper) throws SQLException {
		LayerVector metabaseEntry = new LayerVector();
		metabaseEntry.setCrs(srs);
		
		metabaseEntry.setEditable(false);
		metabaseEntry.setDataTableName(name);
		metabaseEntry.setType(LayerVector.LayerVectorType.fromGeneralLayerType(layerGeometryType).toString());
		
		Dao<LayerVector, Integer> layerVectorDao = helper.getDaoFor(LayerVector.class);
		// The layer row is stored before its layer record and attributes are created, and each
		// attribute row gets this entry as its parent.
		layerVectorDao.create(metabaseEntry);
		//Layer
		metabaseEntry.createCorespondingLayer(helper, title);
		//Attributes
		Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = helper.getDao(LayerVectorAttribute.class);
		for (TCloudOSMAttribute attribute:attributeList) {
			LayerVectorAttribute metabaseAttr = attribute.toMetabaseAttribute(metabaseEntry);
			layerVectorAttributeDao.create(metabaseAttr);
		}
		
		// Returns the entry read back from the database by its id rather than the in-memory object
		// built here.
		return layerVectorDao.queryForId(metabaseEntry.getId());		
	}
	
	public void updateExistingMetabaseEntry(MetaDatabaseHelper helper,
			LayerVector metabaseEntry) throws SQLException {
		
		// Three passes, all keyed on column name equal to field name. Example: with stored columns
		// a and b and new fields b and c, a is deleted, b is updated if its title or flags differ,
		// and c is created.
		Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = helper.getDao(LayerVectorAttribute.class);
		//usuwanie atrybutów
		List<Integer> attributesToDelete = new ArrayList<Integer>();
		// Rows deleted in this pass may still appear in getAttributes() below, but their column
		// names match no field, so the update and add passes ignore them.
		for (LayerVectorAttribute attribute:metabaseEntry.getAttributes()) {
			boolean shouldBeDeleted = true;
			for (TCloudOSMAttribute newAttribute:attributeList) {
				if (newAttribute.getName().equals(attribute.getColumnName())) {
					shouldBeDeleted = false;
					break;
				}
			}
			if (shouldBeDeleted) {
				attributesToDelete.add(attribute.getId());
			}
		}
		if (!attributesToDelete.isEmpty()) {
			layerVectorAttributeDao.deleteIds(attributesToDelete);
		}
		//updatowanie istniejacych 
		for (TCloudOSMAttribute newAttribute:attributeList) {
			LayerVectorAttribute matchedAttribute = null;
			for (LayerVectorAttribute metaBaseAttribute:metabaseEntry.getAttributes()) {
				if (metaBaseAttribute.getColumnName().equals(newAttribute.getName())) {
					matchedAttribute = metaBaseAttribute;
					break;
				}
			}
			if (matchedAttribute != null) {
				boolean changed = newAttribute.updateMetabaseAttribute(matchedAttribute);
				if (changed) {
					layerVectorAttributeDao.update(matchedAttribute);
				}
			}
		}		
		
		//dodawanie nowych		
		List<LayerVectorAttribute> attributesToAdd = new ArrayList<LayerVectorAttribute>();
		// A field gets a new row only when no stored row has its column name; fields that matched
		// were handled in the update pass above.
		for (TCloudOSMAttribute newAttribute:attributeList) {
			boolean shouldBeAdded = true;
			
			for (LayerVectorAttribute metaBaseAttribute:metabaseEntry.getAttributes()) {				
				if (metaBaseAttribute.getColumnName().equals(newAttribute.getName())) {
					shouldBeAdded = false;
					break;
				}
			}
			
			if (shouldBeAdded) {
				attributesToAdd.add(newAttribute.toMetabaseAttribute(metabaseEntry));
			}
		}
		
		for (LayerVectorAttribute attributeToAdd:attributesToAdd) {
			layerVectorAttributeDao.create(attributeToAdd);
		}
	}
}
