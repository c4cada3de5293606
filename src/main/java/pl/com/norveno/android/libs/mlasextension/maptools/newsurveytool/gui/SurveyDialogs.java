/*
 * Static helpers that build and immediately show alert dialogs during a survey, so the context
 * passed in must be able to show windows. Confirmations never act directly. They either post a
 * MapViewExtendedEvent on the default EventBus (REMOVE_SURVEY_COORDS, STOP_SURVEY) or start the
 * monitoring table activity for the last inserted feature. Negative and neutral buttons only close
 * the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringTableActivity;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;

/**
 * Dialog windows displayed on new survey map tool usage.
 */
public class SurveyDialogs {
	public static void showRemoveAllPointsDialog(Context context) {
		final AlertDialog.Builder removeAllPointsDialog = new AlertDialog.Builder(context);
		removeAllPointsDialog.setIcon(R.drawable.ic_action_warning);
		removeAllPointsDialog.setTitle(context.getString(R.string.gps_measurment_remove_all_points_warning));
		removeAllPointsDialog.setMessage(R.string.gps_measurment_remove_all_points_confirmation);
		removeAllPointsDialog.setPositiveButton(R.string.remove,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
			        	// Only posts the event; the coordinates are removed by whatever subscriber
			        	// handles REMOVE_SURVEY_COORDS on the default bus.
			        	EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.REMOVE_SURVEY_COORDS));
					}
				});

		// A null listener means Cancel just closes the dialog and nothing is posted.
		removeAllPointsDialog.setNegativeButton(R.string.cancel, null);
		removeAllPointsDialog.show();
	}

	public static void confirmCancelDialog(Context context) {
		AlertDialog.Builder alertDialogCreation = new AlertDialog.Builder(context);
		alertDialogCreation.setTitle(R.string.common_warning);
		alertDialogCreation.setIcon(R.drawable.ic_action_warning);
		alertDialogCreation.setMessage(R.string.gps_measurment_save_layer_cancel_confirm_message);

		alertDialogCreation.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					// Yes means abandon the survey: STOP_SURVEY is posted for subscribers to end
					// it.
					@Override
					public void onClick(DialogInterface dialog, int which) {
			        	 //cancel operation
						EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.STOP_SURVEY));
					}
				});

		alertDialogCreation.setNegativeButton(R.string.no, null);

		AlertDialog alertDialog = alertDialogCreation.create();
		alertDialog.show();
	}

	/**
	 * Takes a string resource id, unlike the out-of-bounds dialog below, which takes ready-made
	 * text.
	 */
	public static void showErrorDialog(final Context context, int messageStringId) {
		new AlertDialog.Builder(context)
			.setMessage(messageStringId)
			.setNeutralButton(R.string.ok, null)
			.show();
	}

	/**
	 * The message is already built by the caller, so it can include values such as coordinates or
	 * the SRID.
	 */
	public static void showGeometryOutOfSridBoundsDialog(final Context context, String message) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.common_warning)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(message)
				.setNeutralButton(R.string.ok, null)
				.show();
	}

	/**
	 * Asks user if monitoring record should be created for the feature.
	 * @param context
	 * @param layerTableName table name of the layer with most recent added feature
	 */
	public static void showAddMonitoringDialog(final Context context, final String layerTableName) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(
				context
						.getResources()
						.getString(R.string.add_monitoring));
		alert.setMessage(
				context.getResources()
						.getString(R.string.add_monitoring_message));
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(context, MonitoringTableActivity.class);
				// The table name is passed both as the table name and as the title shown by the
				// monitoring activity.
				intent.putExtra("attr_table_name", layerTableName);
				intent.putExtra("attr_table_title", layerTableName);
				// The GUID is looked up at click time, not when the dialog opens, so it is
				// whatever survey was last inserted into this table at that moment.
				intent.putExtra("guid", AMLDatabase.getInstance()
						.getLastInsertedSurveyGUID(layerTableName));
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	}

}
