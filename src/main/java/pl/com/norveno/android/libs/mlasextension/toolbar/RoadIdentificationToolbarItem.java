/*
 * Road identification toolbar entry; both starts send "mapView:startRoadIdentification" through
 * the map component's local broadcast manager. A toolbar start sets singleShowMode false. A
 * context start sets it true and adds the pressed point as centerPoint.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class RoadIdentificationToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	public RoadIdentificationToolbarItem() {
		super(R.drawable.road_identification, R.string.road_identification_tool_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("mapView:startRoadIdentification");
		intent.putExtra("singleShowMode", false);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);		
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF startPoint) {
		Intent intent = new Intent("mapView:startRoadIdentification");
		intent.putExtra("singleShowMode", true);
		// A fresh PointF copy is stored, so the receiver never sees later changes the caller makes
		// to startPoint.
		intent.putExtra("centerPoint", new PointF(startPoint.x, startPoint.y));		
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);		
	}

}
