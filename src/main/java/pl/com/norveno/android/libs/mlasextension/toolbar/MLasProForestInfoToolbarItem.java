/*
 * Overrides both start paths of ForestObjectInfoToolbarItem to send a forrest:forestInfo local
 * broadcast instead; the context path adds the given center point as the centerPoint extra.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ForestObjectInfoToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProForestInfoToolbarItem extends ForestObjectInfoToolbarItem {

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent mapViewIntent = new Intent("forrest:forestInfo");
		mapComponent.getLocalBroadcastManager().sendBroadcast(mapViewIntent);
	}
	
	@Override
	public void startContextTool(MapComponent mapComponent, PointF centerPoint) {
		Intent mapViewIntent = new Intent("forrest:forestInfo");
		// Copied so the intent does not share the caller's PointF object.
		mapViewIntent.putExtra("centerPoint", new PointF(centerPoint.x, centerPoint.y));
		mapComponent.getLocalBroadcastManager().sendBroadcast(mapViewIntent);
	}
	
}
