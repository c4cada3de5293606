/*
 * Builds its dialog from the measurement layers that QueryHelper returns. Each layer adds its data
 * table name and its display name at the same index of two parallel lists. The display names fill
 * an AlertDialog item list. Picking one broadcasts "mapView:startLayerMeasurement" through
 * MapComponent's local broadcast manager, with the matching table name as "layerName". An empty
 * result posts NO_SURVEY_LAYERS on the default EventBus instead.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The measurement layer selector: lists the measurement (editable vector) layers and starts the
 * survey tool on the one picked. With no measurement layer it tells the map view so and closes.
 */
public class SurveyToolDialog extends AppCompatDialogFragment {
	private static final String TAG = "SurveyToolDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final List<String> tableNames = new ArrayList<>();
		final List<String> layerNames = new ArrayList<>();
		// The helper taken here is released in finally right after the query, so it is held only
		// while the lists are built.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
		try {
			for (Layer layer : QueryHelper.getMeasurementLayersWithData(helper)) {
				// Both lists are appended together, so the index "which" in onClick points at the
				// same layer in each.
				tableNames.add(((LayerVector) layer.getData()).getDataTableName());
				layerNames.add(layer.getName());
			}
		} catch (SQLException e) {
			// After a query error the lists may be partial or empty; an empty result takes the
			// no-layers path below.
			Log.e(TAG, "Cannot read measurement layers", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// setShowsDialog(false) and dismissAllowingStateLoss keep the fragment from showing
		// anything. onCreateDialog must still return a Dialog, so a blank one is returned.
		if (tableNames.isEmpty()) {
			EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.NO_SURVEY_LAYERS));
			setShowsDialog(false);
			dismissAllowingStateLoss();
			return new Dialog(getActivity());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.survey_tool_dialog_title)
				.setItems(layerNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("mapView:startLayerMeasurement");
						// Sends the data table name, not the displayed layer name, under the
						// "layerName" extra.
						intent.putExtra("layerName", tableNames.get(which));
						MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
