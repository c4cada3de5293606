/*
 * A context toolbar item that sends a local "mapView:zoomTo1KmExtent" broadcast for the given map
 * component. The broadcast carries the context point as the "centerPoint" extra, which works
 * because PointF is Parcelable.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToOneKmExtentToolbarItem extends ToolbarItem implements ContextToolStarter {
	public ZoomToOneKmExtentToolbarItem() {
		super(R.drawable.zoom_to_1km_extent, R.string.zoom_to_1km_extent);
	}

	@Override
	public void startContextTool(MapComponent target, PointF contextPoint) {
		Intent intent = new Intent("mapView:zoomTo1KmExtent");
		intent.putExtra("centerPoint", contextPoint);
		
		target.getLocalBroadcastManager().sendBroadcast(intent);	
	}
}
