/*
 * Names the XML elements and attributes that drive the SILP table import. Constants ending in _tag
 * are element names, and those ending in _attribute are attribute names, read with
 * XmlPullParser.getAttributeValue and a null namespace.
 */
package pl.com.norveno.android.amldata.dataimport;

public final class SilpImportXmlElement {

	public static final String silp_table_import_tag = "silp_table_import";
	
	public static final String name_attribute = "name";
	
	public static final String copy_if_not_exists_with_int_num_tag = "copy_if_not_exists_with_int_num";
	public static final String copy_if_not_exists_tag = "copy_if_not_exists";
	
	public static final String copy_non_existent_tag = "copy_non_existent";
	public static final String distinct_column_attribute = "distinct_column";
	public static final String first_column_name_attribute = "first_column_name";
	
	public static final String copy_with_int_num_columns_if_not_exists_tag = "copy_with_int_num_columns_if_not_exists";
	/**
	 * Read by the partial copy task together with common_field, arodes_field and based_on from the
	 * same element to build its SQL.
	 */
	public static final String table_name_attribute = "table_name";
	public static final String geometry_column = "geometry_column";

	public static final String full_copy_with_int_num_columns_tag = "full_copy_with_int_num_columns";
	public static final String another_columns_attribute = "another_columns";

	/**
	 * The partial copy task requires this element's end tag right after reading its attributes, so
	 * the element must be empty.
	 */
	public static final String partial_copy_with_int_num_columns_tag = "partial_copy_with_int_num_columns";
	public static final String common_field_attribute = "common_field";
	/**
	 * An empty or absent value selects the SQL template without the arodes placeholder.
	 */
	public static final String arodes_field_attribute = "arodes_field";
	public static final String based_on_attribute = "based_on";

	public static final String int_num_column_tag = "int_num_column";
	public static final String second_column_name_attribute = "second_column_name";
	
	public static final String int_num_columns_attribute = "int_num_columns";

	public static final String full_copy_geometry_wkt_tag = "full_copy_geometry_wkt";
	
	public static final String group_by_columns_attribute = "group_by_columns";
	
	public static final String full_copy_tag = "full_copy";
	public static final String children_count_attribute = "children_count";

}
