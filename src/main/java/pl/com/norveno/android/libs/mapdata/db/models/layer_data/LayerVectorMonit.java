/*
 * ORMLite-mapped row tying a LayerVector to a monitoring setup. The row holds a local column, a
 * reference id, a monit table name, a required name, an encoding, a data format and a
 * delete-after-sync flag. It also owns an ordered foreign collection of LayerVectorAttributeMonit
 * children. equalsWithoutForeignCollections compares only name, localColumn, referenceId and
 * monitTableName. It ignores id, parent, children, encoding, format and the flag.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

@DatabaseTable(tableName = LayerVectorMonit.TABLE_NAME)
public class LayerVectorMonit {

	public static final String TABLE_NAME = "layer_vector_monit";
	public static final String ID = "id";
	public static final String LAYER_VECTOR_ID = "layer_vector_id";
	public static final String LOCAL_COLUMN = "local_column";
	public static final String REFERENCE_ID = "reference_id";
	public static final String MONIT_TABLE_NAME = "monit_table_name";
	public static final String NAME = "name";
	public static final String DATA_FORMAT="data_format";
	public static final String CHARACTER_ENCODING = "character_encoding";
	public static final String DELETE_DATA_AFTER_SYNC = "delete_data_after_sync";
	
	/**
	 * Boxed, so it stays null until the row is saved or set. allowGeneratedIdInsert lets a preset
	 * id be inserted as is.
	 */
	@DatabaseField(columnName = ID, canBeNull = false, generatedId = true, allowGeneratedIdInsert = true)
	private Integer id;
	
	/**
	 * foreignAutoRefresh loads the parent LayerVector each time this row is read.
	 */
	@DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
	private LayerVector layerVector;
	
	@DatabaseField(columnName = LOCAL_COLUMN)
	private String localColumn;
	
	@DatabaseField(columnName = REFERENCE_ID)
	private String referenceId;
		
	@DatabaseField(columnName = MONIT_TABLE_NAME)
	private String monitTableName;
	
	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	/**
	 * ORMLite fills this collection from LayerVectorAttributeMonit rows whose foreign field points
	 * at this row, sorted by their order_key column.
	 */
	@ForeignCollectionField(orderColumnName = "order_key")
	private ForeignCollection<LayerVectorAttributeMonit> attributes;
	
	@DatabaseField(columnName = CHARACTER_ENCODING)
	private String characterEncoding;

	@DatabaseField(columnName = DATA_FORMAT)
	private String dataFormat;

	/**
	 * The column default "0" covers rows written without this column, while the field initializer
	 * makes new objects start as false.
	 */
	@DatabaseField(columnName = DELETE_DATA_AFTER_SYNC, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue="0")
	private boolean deleteDataAfterSync = false;

	/**
	 * Unboxes id, so calling this before an id is assigned throws NullPointerException.
	 */
	public int getId() {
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

	public ForeignCollection<LayerVectorAttributeMonit> getAttributes() {
		return attributes;
	}

	public void setAttributes(
			ForeignCollection<LayerVectorAttributeMonit> attributes) {
		this.attributes = attributes;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}
	
	public String getLocalColumn() {
		return localColumn;
	}
	
	public void setLocalColumn(String localColumn) {
		this.localColumn = localColumn;
	}
	
	public String getReferenceId() {
		return referenceId;
	}
	
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	
	public String getMonitTableName() {
		return monitTableName;
	}
	
	public void setMonitTableName(String monitTableName) {
		this.monitTableName = monitTableName;
	}
	
	public boolean isDeleteDataAfterSync() {
		return deleteDataAfterSync;
	}

	public void setDeleteDataAfterSync(boolean deleteDataAfterSync) {
		this.deleteDataAfterSync = deleteDataAfterSync;
	}

	public boolean equalsWithoutForeignCollections(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerVectorMonit that = (LayerVectorMonit) o;

        // Only localColumn is compared null-safely. name, referenceId and monitTableName are
        // dereferenced on this object, so each must be non-null here or NullPointerException is
        // thrown.
        return name.equals(that.name) && Objects.equals(localColumn, that.localColumn) && referenceId.equals(that.referenceId) && monitTableName.equals(that.monitTableName);
    }
}
