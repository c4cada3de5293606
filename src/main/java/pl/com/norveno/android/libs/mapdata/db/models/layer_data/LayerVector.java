/*
 * ORMLite row for a vector layer's data in table layer_vector. It holds the CRS, data table name,
 * geometry type string, edit and sync flags, a survey write mode, geometry averages and a measure
 * group, plus foreign collections of attributes and monitorings. The write mode is stored as the
 * enum's name string: the setters and the instance canBe checks work on that string, while
 * getSurveyWriteMode parses it back through SurveyWriteMode.nullableValueOf.
 * equalsWithoutForeignCollections compares the defining columns. When the geometry type strings
 * differ, it falls back to each side's Geometry attribute to decide whether the two layers hold
 * the same geometry.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;

@DatabaseTable(tableName = LayerVector.TABLE_NAME)
public class LayerVector extends LayerData {
    public static final String TABLE_NAME = "layer_vector";

    public static final String CRS = "crs";

    @DatabaseField(columnName = CRS, canBeNull = false)
    private Integer crs;

    public static final String DATA_TABLE_NAME = "data_table_name";
    @DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false, width=20)
    private String dataTableName;

    public static final String TYPE = "type";
    /**
     * Geometry type string, declared with width 10. geometryEquals compares it first.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false, width=10)
    private String type;

    public static final String EDITABLE = "editable";
    /**
     * The schema default of 0 keeps old or partially written rows non-editable.
     */
    @DatabaseField(columnName = EDITABLE, defaultValue = "0", canBeNull = false)
    private boolean editable;

    public static final String ATTRIBUTION = "attribution";
    @DatabaseField(columnName = ATTRIBUTION)
    private String attribution;

    public static final String DELETE_DATA_AFTER_SYNC = "delete_data_after_sync";
    /**
     * Boxed Boolean so the column can hold null; in that case isDeleteDataAfterSync returns null
     * rather than false.
     */
    @DatabaseField(columnName = DELETE_DATA_AFTER_SYNC, dataType = DataType.BOOLEAN_OBJ)
    private Boolean deleteDataAfterSync;

    public static final String SURVEY_WRITE_MODE = "survey_write_mode";
    /**
     * Holds a SurveyWriteMode name or null. canBeExported treats null as exportable, and
     * canBeEdited treats it as not editable.
     */
    @DatabaseField(columnName = SURVEY_WRITE_MODE, canBeNull = true)
    private String surveyWriteMode;

    public static final String AVG_GEOMETRY_SIZE = "avg_geometry_size";
    @DatabaseField(columnName = AVG_GEOMETRY_SIZE)
    private double avgGeometrySize;

    public static final String AVG_GEOMETRY_POINTS = "avg_geometry_points";
    @DatabaseField(columnName = AVG_GEOMETRY_POINTS)
    private double avgGeometryPoints;

    public static final String MEASURE_GROUP = "measure_group";
    @DatabaseField(columnName = MEASURE_GROUP)
    private String measureGroup;

    /**
     * Filled through the layer_vector_id foreign key in LayerVectorAttribute and iterated in
     * order_key order.
     */
    @ForeignCollectionField(orderColumnName = LayerVectorAttribute.ORDER_KEY)
    private ForeignCollection<LayerVectorAttribute> attributes;

    @ForeignCollectionField
    private ForeignCollection<LayerVectorMonit> monitorings;

    public Integer getCrs() {
        return crs;
    }

    public void setCrs(Integer crs) {
        this.crs = crs;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Turning editing on also sets the write mode to READ_WRITE when none is stored. An existing
     * mode is kept, and turning editing off leaves the mode unchanged.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if(editable) {
            if(this.surveyWriteMode==null)
            {
                this.surveyWriteMode = SurveyWriteMode.READ_WRITE.toString();
            }
        }
    }

    /**
     * Parsing ignores case, so a stored read_only comes back as READ_ONLY. A non-null string that
     * names no constant throws IllegalStateException.
     */
    public SurveyWriteMode getSurveyWriteMode() {
        return surveyWriteMode==null?null:SurveyWriteMode.nullableValueOf(surveyWriteMode);
    }

    /**
     * Null is stored as READ_WRITE, so this setter never leaves the field null.
     */
    public void setSurveyWriteMode(SurveyWriteMode surveyWriteMode) {
        if(surveyWriteMode != null) {
            this.surveyWriteMode = surveyWriteMode.toString();
        } else {
            this.surveyWriteMode = SurveyWriteMode.READ_WRITE.toString();
        }
    }

    public String getMeasureGroup() {
        return measureGroup;
    }

    public void setMeasureGroup(String measureGroup) {
        this.measureGroup = measureGroup;
    }

    public ForeignCollection<LayerVectorAttribute> getAttributes() {
        return attributes;
    }

    public ForeignCollection<LayerVectorMonit> getMonitorings() {
        return monitorings;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setAttributes(ForeignCollection<LayerVectorAttribute> attributes) {
        this.attributes = attributes;
    }

    public void setMonitorings(ForeignCollection<LayerVectorMonit> monitorings) {
        this.monitorings = monitorings;
    }

    public Boolean isDeleteDataAfterSync() {
        return deleteDataAfterSync;
    }

    public void setDeleteDataAfterSync(Boolean deleteDataAfterSync) {
        this.deleteDataAfterSync = deleteDataAfterSync;
    }

    @Override
    public Layer.LayerType getLayerType() {
        return Layer.LayerType.VECTOR;
    }

    public double getAvgGeometryPoints() {
        return avgGeometryPoints;
    }

    public void setAvgGeometryPoints(double avgGeometryPoints) {
        this.avgGeometryPoints = avgGeometryPoints;
    }

    public double getAvgGeometrySize() {
        return avgGeometrySize;
    }

    public void setAvgGeometrySize(double avgGeometrySize) {
        this.avgGeometrySize = avgGeometrySize;
    }

    @Override
    public void accept(LayerDataVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Compares the raw stored string with the constant name, with case counting. Only exactly
     * READ_ONLY blocks export; null, READ_WRITE and EXPORT_ONLY all allow it.
     */
    public boolean canBeExported()
    {
        return !SurveyWriteMode.READ_ONLY.toString().equals(surveyWriteMode);
    }

    /**
     * Only a stored string exactly equal to READ_WRITE allows editing; null and EXPORT_ONLY do
     * not.
     */
    public boolean canBeEdited()
    {
        return SurveyWriteMode.READ_WRITE.toString().equals(surveyWriteMode);
    }


    /**
     * Enum form of the instance check: null and every mode except READ_ONLY allow export.
     */
    public static boolean canBeExported(SurveyWriteMode writeMode)
    {
        return !SurveyWriteMode.READ_ONLY.equals(writeMode);
    }

    /**
     * True only for READ_WRITE; null gives false.
     */
    public static boolean canBeEdited(SurveyWriteMode writeMode)
    {
        return SurveyWriteMode.READ_WRITE.equals(writeMode);
    }

    /**
     * Compares editable, crs, dataTableName, geometry and survey write mode, and ignores id,
     * attribution, deleteDataAfterSync, the averages and the measure group. The attributes
     * collections are still read by geometryEquals when the type strings differ.
     */
    public boolean equalsWithoutForeignCollections(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LayerVector that = (LayerVector) o;

        // Throws NullPointerException if crs or dataTableName is null on this
        // object.
        if (!(editable == that.editable)) return false;
        if (!crs.equals(that.crs)) return false;
        if (!dataTableName.equals(that.dataTableName)) return false;
        if(!geometryEquals(that)) return false;
        return surveyWriteMode == null ? that.surveyWriteMode == null : surveyWriteMode.equals(that.surveyWriteMode);
    }

    /**
     * Decides whether two layers hold the same geometry kind. Note that thisGeomAtt is looked up
     * in that object's attributes and thoseGeomAtt in this object's.
     */
    private boolean geometryEquals(LayerVector that)
    {
        // Equal type strings settle the result at once. A null type on this object throws
        // NullPointerException.
        if(type.equals(that.type)) {
            return true;
        }

        LayerVectorAttribute thisGeomAtt = findGeometryAttribute(that.getAttributes());
        LayerVectorAttribute thoseGeomAtt = findGeometryAttribute(this.getAttributes());
        // If both sides have a Geometry attribute, their attribute types decide. If only one side
        // has one, its type string is compared with the other side's layer type. For example, with
        // this.type POLYGON and that.type MULTIPOLYGON, where only that has a Geometry attribute
        // of type POLYGON, the result is true. If neither side has one, the result is false.
        if(thisGeomAtt!=null&&thoseGeomAtt!=null) {
            return thisGeomAtt.getTypeEnum().equals(thoseGeomAtt.getTypeEnum());
        } else if(thisGeomAtt!=null) {
            return thisGeomAtt.getType().equals(this.type);
        } else if(thoseGeomAtt!=null) {
            return thoseGeomAtt.getType().equals(that.type);
        }

        return false;
    }

    /**
     * Returns the first attribute whose column name matches Geometry, ignoring case. A null
     * collection or no match gives null.
     */
    private LayerVectorAttribute findGeometryAttribute(ForeignCollection<LayerVectorAttribute> attributes)
    {
        if(attributes==null) return null;
        for(LayerVectorAttribute attribute : attributes)
        {
            if(LayerVectorAttribute.GEOMETRY_ATTRIBUTE.equalsIgnoreCase(attribute.getColumnName()))
            {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Collapses geometry type names into three families.
     */
    public enum LayerVectorType {
        POINT, LINE, POLYGON;

        /**
         * Matching ignores case, and multi-part names fall into the single-part family:
         * MultiLineString gives LINE and MULTIPOINT gives POINT. Null or any other name returns
         * null.
         */
        public static LayerVectorType fromGeneralLayerType(String layerType) {
            if("POINT".equalsIgnoreCase(layerType)||"MULTIPOINT".equalsIgnoreCase(layerType)) {
                return POINT;
            } else if("LINE".equalsIgnoreCase(layerType)||"LINESTRING".equalsIgnoreCase(layerType)||"MULTILINESTRING".equalsIgnoreCase(layerType)||"MULTILINE".equalsIgnoreCase(layerType)) {
                return LINE;
            } else if("POLYGON".equalsIgnoreCase(layerType)||"MULTIPOLYGON".equalsIgnoreCase(layerType)) {
                return POLYGON;
            }
            return null;
        }
    }

    public enum SurveyWriteMode {
        READ_WRITE, EXPORT_ONLY, READ_ONLY;

        /**
         * Like valueOf, but it ignores case and accepts null: null returns null, and export_only
         * returns EXPORT_ONLY. An unknown name throws IllegalStateException rather than
         * IllegalArgumentException.
         */
        public static SurveyWriteMode nullableValueOf(String valuesString)
        {
            if(valuesString==null) return null;
            for(SurveyWriteMode values : values())
            {
                if(values.toString().equalsIgnoreCase(valuesString))
                {
                    return values;
                }
            }
            throw new IllegalStateException();
        }
    }

}
