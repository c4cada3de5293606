/*
 * Toolbar item that starts the coordinate tool by sending a forrest:startCoordinateTool local
 * broadcast. It sends it plainly from the map toolbar or, as a context tool, with the given center
 * point attached.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProCoordToolbarItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

    /**
     * Protected, so only this package and subclasses can create it, as the list factory in this
     * package does.
     */
    protected MLasProCoordToolbarItem() {
        super(R.drawable.coord, R.string.measure_coord_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        Intent coordinateToolIntent = new Intent("forrest:startCoordinateTool");
        mapComponent.getLocalBroadcastManager().sendBroadcast(coordinateToolIntent);
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF centerPoint) {
        Intent coordinateToolIntent = new Intent("forrest:startCoordinateTool");
        // A new PointF is stored, so later changes to the caller's point do not reach the intent.
        coordinateToolIntent.putExtra("centerPoint", new PointF(centerPoint.x, centerPoint.y));
        mapComponent.getLocalBroadcastManager().sendBroadcast(coordinateToolIntent);
    }

}
