/*
 * Toolbar item that starts the forest info search by sending a forrest:forestSearch local
 * broadcast with no extras through the map component; its icon and title come from this library's
 * resources.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProForestInfoSearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasProForestInfoSearchToolbarItem() {
		super(R.drawable.subarea_info_search, R.string.subarea_info_search_toolbar_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		Intent mapViewIntent = new Intent("forrest:forestSearch");
		mapComponent.getLocalBroadcastManager().sendBroadcast(mapViewIntent);
	}

}
