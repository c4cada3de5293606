/*
 * Path finder toolbar entry. The context start and the toolbar start both send the
 * "mapView:startPathFinder" local broadcast. The context start sets singleShowMode true and adds a
 * centerPoint; the toolbar start sets it false and adds no point.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class PathFinderToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

	protected PathFinderToolbarItem() {
		super(R.drawable.ic_pathfinder, R.string.path_finder_tool_title);
	}

	@Override
	public void startContextTool(MapComponent mapComponent, PointF startPoint) {
		Intent intent = new Intent("mapView:startPathFinder");
		intent.putExtra("singleShowMode", true);
		// Copied into a new PointF so the intent does not share the caller's object.
		intent.putExtra("centerPoint", new PointF(startPoint.x, startPoint.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent intent = new Intent("mapView:startPathFinder");
		intent.putExtra("singleShowMode", false);
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
		
	}

}
