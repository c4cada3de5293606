/*
 * Names used by the measure definition parser: constants ending in PARAM_TAG are names of XML
 * attributes on elements, and the others are element names.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

public class MeasureDefParserTags {
	public static final String FILE_PARAM_TAG = "file";
	public static final String GROUP_PARAM_TAG = "group";
	public static final String NAME_PARAM_TAG = "name";
	public static final String TYPE_PARAM_TAG = "type";
	public static final String VISIBLE_NAME_PARAM_TAG = "visible_name";
	public static final String LENGTH_PARAM_TAG = "length";
	public static final String LAYER_TAG = "layer";
	public static final String LAYERS_TAG = "layers";
	public static final String ATTRIBUTE_TAG = "attribute";
	/**
	 * Holds a layer's second attribute list, which is stored in mAttributes rather than
	 * attributes.
	 */
	public static final String ATTRIBUTES_M_TAG = "attributes_m";
	public static final String ATTRIBUTES_TAG = "attributes";
	public static final String VALUE_TAG = "value";
	public static final String VALUES_TAG = "values";
	public static final String ID_PARAM_TAG = "id";
	public static final String KOD_PARAM_TAG = "kod";
}
