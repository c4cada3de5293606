/*
 * Describes one resource of a package: its file, its kind (font, graphic or style) and whether it
 * is stored plain or hashed. Every field stays null until its setter is called.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

public class TCloudOSMResourceDef {
	private String file;
	public static enum ResourceType {FONT, GRAPHIC, STYLE};
	private ResourceType resourceType;
	
	public static enum FormatType {PLAIN, HASHED};
	private FormatType formatType;
	
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public ResourceType getResourceType() {
		return resourceType;
	}
	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	public FormatType getFormatType() {
		return formatType;
	}
	public void setFormatType(FormatType formatType) {
		this.formatType = formatType;
	}	
}
