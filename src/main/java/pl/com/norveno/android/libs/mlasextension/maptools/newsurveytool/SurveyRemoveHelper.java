/*
 * Deletes one surveyed object after the user confirms it in a dialog. The object's pkuid is first
 * resolved to its guid, and the work runs in an AsyncTask. It removes the object's multimedia,
 * survey metadata and measured geometry, then, for each monitoring of the layer, the linked
 * multimedia and observations. A progress dialog fragment is shown before the work and removed
 * afterwards. After that the feedback listener is notified, the measurement and bitmap caches are
 * cleared, and the map is redrawn.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class SurveyRemoveHelper {
    /**
     * Public and optional. When it is null, deletion still runs but no one is notified.
     */
    public SurveyRemoveHelperFeedback feedback;

    public SurveyRemoveHelper(SurveyRemoveHelperFeedback feedback) {
        this.feedback = feedback;
    }

    /**
     * Only the Remove button starts deletion. Cancel has no listener, so it just closes the
     * dialog.
     */
    public void showRemoveGeometryDialog(final AppCompatActivity activity, final MetaDatabaseHelper helper, final String tableName,
                                         final Long pkuid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.delete_selected_attributes));
        builder.setMessage(R.string.gps_measurment_remove_geometry_warning);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeGeometryTask(activity, helper, tableName, pkuid);
            }
        });
        builder.setNeutralButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void removeGeometryTask(final AppCompatActivity activity, final MetaDatabaseHelper helper, final String tableName,
                                    final Long pkuid) {
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread, so the database deletion does not block the UI.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment progressInfoDialogFragment = new ProgressInfoDialogFragment();
                progressInfoDialogFragment.setProgressInfo(activity.getString(R.string.layermeasurementtool_removing_measurement));
                
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                // Added under ProgressInfoDialogFragment.TAG so that onPostExecute can find and
                // remove it by the same tag.
                transaction.add(progressInfoDialogFragment, ProgressInfoDialogFragment.TAG);
                transaction.commit();

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                deleteSurvey(tableName, pkuid, helper);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            	// commitAllowingStateLoss lets the dismissal go through even if the activity has
            	// already saved its state, where commit would throw.
            	FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            	FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            	final Fragment fragByTag = supportFragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
            	if (fragByTag != null) {
            		transaction.remove(fragByTag);
				}            	
            	transaction.commitAllowingStateLoss();
                if (feedback != null)
                    feedback.onRemoveMeasurement();
                // Caches are cleared before invalidateMapView so the redraw does not reuse images
                // of the deleted geometry.
                MapComponent mapComponent = MapComponent.getInstance();
                mapComponent.clearMeasurementCache(true);
                BitmapLruCache.getInstance().clear();
                mapComponent.invalidateMapView();

                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Works by guid. The layer is the first LayerVector whose data_table_name equals tableName.
     * Its monitorings are rows in other tables whose local column holds this guid. Any failure is
     * printed and rethrown as IllegalStateException naming the table, and that exception surfaces
     * on the worker thread.
     */
    private void deleteSurvey(String tableName, String guid, final MetaDatabaseHelper helper) {
        try {
            MultimediaRemover.removeMultimediaByObject(AMLDatabase.getInstance(), helper, tableName, guid);

            LayerVector layerVector = helper.getDaoFor(LayerVector.class).queryBuilder().where()
                    .eq("data_table_name", tableName).queryForFirst();

            /** remove survey meta information and measured geometry **/
            AMLDatabase database = AMLDatabase.getInstance();
            database.removeSurveyMeta(tableName, guid);
            database.removeMeasuredGeometry(tableName, guid);

            /** remove monitorings associated **/
            if (layerVector.getMonitorings() != null) {
                for (LayerVectorMonit layerVectorMonit : layerVector.getMonitorings()) {
                    // For each monitoring, its multimedia is removed before its observation rows
                    // are deleted by parent uuid.
                    MultimediaRemover.removeMultimediaByWhere(AMLDatabase.getInstance(), helper, layerVectorMonit.getMonitTableName(),
                            layerVectorMonit.getLocalColumn() + " = '" + guid + "'");
                    AMLDatabase.getInstance().removeObservationsByParentUuid(layerVectorMonit.getMonitTableName(), layerVectorMonit.getLocalColumn(), guid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot load attributes of: " + tableName);
        }
    }

    /**
     * Resolves pkuid to the geometry guid first, because every deletion step keys on guid.
     */
    private void deleteSurvey(String tableName, Long pkuid, final MetaDatabaseHelper helper) {

        final AMLDatabase amlDatabase = AMLDatabase.getInstance();
        final String guid = amlDatabase.getGeometryGuid(tableName, pkuid);

        deleteSurvey(tableName, guid, helper);
    }

    /**
     * Called on the main thread from onPostExecute once a deletion finishes.
     */
    public interface SurveyRemoveHelperFeedback {

        void onRemoveMeasurement();

    }
}
