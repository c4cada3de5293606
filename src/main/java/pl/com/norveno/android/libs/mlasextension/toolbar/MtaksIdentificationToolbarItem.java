/*
 * Identification toolbar entry with two entry points. startMapTool broadcasts the general
 * "mapView:startIdentification" action with singleShowMode false. startContextTool broadcasts
 * "mapView:startIdentificationmTaks" with singleShowMode true and the pressed screen point. Both
 * go through the map component's local broadcast manager.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MtaksIdentificationToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public MtaksIdentificationToolbarItem() {
		super(R.drawable.ic_mtaks, R.string.launch_mtaks);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("mapView:startIdentification");
		intent.putExtra("singleShowMode", false);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF startPoint) {
		Intent intent = new Intent("mapView:startIdentificationmTaks");
		intent.putExtra("singleShowMode", true);
		// A new PointF is copied from startPoint, so the intent carries its own object and later
		// changes to the caller's point do not reach it.
		intent.putExtra("centerPoint", new PointF(startPoint.x, startPoint.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
