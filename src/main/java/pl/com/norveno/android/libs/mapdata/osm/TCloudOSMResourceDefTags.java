/*
 * Element names of the resource list XML read by TCloudOSMResourceDefReader, which matches them
 * without regard to case.
 */
package pl.com.norveno.android.libs.mapdata.osm;

public class TCloudOSMResourceDefTags {
	public static final String ROOT_TAG = "ResourceInfo";

	public static final String RESOURCE_LIST_TAG = "ResourceList";

	public static final String RESOURCE_TAG = "Resource";
	public static final String RESOURCE_FILE_TAG = "File";
	public static final String RESOURCE_TYPE_TAG = "Type";
	public static final String RESOURCE_FORMAT_TAG = "Format";
}
