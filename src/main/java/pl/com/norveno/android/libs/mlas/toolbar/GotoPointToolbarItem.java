/*
 * Toolbar entry for going to a point. The map-tool start broadcasts "goto:showGotoListDialog",
 * while the context start passes the screen point straight to the GotoObjectMapComponent, which
 * adds and selects it.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoPointToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {
    public GotoPointToolbarItem() {
        super(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        // Sends through the MapComponent singleton's broadcast manager, so the mapComponent
        // argument is not used here.
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
    }

    @Override
    public void startContextTool(MapComponent mapComponent, PointF screenPoint) {
        // No broadcast here: the component is looked up in the map's registry and gets the point
        // in screen coordinates.
        mapComponent.getMapViewComponents()
                .getComponent(GotoObjectMapComponent.class)
                .addScreenPointAndSelect(screenPoint.x, screenPoint.y);
    }
}
