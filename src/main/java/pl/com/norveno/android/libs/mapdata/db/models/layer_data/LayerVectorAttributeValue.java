/*
 * Derives, for each attribute type, an automatic starting value, the SQL column type and a default
 * field length. The two-argument getAttributeDbType picks the create-table mapping or the
 * alter-table mapping. The alter-table mapping drops UNIQUE for AUTONUMBER and UUID and otherwise
 * delegates to the create-table mapping.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class LayerVectorAttributeValue {
	
	/**
	 * Formatted output is always 19 characters long, which is the length getAttributeDefaultLength
	 * gives both date types.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @param currentValue - current value or null
     * @return generated value for the attribute type, or an empty string for other types
     */
    public static String getAttributeValue(LayerVectorAttributeType attributeType, String currentValue){
    	String attrValue = "";
        switch (attributeType) {
            case CREATE_DATE:                             
            case MOD_DATE:
            	// A new formatter is built on each call, so no SimpleDateFormat instance is shared
            	// between threads. The stamp is the current device time.
            	attrValue = new SimpleDateFormat(DATE_TIME_FORMAT,Locale.ENGLISH).format(new Date());
                break;
            case UUID:
                // An existing identifier is kept. A random 36-character UUID is generated only
                // when the current value is null or empty.
                if(StringUtils.isNullOrEmpty(currentValue)){
                	attrValue = UUID.randomUUID().toString();
                }else{
                	attrValue = currentValue;
                }
                break;
            case USER:
            	attrValue = "public";
            	break;
            // Every other type, MONITORING included, starts with an empty string.
            default:
            	attrValue = "";
           
        }
        return attrValue;
    }
    
    public static String getAttributeDbType(LayerVectorAttributeType attributeType){
        switch (attributeType) {
            case CREATE_DATE:
            case MOD_DATE:
            case USER:
            case PHOTO:
            case RECORD:
            case MOVIE:
            case TIME:
            case DICTIONARY:
            case HASH:
            case SURVEY_METHOD:
            case STRING:
            case QRBARCODE:
        	        return "TEXT";
            // UNIQUE applies only at table creation, as for AUTONUMBER.
            case UUID:
                return "TEXT UNIQUE";
            case DATE:
                return  "DATE";
            case INTEGER:
            case BOOLEAN:
            case FIXED_SATS:
                return  "INTEGER";
            case AUTONUMBER:
            	return "INTEGER UNIQUE";
            case DOUBLE:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case X_PROJECT:
            case Y_PROJECT:
            case LONGITUDE:
            case LATITUDE:
            case PDOP:
            case HRMS:
            case VRMS:
                return  "DOUBLE";
            // Single-part and multi-part variants share the multi-part column type, so a
            // LINESTRING attribute gets a MULTILINESTRING column.
            case LINESTRING:
            case MULTILINESTRING:
                return "MULTILINESTRING";
            case POLYGON:
            case MULTIPOLYGON:
                return "MULTIPOLYGON";
            case POINT:
                return "POINT";
            // MONITORING is the one constant not listed above, so it ends here and throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException();
        }
    }
    
   /**
    * Gives 19 for the date-time stamp, 36 for a UUID string, 254 for text types, and 9, 12, 13 and
    * 1 for numeric, date, decimal and boolean types. The geometry types and MONITORING fall to the
    * default of 0.
    */
   public static int getAttributeDefaultLength(LayerVectorAttributeType attributeType) {
    	int retLen = 0;
        switch (attributeType) {
            case CREATE_DATE:                            
            case MOD_DATE:
            	retLen = 19;
                break;
            case UUID:
            	retLen = 36;
                break;
            case USER:
            case PHOTO:
            case RECORD:
            case MOVIE:
            case DICTIONARY:
            case HASH:
            case SURVEY_METHOD:
            case STRING:
        	case QRBARCODE:
        		retLen = 254;
                break;
            case TIME:
            	// Returning directly has the same effect as setting retLen and breaking.
            	return 7;
            case DATE:
                retLen = 12;
                break;
            case INTEGER:
            case FIXED_SATS:
            case AUTONUMBER:
                retLen = 9;
                break;
            case BOOLEAN:
                retLen = 1;
                break;
            case DOUBLE:
            case HEIGHT_ABOVE_SEA_LEVEL:
            case HEIGHT_OF_GEOID:
            case X_PROJECT:
            case Y_PROJECT:
            case LONGITUDE:
            case LATITUDE:
            case PDOP:
            case HRMS:
            case VRMS:
            	retLen = 13;
                break;
            default:
            	retLen = 0;
        }
        return retLen;
    }
    
    /**
     * Pass true for CREATE TABLE, which keeps UNIQUE, and false for ALTER TABLE ADD COLUMN. For
     * example, AUTONUMBER gives "INTEGER UNIQUE" or "INTEGER".
     */
    public static String getAttributeDbType(LayerVectorAttributeType attributeType, boolean isCreateTable) {
    	String retStr = "";
    	if(isCreateTable) {
    		retStr = getAttributeDbType(attributeType);
    	} else {
    		retStr = getAttributeDbTypeAlterTable(attributeType);
    	}
    	return retStr;
    }
    
    /**
     * Only AUTONUMBER and UUID differ from the create-table mapping; MONITORING still throws
     * through the delegate.
     */
    private static String getAttributeDbTypeAlterTable(LayerVectorAttributeType attributeType) {
    	String retStr = "";
        switch (attributeType) {
            case AUTONUMBER:
            	return "INTEGER";
            case UUID:
            	return "TEXT";
            default:
            	retStr = getAttributeDbType(attributeType);
        }
        return retStr;
    }
}
