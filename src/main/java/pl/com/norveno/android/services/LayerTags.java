/*
 * Holds only string constants with no behaviour; in this document ATTRIBUTE_DICTIONARY also serves
 * as the foreign collection field name given to ORMLite's assignEmptyForeignCollection.
 */
package pl.com.norveno.android.services;

public class LayerTags {
    // general layer tags
    public static final String LAYERS_LIST = "layer_list";
    public static final String LAYER = "layer";
    /**
     * LAYER_NAME, ATTRIBUTE_NAME and MONITORING_NAME share the value "name", so any code reading
     * them can tell them apart only by context.
     */
    public static final String LAYER_NAME = "name";
    public static final String LAYER_TABLE_NAME = "layer_name"; 
    public static final String LAYER_CRS = "crs"; 
    public static final String LAYER_STYLE = "style";
    public static final String LAYER_SURVEY_WRITE_MODE = "survey_write_mode";
    public static final String LAYERS_LIST_VALIDATION = "validation"; 
    public static final String CHECK_SUM = "check_sum";
    /**
     * Same value as MONITORING_DELETE_DATA_AFTER_SYNC, just as LAYER_CHAR_ENCODING equals
     * MONITORING_CHARACTER_ENCODING.
     */
    public static final String DELETE_DATA_AFTER_SYNC = "delete_data_after_sync";
    public static final String LAYER_CHAR_ENCODING = "character_encoding";
    // attributes tags    
    public static final String ATTRIBUTE = "attribute";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_COLUMN_NAME = "column_name";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_SEARCHABLE = "searchable";
    public static final String ATTRIBUTE_IS_REQUIRED = "requirement";
    /**
     * Also passed as the foreign collection field name when dictionaries are attached to
     * attributes and monitoring attributes, so changing its value affects both uses.
     */
    public static final String ATTRIBUTE_DICTIONARY = "dictionary";
    public static final String ATTRIBUTE_DICTIONARY_VALUE = "dictionary_item";
    /**
     * Any match against this key uses the exact string "lenght", so its spelling must stay as is.
     */
    public static final String ATTRIBUTE_LENGHT = "lenght";
    public static final String ATTRIBUTE_ORDER_KEY = "order_key";
    public static final String ATTRIBUTE_M = "attribute_m";    
    // dictionary tags
    public static final String DICTIONARY_ID = "order_key";
    public static final String DICTIONARY_VALUE = "value";
    // monitoring tags    
    public static final String MONITORING_LIST = "monitoring_list";
    public static final String MONITORING = "monitoring";
    public static final String MONITORING_NAME = "name";
    public static final String MONITORING_TABLE_NAME = "monit_table_name";
    public static final String MONITORING_CHARACTER_ENCODING = "character_encoding";
    public static final String MONITORING_DATA_FORMAT = "data_format";
    public static final String MONITORING_DELETE_DATA_AFTER_SYNC = "delete_data_after_sync";
    public static final String MONITORING_REFERENCE_ID = "reference_id";
    public static final String MONITORING_LOCAL_COLUMN = "local_column";
}
