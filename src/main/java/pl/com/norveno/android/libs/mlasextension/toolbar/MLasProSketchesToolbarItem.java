/*
 * Toolbar entry for the sketches list, taking its icon from this library's resources and its title
 * from the app's; starting it sends a local broadcast with no extras through the map component.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProSketchesToolbarItem extends ToolbarItem implements MapToolStarter {

	public MLasProSketchesToolbarItem() {
		super(R.drawable.sketches_toolbar, pl.com.norveno.android.apps.mlaslite8.R.string.sketches);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		// Receivers match this action string exactly, so it can only be changed together with
		// them.
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("forrest:sktechesList"));
	}

}
