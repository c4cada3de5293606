/*
 * Maps one ORMLite row describing an attribute of a vector layer: its display name, column name,
 * type text, length, order key, and visible and required flags. Each row points to its LayerVector
 * by foreign key and loads it when read, and it owns a lazily read collection of dictionary
 * entries that point back to it. The type is kept as text and turned into a
 * LayerVectorAttributeType only on demand through getTypeEnum.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

@DatabaseTable(tableName = "layer_vector_attribute_m")
public class LayerVectorAttributeM implements IdentifiableDbObject<Integer>{

    public static final String TABLE_NAME = "layer_vector_attribute_m";

    public static final String PKEY_ATTRIBUTE = "PK_UID";

    public static final String GEOMETRY_ATTRIBUTE = "Geometry";


    public static final String ID = "id";
    /**
     * Generated on insert unless a non-zero id was set beforehand, which allowGeneratedIdInsert
     * permits.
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

    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    /**
     * foreignAutoRefresh makes each query of this row also load the referenced LayerVector rather
     * than leaving only its id filled in.
     */
    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVector layerVector;

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    //--------------------------------------------------------------------------

    public static final String NAME = "name";
    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //--------------------------------------------------------------------------

    public static final String COLUMN_NAME = "column_name";
    /**
     * width = 20 sets the declared column size to 20 characters, here and for the type text below.
     */
    @DatabaseField(columnName = COLUMN_NAME, width = 20, canBeNull = false)
    private String columnName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    //--------------------------------------------------------------------------

    public static final String TYPE = "type";
    @DatabaseField(columnName = TYPE, width = 20, canBeNull = false)
    private String type;

    public String getType() {
        return type;
    }

    /**
     * Enum.valueOf needs the stored text to match a constant name exactly, case included; any
     * other text throws IllegalArgumentException, so lower-case text fails against an upper-case
     * constant name.
     */
    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.valueOf(getType());
    }

    public void setType(String type) {
        this.type = type;
    }

    //--------------------------------------------------------------------------

    public static final String LENGTH = "length";
    @DatabaseField(columnName = LENGTH)
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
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

    public static final String VISIBLE = "visible";
    /**
     * New objects start visible; the column itself has no schema default and allows null, unlike
     * the required column below.
     */
    @DatabaseField(columnName = VISIBLE, dataType = DataType.BOOLEAN)
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    //--------------------------------------------------------------------------

    public static final String REQUIRED = "required";
    /**
     * The schema default "0" and the Java initialiser both make a new attribute not required, so
     * rows inserted without this value read as false.
     */
    @DatabaseField(columnName = REQUIRED, dataType = DataType.BOOLEAN, defaultValue = "0", canBeNull = false)
    private boolean required = false;

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    //--------------------------------------------------------------------------

    @ForeignCollectionField(foreignFieldName = "layerVectorAttributeM")
    private ForeignCollection<LayerVectorAttributeDictM> dictionary;

    public ForeignCollection<LayerVectorAttributeDictM> getDictionary() {
        return dictionary;
    }

    public void setDictionary(ForeignCollection<LayerVectorAttributeDictM> dictionary) {
        this.dictionary = dictionary;
    }

    //--------------------------------------------------------------------------

}
