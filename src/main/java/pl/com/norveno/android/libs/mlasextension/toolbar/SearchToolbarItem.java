/*
 * Search toolbar entry that signals through the default EventBus rather than a local broadcast:
 * starting it posts a MapViewExtendedEvent of type SEARCH, which reaches subscribers registered on
 * that bus for the event class.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.mapview.MapComponent;

public class SearchToolbarItem extends ToolbarItem implements MapToolStarter {

	public SearchToolbarItem() {
		super(R.drawable.ic_search_green,R.string.search_vectors_title);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.SEARCH));
	}

}
