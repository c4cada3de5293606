/*
 * Object identification toolbar entry whose two entry points send the same
 * "mapView:startIdentification" local broadcast and differ only in extras. The receiver tells a
 * toolbar start (singleShowMode false, no point) from a context start (singleShowMode true plus
 * centerPoint) by those extras alone.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class ObjectIdentificationToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public ObjectIdentificationToolbarItem() {
		super(R.drawable.object_identification,R.string.object_identification_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("mapView:startIdentification");
		intent.putExtra("singleShowMode", false);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF startPoint) {
		Intent intent = new Intent("mapView:startIdentification");
		intent.putExtra("singleShowMode", true);
		// The point is copied into a new PointF, so later changes the caller makes to startPoint
		// do not reach the intent.
		intent.putExtra("centerPoint", new PointF(startPoint.x, startPoint.y));		
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

}
