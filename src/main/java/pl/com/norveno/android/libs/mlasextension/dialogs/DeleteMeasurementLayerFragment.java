/*
 * Asks the user to confirm deleting one map layer, then deletes it off the main thread while the
 * dialog shows a progress frame. onCreate loads the MapLayer by id from the arguments, or from the
 * saved state after recreation, and onSaveInstanceState writes that id back. The positive button
 * starts DeleteLayerTask, which removes the layer's multimedia, the layer and its sync dates. The
 * task then removes this fragment by DIALOG_TAG and reloads the activity's layers. The host must
 * be an MLasMainActivity, since the database helper and the task's callbacks both come from it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.settings.WebgisPersister;

public class DeleteMeasurementLayerFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "deleteMeasurementFragment";
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId"; // required argument
    private static final String IS_DURING_DELETE_PARAM = "isDuringDelete"; // state read back after Activity recreation

    private boolean isDuringDelete; // flag used to save info if deleting is in progress
    private MapLayer mapLayer; // layer to be deleted
    private View confirmationFrame; // A frame displayed before delete starts
    private View progressFrame; // A frame displayed when delete is performed

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the id as not set.
        int mapLayerId = -1;
        if (savedInstanceState == null) {
            // get arguments
            if (getArguments() != null || -1 != getArguments().getInt(MAP_LAYER_ID_PARAM, -1)) {
                mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM, -1);
            } else {
                throw new IllegalStateException("Map layer id param is required");
            }
        } else {
            // get from bundle
            mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
            isDuringDelete = savedInstanceState.getBoolean(IS_DURING_DELETE_PARAM, false);
        }

        // query database to get the layer
        try {
            MetaDatabaseHelper metaHelper = ((MLasMainActivity)getActivity()).getHelper();
            mapLayer = metaHelper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
        } catch (SQLException e) {
            // A database failure becomes an unchecked exception, so the fragment cannot be created
            // without its layer.
            throw new IllegalStateException("Cannot access database to retrieve map layer");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved; onCreate queries the layer again.
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayer.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.remove_measurement_title);
        View innerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_measurement_layer, null);

        confirmationFrame = innerView.findViewById(R.id.confirmation_frame);
        progressFrame = innerView.findViewById(R.id.progress_frame);

        TextView deleteLayerTextView = innerView.findViewById(R.id.deleting_layer_text);
        deleteLayerTextView.setText(getString(R.string.removing_layer_msg) + " " + mapLayer.getName());

        // If recreated while deleting, the dialog opens straight on the progress frame instead of
        // the confirmation.
        if (isDuringDelete) {
            showDeleteProgress();
        }

        // The layer name fills the format argument of the string resource, and fromHtml renders
        // any markup it contains.
        String confirmMessage = String.format(getString(R.string.confirm_measurement_delete), mapLayer.getName());
        TextView confirmationMessage = innerView.findViewById(R.id.confirmation_msg);
        confirmationMessage.setText(Html.fromHtml(confirmMessage));

        // Both buttons share this fragment's onClick, which tells them apart by the which value.
        builder.setPositiveButton(R.string.remove, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setView(innerView);

        return builder.create();
    }

    private void showDeleteProgress() {
        confirmationFrame.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Dialog.BUTTON_NEGATIVE == which) {
            dismiss();
        } else if (Dialog.BUTTON_POSITIVE == which) {
            // The flag and the progress frame mark the delete as started before the task runs.
            isDuringDelete = true;
            showDeleteProgress();
            DeleteLayerTask deleteLayerTask = new DeleteLayerTask((MLasMainActivity) getActivity());
            deleteLayerTask.execute(mapLayer);
        }
    }

    /**
     * Static, so the task keeps no reference to the fragment and works only through the activity
     * it is given.
     */
    private static class DeleteLayerTask extends AsyncTask<MapLayer, Void, Boolean> {

        private final MLasMainActivity activity;

        public DeleteLayerTask(MLasMainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(MapLayer... params) {
            MapLayer layer = params[0];

            // Orientation stays locked from here until onPostExecute unlocks it.
            ScreenOrientationHelper.lockScreenOrientation(activity);

            // Create a new layer remover instance.
            LayerRemover layerRemover = new LayerRemover();
            try {
                Layer mLasLayer = layer.getLayer();
                // Fills the layer's data, which the steps below cast to LayerVector to get the
                // data table and monitorings, so the layer must hold vector data.
                QueryHelper.getLayerData(activity.getHelper(), mLasLayer);

                //Removing all multimedia of the connected AML layer and multimedia of all monitorings
                AMLDatabase amlDatabase = AMLDatabase.getInstance();
                // Multimedia is removed for the data table first, then for each monitoring table,
                // all before the layer itself is removed.
                MultimediaRemover.removeAllMultimedia(amlDatabase, activity.getHelper(), ((LayerVector) mLasLayer.getData()).getDataTableName());

                for (LayerVectorMonit monitoring : ((LayerVector) mLasLayer.getData()).getMonitorings()) {
                    MultimediaRemover.removeAllMultimedia(amlDatabase, activity.getHelper(), monitoring.getMonitTableName());
                }

                layerRemover.removeVectorLayer(activity.getHelper(), layer, true);

                // Both sync records are keyed by the layer's data table name.
                SatMonitorPersister.deleteSyncDateForLayer(((LayerVector)mLasLayer.getData()).getDataTableName(), activity);
                WebgisPersister.clearSyncDateTimeForLayer(((LayerVector)mLasLayer.getData()).getDataTableName(), activity);

                return true;
            } catch (SQLException e) {
                // Only SQLException is turned into false, which onPostExecute reports with a
                // toast.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean layerDeleted) {
            if (!layerDeleted) {
                Toast.makeText(activity, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
            }

            // The dialog is found by tag because the task holds no fragment; if the dialog is
            // already gone, nothing is removed.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG);
            if (fragment != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            ScreenOrientationHelper.unlockScreenOrientation(activity);
            // The activity reloads its layers and is told of the deletion whether or not the
            // delete succeeded.
            activity.reloadTopLayers();
            activity.onLayerDeleted();
        }
    }
}
