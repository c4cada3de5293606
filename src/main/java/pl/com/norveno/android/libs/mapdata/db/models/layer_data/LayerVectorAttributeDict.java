/*
 * ORMLite-mapped row holding one text value of a dictionary that belongs to a
 * LayerVectorAttribute, with an integer key that sets its position in the list. equals, hashCode
 * and equalsWithoutForeignCollections all look only at the value string. So two entries with the
 * same text compare equal even when their id, order key or parent attribute differ.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = LayerVectorAttributeDict.TABLE_NAME)
public class LayerVectorAttributeDict implements IdentifiableDbObject<Integer> {

	public static final String TABLE_NAME = "layer_vector_attribute_dict";
	
	public static final String ID = "id";
	public static final String LAYER_VECTOR_ATTRIBUTE_ID = "layer_vector_attribute_id";
	public static final String ORDER_KEY= "order_key";
	public static final String VALUE="value";
	
	/**
	 * The database generates the id, but allowGeneratedIdInsert lets a row whose id the caller has
	 * already set be inserted with that id.
	 */
	@DatabaseField(columnName = ID, canBeNull = false, generatedId = true, allowGeneratedIdInsert = true)
	private int id;

	@DatabaseField(columnName = VALUE, canBeNull = false)
	private String value;
	
	@DatabaseField(columnName = ORDER_KEY, canBeNull = false)
	private int orderKey;
	
	/**
	 * foreignAutoRefresh makes ORMLite load the parent attribute whenever this row is read, so the
	 * getter returns a filled object and not just an id holder.
	 */
	@DatabaseField(columnName = LAYER_VECTOR_ATTRIBUTE_ID, foreign = true, foreignAutoRefresh = true)
	private LayerVectorAttribute layerVectorAttribute;
	
	@Override
	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public int getOrderKey() {
		return orderKey;
	}
	
	public void setOrderKey(int orderKey) {
		this.orderKey = orderKey;
	}
	
	public LayerVectorAttribute getLayerVectorAttribute() {
		return layerVectorAttribute;
	}
	
	public void setLayerVectorAttribute(LayerVectorAttribute layerVectorAttribute) {
		this.layerVectorAttribute = layerVectorAttribute;
	}
	
	/**
	 * Gives the same result as equals, because this class has no foreign collections to skip.
	 */
	public boolean equalsWithoutForeignCollections(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerVectorAttributeDict that = (LayerVectorAttributeDict) o;

        // value must be set before comparing, because a null value here throws
        // NullPointerException.
        return value.equals(that.value);

    }

	@Override
	public String toString() {
		return "LayerVectorAttributeDict{" +
				"value='" + value + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LayerVectorAttributeDict that = (LayerVectorAttributeDict) o;
		return value.equals(that.value);
	}

	@Override
	public int hashCode() {
		// Hashes only value, matching equals, so entries with equal text collide in hash sets and
		// maps.
		return Objects.hash(value);
	}
}
