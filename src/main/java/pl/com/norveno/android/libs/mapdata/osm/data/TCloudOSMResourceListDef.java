/*
 * Wraps the list of resource definitions; the list is stored and returned as given, and is null
 * until set.
 */
package pl.com.norveno.android.libs.mapdata.osm.data;

import java.util.List;

public class TCloudOSMResourceListDef {
	private List<TCloudOSMResourceDef> resourceDefList;

	public List<TCloudOSMResourceDef> getResourceDefList() {
		return resourceDefList;
	}

	public void setResourceDefList(List<TCloudOSMResourceDef> resourceDefList) {
		this.resourceDefList = resourceDefList;
	}
}
