/*
 * Element names of the map definition XML read by TCloudOSMMapDefReader.
 */
package pl.com.norveno.android.libs.mapdata.osm;

public class TCloudOSMMapDefTags {
	public static final String ROOT_TAG = "SldInfo";

	public static final String LANG_TAG = "Lang";
	
	public static final String LAYER_LIST_TAG = "LayerList";
	
	public static final String LAYER_TAG = "Layer";
	public static final String LAYER_NAME_TAG = "Name";
	public static final String LAYER_TITLE_TAG = "Title";

	public static final String STYLE_LIST_TAG = "StyleList";
	
	public static final String STYLE_TAG = "Style";
	/**
	 * Same text as LAYER_TITLE_TAG; the reader tells them apart by nesting, not by name.
	 */
	public static final String STYLE_TITLE_TAG = "Title";
	public static final String STYLE_FILE_TAG = "SLDFile";
	
	
}
