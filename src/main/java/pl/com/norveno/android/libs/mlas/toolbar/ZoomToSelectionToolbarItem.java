/*
 * Zooms the map to the extent the selection layer manager reports for the current selection.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.util.Log;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Shown only while a selection exists; zooms the map to the extent of the selected objects.
 */
public class ZoomToSelectionToolbarItem extends ToolbarItem implements MapToolStarter {
	private static final String TAG = ZoomToSelectionToolbarItem.class.getSimpleName();

	public ZoomToSelectionToolbarItem() {
		super(R.drawable.search_in_selection, R.string.zoom_to_selection);
	}

	@Override
	public void startMapTool(MapComponent mapComponent) {
		try {
			mapComponent.zoomToExtent(mapComponent.getSelectionLayerManager().getSelectionExtent());
		} catch (InvalidExtentException e) {
			// An extent the map rejects is logged as a warning and not rethrown, so picking the
			// tool does not crash its caller.
			Log.w(TAG, "Selection extent is outside the map: " + e.getMessage());
		}
	}
}
