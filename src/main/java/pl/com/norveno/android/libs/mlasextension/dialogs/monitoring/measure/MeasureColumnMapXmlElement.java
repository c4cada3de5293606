/*
 * Holds the tag and attribute names of a columns-map XML element whose column entries pair
 * internal and external names.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

public class MeasureColumnMapXmlElement {

	public static final String columns_map_tag = "columns_map";
	public static final String column_tag = "column";
	public static final String internal_name_attribute = "internal_name";
	public static final String external_name_attribute = "external_name";
}
