/*
 * Holds a map definition: a language string and its list of TCloudOSMMapLayerDef entries, both
 * kept as given without copying or checks.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.List;

public class TCloudOSMMapDef {
	private String language;
	
	private List<TCloudOSMMapLayerDef> layerDefs;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public List<TCloudOSMMapLayerDef> getLayerDefs() {
		return layerDefs;
	}

	public void setLayerDefs(List<TCloudOSMMapLayerDef> layerDefs) {
		this.layerDefs = layerDefs;
	}	
}
