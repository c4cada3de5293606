/*
 * Map-only toolbar entry that asks for the map to be printed by broadcasting "mapView:printMap"
 * through the MapComponent singleton's local broadcast manager; the passed mapComponent is not
 * used.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class PrintMapToolbarItem extends ToolbarItem implements MapToolStarter {

    public PrintMapToolbarItem() {
        super(R.drawable.print_black, R.string.map_print);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:printMap"));
    }

}
