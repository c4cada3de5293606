/*
 * ORMLite row describing one attribute column of a vector layer in table layer_vector_attribute,
 * and the GenericAttribute implementation for it. Each row points to its LayerVector through
 * layer_vector_id, which is what fills that layer's ordered attributes collection. Each row also
 * owns a collection of LayerVectorAttributeDict rows. The order key sets the attribute's position
 * in the layer. LayerVector uses the attribute whose column name matches GEOMETRY_ATTRIBUTE to
 * compare geometry types.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = LayerVectorAttribute.TABLE_NAME)
public class LayerVectorAttribute implements IdentifiableDbObject<Integer>, GenericAttribute {
    public static final String TABLE_NAME = "layer_vector_attribute";

    public static final String ID = "id";
    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    /**
     * Foreign key to the owning layer; foreignAutoRefresh loads the LayerVector whenever this row
     * is read. LayerVector.attributes is populated through this column.
     */
    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVector layerVector;

    public static final String NAME = "name";
    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    public static final String COLUMN_NAME = "column_name";
    @DatabaseField(columnName = COLUMN_NAME, canBeNull = false, width=20)
    private String columnName;

    public static final String TYPE = "type";
    @DatabaseField(columnName = TYPE, canBeNull = false, width=20)
    private String type;

    public static final String LENGTH = "length";
    @DatabaseField(columnName = LENGTH)
    private int length;

    public static final String ORDER_KEY = "order_key";
    /**
     * Sort key for LayerVector.getAttributes, which orders its collection by this column.
     */
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    public static final String VISIBLE = "visible";
    /**
     * New attributes are visible by default. This column has no schema default, unlike required
     * and searchable, which default to 0.
     */
    @DatabaseField(columnName = VISIBLE, dataType = DataType.BOOLEAN)
    private boolean visible = true;

    public static final String REQUIRED = "required";
    @DatabaseField(columnName = REQUIRED, defaultValue = "0", canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean required = false;

    public static final String SEARCHABLE = "searchable";
    @DatabaseField(columnName = SEARCHABLE, defaultValue = "0", canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean searchable = false;

    public static final String PKEY_ATTRIBUTE = "PK_UID";
    /**
     * Column name that LayerVector matches, ignoring case, to find the geometry attribute.
     */
    public static final String GEOMETRY_ATTRIBUTE = "Geometry";

    public static final int MAX_STRING_LENGTH = 254;
    public static final int DATE_FIELD_LENGTH = 12;

    /**
     * ORMLite links these rows through the LayerVectorAttributeDict field named
     * layerVectorAttribute, so renaming that field breaks the collection.
     */
    @ForeignCollectionField(foreignFieldName = "layerVectorAttribute")
    private ForeignCollection<LayerVectorAttributeDict> dictionary;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.valueOf(getType());
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public ForeignCollection<LayerVectorAttributeDict> getDictionary() {
        return dictionary;
    }

    public void setDictionary(ForeignCollection<LayerVectorAttributeDict> dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Compares length, required, name, columnName and type. It ignores id, owning layer, order
     * key, visibility, searchability and dictionary, so a moved or hidden attribute still counts
     * as equal. Throws NullPointerException if name, columnName or type is null on this object.
     */
    public boolean equalsWithoutForeignCollections(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerVectorAttribute that = (LayerVectorAttribute) o;

        if (length != that.length) return false;
        if (required != that.required) return false;
        if (!name.equals(that.name)) return false;
        if (!columnName.equals(that.columnName)) return false;
        return type.equals(that.type);
    }
}
