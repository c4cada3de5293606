/*
 * Map tools that add their own toolbar items, decide whether another custom tool may replace them,
 * and receive activity results and back presses.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import pl.com.norveno.android.mapview.MapViewBase;

public interface CustomMapTool extends MapTool {
	
	public boolean addMapToolbarItems(MapViewBase mapViewBase);
	
	public boolean canBeReplacedByCustomTool(CustomMapTool newCustomTool);
	
	public void onParentActivityResult(int requestCode, int resultCode, Intent data);

	public void onBackPressed();
}
