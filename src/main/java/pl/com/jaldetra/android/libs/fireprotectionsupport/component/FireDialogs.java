/*
 * Builds and shows a two-option dialog for a fire point tapped on the map. One option deletes the
 * stored fire and redraws the component's layers. The other broadcasts a local intent asking for
 * an edit dialog at the fire's position. Only the most recently created dialog is kept, in a
 * static field.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapView;

public class FireDialogs {
	/**
	 * Replaced on each call to showPointOptionsDialog.
	 */
	private static AlertDialog dialog;

	public static void showPointOptionsDialog(final FirePositionsMapComponent firePositionsMapComponent, final MapView mapView, final FireNotificationCoordinatesWithTime touchDownObject) {
		final Context context = mapView.getContext();
		final List<ActionItem> actionItems = new ArrayList<ActionItem>();
		final int size = (int)context.getResources().getDimension(R.dimen.map_button_size_forced_small);
		
		final ActionItem removeAction = new ActionItem(context.getResources().getDrawable(R.drawable.ic_action_discard), context.getString(R.string.fire_remove_single));
		removeAction.imageDrawable.setBounds(0, 0, size, size);
		actionItems.add(removeAction);

		final ActionItem gotoAction = new ActionItem(context.getResources().getDrawable(R.drawable.goto_point_selected), context.getString(R.string.fire_add_goto));
		gotoAction.imageDrawable.setBounds(0, 0, size, size);
		actionItems.add(gotoAction);

		final ActionItemAdapter actionItemAdapter = new ActionItemAdapter(context, actionItems, R.dimen.map_button_size_forced_small, null);

		// The click index follows the order in which items were added to actionItems, so 0 is
		// remove and 1 is go-to; reordering the list means changing these checks too.
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.fire_remove)
				.setAdapter(actionItemAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							FireSettingsPersister.clearSingleFire(context, touchDownObject);
							// Passing null makes updatePoints redraw from the users persisted by
							// FireSettingsPersister and reload the remaining fires.
							firePositionsMapComponent.updatePoints(null);
						}else if(which == 1){
							// MapPoint takes longitude as x and latitude as y, and the SRID extra
							// marks these as WGS84 degrees rather than map units.
							final MapPoint transformedPoint = new MapPoint(touchDownObject.getLongitude(), touchDownObject.getLatitude());

							final Intent intent = new Intent("goto:showEditDialog");

							intent.putExtra("NEW_POINT_KEY", transformedPoint);
							intent.putExtra("NEW_POINT_SRID_KEY", SpatialReferenceSystem.WGS84.srid);
							intent.putExtra("SELECT_NEW_OBJECT_KEY", true);

							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}
				})
				.create();

		// Touching outside the dialog dismisses it without running either action.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
