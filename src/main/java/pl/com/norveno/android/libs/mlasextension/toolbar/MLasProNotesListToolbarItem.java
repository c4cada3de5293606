/*
 * Toolbar entry for the notes list that opens nothing itself: starting it sends a broadcast with
 * the action "forrest:notesList" through the map component's local broadcast manager, and the
 * receiver registered for that action does the work.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.content.Intent;

import pl.com.norveno.android.apps.mlaslite8.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class MLasProNotesListToolbarItem extends ToolbarItem implements MapToolStarter {

	protected MLasProNotesListToolbarItem() {
		super(R.drawable.forest_notes, R.string.toolbar_item_notes_list);
	}

	@Override
	public void startMapTool(MapComponent component) {
		component.getLocalBroadcastManager().sendBroadcast(new Intent("forrest:notesList"));
	}

}
