/*
 * Lists vector-layer attribute types, each carrying a numeric index, a default column name and
 * flags for editable, general, multimedia and visible. Static helpers find a type by index, by
 * default name or by constant name, and map a type to a one-letter dBase field type. Other helpers
 * sort types into groups: general, multimedia, geometry and point-measurement. The five geometry
 * constants share the default name "Geometry", so name-based lookup skips them.
 * geometryAttributeFromVectorType picks the geometry type matching a LayerVector kind.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Attribute types of vector layers; each type is identified by its index.
 */
public enum LayerVectorAttributeType {

    /**
     * Constructor arguments are in this order: index, defaultName, canBeEdited, generealAttribute,
     * isMultimedia, visible. For example, UUID is general, hidden and not editable.
     */
    UUID(1, "guid", false, true, false, false),
    STRING(2, "string", true, false, false,true),
    INTEGER(3, "integer", true, false, false,true),
    DOUBLE(4, "double", true, false, false,true),
    PHOTO(5, "photo",true, false, true,true),
    MOVIE(6, "movie",true, false, true,true),
    RECORD(7, "record",true, false, true,true),
    CREATE_DATE(8, "add_date", false, true, false, false),
    MOD_DATE(9, "mod_date",true, true, false, false),
    USER(10, "user_name",false, true, false, false),
    /**
     * POINT through LINESTRING share the same defaultName, so defaultName is not unique across
     * constants.
     */
    POINT(11, "Geometry", true, false, false, false),
    MULTIPOLYGON(12, "Geometry",true, false, false, false),
    MULTILINESTRING(13, "Geometry",true, false, false, false),
    POLYGON(14, "Geometry",true, false, false, false),
    LINESTRING(15, "Geometry", true, false, false, false),
    DATE(16,"date",true,false,false,true),
    TIME(17,"time",true,false,false,true),
    DICTIONARY(18,"dictionary",true,false,false,true),
    AUTONUMBER(19,"autonumber",true,false,false,true),
    MONITORING(20, "monit", true, false, false, true),
    HEIGHT_ABOVE_SEA_LEVEL(21,"h_amsl",false,false,false,true),
    HEIGHT_OF_GEOID(22,"h_geoid",false,false,false,true),
    X_PROJECT(23,"x_project",false,false,false,true),
    Y_PROJECT(24,"y_project",false,false,false,true),
    LONGITUDE(25,"longitude",false,false,false,true),
    LATITUDE(26,"latitude",false,false,false,true),
    PDOP(27,"pdop",false,false,false,true),
    HRMS(28,"hrms",false,false,false,true),
    VRMS(29,"vrms",false,false,false,true),
    FIXED_SATS(30,"fixed_sats",false,false,false,true),

    //general attributes
    SURVEY_METHOD(31, "surveytype", false, true, false, false),
    HASH(32, "hash",false, true, false, false),
    QRBARCODE(33, "qrbarcode",true, false, false, true),
    BOOLEAN(34,"boolean",true, false, false, true);

    /**
     * isMultimedia is true for PHOTO, MOVIE and RECORD.
     */
    private LayerVectorAttributeType(int index, String defaultName, boolean canBeEdited, boolean generealAttribute,
                                     boolean isMultimedia, boolean visible) {
        this.canBeEdited = canBeEdited;
        this.isMultimedia = isMultimedia;
        this.defaultName = defaultName;
        this.index = index;
        this.generealAttribute = generealAttribute;
		this.visible = visible;
	}
    public final boolean canBeEdited;
    public final boolean isMultimedia;
    public final String defaultName;
    public final int index;
    public final boolean generealAttribute;
	public final boolean visible;

	/**
	 * Scans values() linearly. An index matching no constant, such as 0 or 35, throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static final LayerVectorAttributeType getAttibuteType(int attributeIndex) {
        for (LayerVectorAttributeType attr : values()) {
            if (attr.index == attributeIndex) {
                return attr;
            }
        }
        throw new IllegalArgumentException("No such attribute with index: " + String.valueOf(attributeIndex));
    }
    
    public static final LayerVectorAttributeType getByDefaultName(String attributeDefaultName) {
    	for (LayerVectorAttributeType attr : values()) {
            // Matching ignores case, so "STRING" finds STRING. "Geometry" is excluded because five
            // constants share it. A miss returns null, unlike getAttibuteType and getAttr, which
            // throw.
            if (!attr.defaultName.equals("Geometry") && attr.defaultName.equalsIgnoreCase(attributeDefaultName)) {
                return attr;
            }
        }
        return null;
    }
    
    /**
     * Returns the one-letter dBase field type codes: 'N' numeric, 'F' float, 'D' date and 'C'
     * character. Every type not tested here, such as STRING, TIME or BOOLEAN, falls back to 'C'.
     */
    public static char getDbfType(LayerVectorAttributeType type) {
        if ("Geometry".equals(type.defaultName)) {
            return 'B';
        } else if (LayerVectorAttributeType.INTEGER.equals(type)) {
            return 'N';
        } else if (LayerVectorAttributeType.DOUBLE.equals(type)) {
            return 'F';
        } else if (LayerVectorAttributeType.DATE.equals(type)) {
            return 'D';
        } else {
            return 'C';
        }
    }

    public static final boolean isGeneralAttribute(LayerVectorAttribute attribute) {
    	return isGeneralAttributeByColumnName(attribute.getColumnName());
    }
    
    /**
     * Compares the name against every constant's defaultName, not only the general ones. So
     * "string" or "geometry" also return true; a null name returns false.
     */
    public static final boolean isGeneralAttributeByColumnName(String attributeName){
    	boolean result = false;
    	for (LayerVectorAttributeType attrType : LayerVectorAttributeType.values()) {
			if(attrType.defaultName.equalsIgnoreCase(attributeName)){
				result = true;
				break;
			}
		}
    	return result;
    }
    
    /**
     * Builds a new list in declaration order. With the current flags it holds UUID, CREATE_DATE,
     * MOD_DATE, USER, SURVEY_METHOD and HASH.
     */
    public static final ArrayList<LayerVectorAttributeType> getGeneralAttributes() {
    	ArrayList<LayerVectorAttributeType> types = new ArrayList<LayerVectorAttributeType>();
    	for (LayerVectorAttributeType attr : LayerVectorAttributeType.values()) {
    		if(attr.generealAttribute) {
    			types.add(attr);
    		}
    	}
		return types;
    }

    /**
     * Tests the same three constants whose isMultimedia flag is true, but checks them by identity.
     */
    public static final boolean isMultimediaAttribute(LayerVectorAttributeType attributeType) {
        return attributeType.equals(PHOTO) ||
                attributeType.equals(MOVIE) ||
                attributeType.equals(RECORD);
    }

    public static final boolean isGeometryAttribute(LayerVectorAttributeType attributeType) {
        return attributeType.equals(POINT) ||
                attributeType.equals(LINESTRING) ||
                attributeType.equals(POLYGON) ||
                attributeType.equals(MULTILINESTRING) ||
                attributeType.equals(MULTIPOLYGON);
    }

    /**
     * Covers the ten positioning measurement types with indexes 21 to 30.
     */
    public static final boolean isPointAttribute(LayerVectorAttributeType attributeType) {


        return attributeType.equals(HEIGHT_ABOVE_SEA_LEVEL)||
                attributeType.equals(HEIGHT_OF_GEOID)||
                attributeType.equals(X_PROJECT)||
                attributeType.equals(Y_PROJECT)||
                attributeType.equals(LONGITUDE)||
                attributeType.equals(LATITUDE)||
                attributeType.equals(PDOP)||
                attributeType.equals(HRMS)||
                attributeType.equals(VRMS)||
                attributeType.equals(FIXED_SATS);
    }

    /**
     * Matches the enum constant name, not defaultName. So "point" finds POINT, but "guid" throws
     * because the constant is UUID. Upper-casing in English locale keeps letters such as i from
     * turning into locale-specific capitals.
     */
    public static final LayerVectorAttributeType getAttr(String attrType) {
        for (LayerVectorAttributeType type : LayerVectorAttributeType.values()) {
            if (type.toString().equals(attrType.toUpperCase(Locale.ENGLISH))) {
                return type;
            }
        }
        throw new IllegalArgumentException("No such attribute type: " + attrType);
    }

    /**
     * which geometry column is this vector based on?
     */
    public static LayerVectorAttributeType geometryAttributeFromVectorType(LayerVector.LayerVectorType vectorType){
        // Only single-part geometry types come back. MULTIPOLYGON and MULTILINESTRING are never
        // returned, and any other vector kind, including null, throws.
        if(LayerVector.LayerVectorType.POINT.equals(vectorType)){
            return POINT;
        }else if(LayerVector.LayerVectorType.LINE.equals(vectorType)){
            return LINESTRING;
        }else if(LayerVector.LayerVectorType.POLYGON.equals(vectorType)){
            return POLYGON;
        }else{
            throw new IllegalArgumentException("Not a valid vector type: " + vectorType);
        }
    }

    /**
     * True for INTEGER, DOUBLE, DATE, TIME, PHOTO, MOVIE, RECORD and the ten point types; false
     * for the rest.
     */
    public boolean hasConstansDefaultType() {
    	return equals(INTEGER) || equals(DOUBLE) || equals(DATE) ||
                equals(TIME) ||
                isMultimedia ||
                isPointAttribute(this);
	}

    public boolean isAutoNumber() {
        return equals(AUTONUMBER);
    }
}
