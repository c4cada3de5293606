package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A toolbar item that starts its tool from the map's context toolbar, at the touched screen point.
 */
public interface ContextToolStarter {
	void startContextTool(MapComponent mapComponent, PointF screenPoint);
}
