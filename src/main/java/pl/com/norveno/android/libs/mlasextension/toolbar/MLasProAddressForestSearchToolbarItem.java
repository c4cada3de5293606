/*
 * Toolbar item whose start only sends a forrest:forestSearchByAddress local broadcast through the
 * map component, leaving the search itself to a receiver of that action.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProAddressForestSearchToolbarItem extends ToolbarItem implements MapToolStarter {

    public MLasProAddressForestSearchToolbarItem() {
        super(R.drawable.adress_forest_search, R.string.adress_forest_search_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapComponent) {
        // The intent carries no extras.
        Intent mapViewIntent = new Intent("forrest:forestSearchByAddress");
        mapComponent.getLocalBroadcastManager().sendBroadcast(mapViewIntent);
    }

}
