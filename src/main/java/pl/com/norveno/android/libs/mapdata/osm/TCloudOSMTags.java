/*
 * Names of the elements and attributes read from a LayerInfo document: the root, the Layer, Field
 * and FeatureType elements, each followed by the names of its own attributes, and a shared Lang
 * name.
 */
package pl.com.norveno.android.libs.mapdata.osm;

public class TCloudOSMTags {
	public static final String ROOT_TAG = "LayerInfo";
	public static final String LAYER_TAG = "Layer";	
		//Atrybuty <Layer
		public static final String LAYER_ABSTRACT = "Abstract";
		public static final String LAYER_ENCODING = "Encoding";
		public static final String LAYER_FIELD_LIST = "FieldList";
		public static final String LAYER_GEOMETRY_TYPE = "GeometryType";
		public static final String LAYER_NAME = "Name";
		public static final String LAYER_SRS = "SRS";
		public static final String LAYER_TITLE = "Title";
		public static final String LAYER_TYPE = "LayerType";
	public static final String FIELD_TAG = "Field";
		//Atrybuty <Field
		public static final String FIELD_LENGTH_TAG = "Length";
		/**
		 * Holds the same text as LAYER_NAME and FEATURE_NAME, and FIELD_TITLE_TAG matches
		 * LAYER_TITLE, so a reader must know which element it is in to tell them apart.
		 */
		public static final String FIELD_NAME_TAG = "Name";
		public static final String FIELD_SEARCHABLE_TAG = "Searchable";
		public static final String FIELD_TITLE_TAG = "Title";
		public static final String FIELD_TYPE_TAG = "Type";
		public static final String FIELD_VISIBLE_TAG = "Visible";
	public static final String FEATURE_TAG = "FeatureType";
		//Atrybuty <FeatureType
		public static final String FEATURE_DATA_SOURCE = "DataSource";
		public static final String FEATURE_NAME = "Name";
		
	//Ogólne
	public static final String LANG_TAG = "Lang";
}
