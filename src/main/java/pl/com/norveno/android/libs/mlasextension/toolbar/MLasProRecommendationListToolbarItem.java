/*
 * Toolbar entry for the recommendation list, titled with the tasks-list string. Starting it only
 * sends the "forrest:recommendationList" action, with no extras, through the map component's local
 * broadcast manager, for whichever receiver listens for it.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProRecommendationListToolbarItem extends ToolbarItem implements MapToolStarter {

	protected MLasProRecommendationListToolbarItem() {
		super(R.drawable.forest_recommendation, R.string.toolbar_item_tasks_list);
	}

	@Override
	public void startMapTool(MapComponent component) {
		component.getLocalBroadcastManager().sendBroadcast(new Intent("forrest:recommendationList"));
	}

}
