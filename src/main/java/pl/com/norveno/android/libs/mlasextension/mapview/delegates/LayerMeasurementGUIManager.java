/*
 * Shows the map view's measurement UI: a survey tool dialog, an unfinished-measurement dialog, a
 * polygon insertion dialog and two long toasts. All of it uses the fragment manager and context of
 * the MapViewExtended passed in. The selector and unfinished dialogs share DIALOG_TAG, so showing
 * either one first removes whichever of them is already attached under that tag. Their commits
 * allow state loss, so they do not throw once the host's state has been saved.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;

public class LayerMeasurementGUIManager {

	private static final String 			DIALOG_TAG		= "measurementDialog";
	private final MapViewExtended 			mapView;
	
	
	public LayerMeasurementGUIManager(MapViewExtended mapView) {
		super();
		this.mapView = mapView;
	}

	public void showMeasurementLayerSelector() {
		SurveyToolDialog dialog = new SurveyToolDialog();
        Fragment prevFragment = mapView.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prevFragment != null) {
        	// The removal is committed in its own transaction before the add below, while
        	// showUnfinishedMeasurementDialog does both in one transaction.
        	mapView.getFragmentManager().beginTransaction().remove(prevFragment).commitAllowingStateLoss();;
        }     
        mapView.getFragmentManager().beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
	}

	public void cantChangeLayer() {
		Toast.makeText(mapView.getContext(), mapView.getContext().getString(R.string.measurement_cant_change_layer_during_survey), Toast.LENGTH_LONG).show();	
	}

	public void onNoMeasurementLayers() {
		Toast.makeText(mapView.getContext(), mapView.getContext().getString(R.string.measurement_export_settings_no_measurement_layers), Toast.LENGTH_LONG).show();
		
	}
	
	
	public void showUnfinishedMeasurementDialog() {
		FragmentManager fm = mapView.getFragmentManager();

		// DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
		UnfinishedMeasurementDialog unfinishedDialog = new UnfinishedMeasurementDialog();
		Bundle args = new Bundle();
		// The flag is always true from here and travels to the dialog as its arguments.
		args.putBoolean("deleteFileStartTool", true);
		unfinishedDialog.setArguments(args);
		
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		ft.add(unfinishedDialog, DIALOG_TAG);
		ft.commitAllowingStateLoss();
	}

	public void showInsertShapeDialog(Serializable polygonType) {
		InsertPolygonAreaDialog insertPolygonAreaDialog = new InsertPolygonAreaDialog();
		Bundle arg = new Bundle();
		arg.putSerializable("polygonTypeKey", polygonType);
		insertPolygonAreaDialog.setArguments(arg);
		// show() adds the dialog under InsertPolygonAreaDialog.TAG with a normal commit and leaves
		// any dialog under DIALOG_TAG in place. Call it only while the host's state is not yet
		// saved.
		insertPolygonAreaDialog.show(mapView.getFragmentManager(), InsertPolygonAreaDialog.TAG);
	}

}
