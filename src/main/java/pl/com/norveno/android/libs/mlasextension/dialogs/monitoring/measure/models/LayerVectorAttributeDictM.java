/*
 * Maps one row of an ORMLite table holding a dictionary entry: a non-null text value with an
 * integer order key, linked by foreign key to the attribute it belongs to. Reading a row also
 * loads that parent attribute because of foreignAutoRefresh, and the parent reaches these rows
 * back through its foreign collection keyed on the field name layerVectorAttributeM.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = "layer_vector_attribute_dict_m")
public class LayerVectorAttributeDictM implements IdentifiableDbObject<Integer>{

    public static final String TABLE_NAME = "layer_vector_attribute_dict_m";

    public static final String ID = "id";
    /**
     * The database generates the id on insert; allowGeneratedIdInsert lets a caller keep a
     * non-zero id it set beforehand instead.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = ID, canBeNull = false)
    private int id;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    //--------------------------------------------------------------------------
    public static final String VALUE = "value";
    @DatabaseField(columnName = VALUE, canBeNull = false)
    private String value;

    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }

    //--------------------------------------------------------------------------
    public static final String ORDER_KEY = "order_key";
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }
    //--------------------------------------------------------------------------
    public static final String LAYER_VECTOR_ATTRIBUTE_ID = "layer_vector_attribute_id";
    /**
     * Stored as the parent's id in layer_vector_attribute_id; the field name must stay
     * layerVectorAttributeM because the parent's foreign collection refers to it by that name.
     */
    @DatabaseField(columnName = LAYER_VECTOR_ATTRIBUTE_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVectorAttributeM layerVectorAttributeM;

    public LayerVectorAttributeM getLayerVectorAttribute() {
        return layerVectorAttributeM;
    }

    public void setLayerVectorAttribute(LayerVectorAttributeM layerVectorAttributeM) {
        this.layerVectorAttributeM = layerVectorAttributeM;
    }

}
