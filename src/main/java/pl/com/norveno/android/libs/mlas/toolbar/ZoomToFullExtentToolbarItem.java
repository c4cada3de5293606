/*
 * A toolbar item whose startMapTool sends a local "mapView:zoomToFullExtent" broadcast, with no
 * extras, through the target map component's LocalBroadcastManager.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToFullExtentToolbarItem extends ToolbarItem implements MapToolStarter {
	private static final String TAG = ZoomToFullExtentToolbarItem.class.getSimpleName();

	public ZoomToFullExtentToolbarItem() {
		super(R.drawable.zoom_to_full_extent, R.string.zoom_to_full_extent);
	}

	@Override
	public void startMapTool(MapComponent target) {

		Intent intent = new Intent("mapView:zoomToFullExtent");
		target.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
