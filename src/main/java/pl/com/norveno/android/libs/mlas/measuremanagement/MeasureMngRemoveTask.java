/*
 * Clears the data of the listed measurement layer tables on a background thread and reports
 * progress and the outcome to a feedback listener. For each table name it deletes the attached
 * multimedia, the items of the matching _meta table, the stored Webgis and SatMonitor sync dates,
 * and the multimedia and items of any monitoring tables linked to the layer. After the loop, one
 * call removes the items of the listed tables themselves. Orientation stays locked from
 * onPreExecute to onPostExecute, and the lazily obtained database helper is released at the end.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorMonit;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.settings.WebgisPersister;

public class MeasureMngRemoveTask extends AsyncTask<List<String>, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.CLEAR_LAYER_TASK;
    /**
     * Fetched on demand by getMetaHelper and released by clearHelper after the task finishes.
     */
    private MetaDatabaseHelper helper;
    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;

    public MeasureMngRemoveTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        updateContext(activity, measureMngFeedback);
    }

    /**
     * Rebinds to a new activity and listener and forgets the helper, so the next use fetches it
     * again.
     */
    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.helper = null;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(List<String>... input) {
        // Only the first list passed to execute is used.
        List<String> tablesToRemove = input[0];
        publishProgress(activity.getString(R.string.data_dialog_remove_in_progress));
        try {
            Dao<LayerVector, Integer> dao = getMetaHelper().getDaoFor(LayerVector.class);
            for (int j = 0; j < tablesToRemove.size(); j++) {
                // queryForFirst returns null when no LayerVector has this table name; the
                // monitoring tables are then skipped.
                LayerVector layer = dao.queryBuilder().where().eq("data_table_name", tablesToRemove.get(j)).queryForFirst();

                // Percent done before this table, by integer division: with 3 tables it shows 0,
                // 33 and 66.
                publishProgress(String.format(Locale.ENGLISH, activity.getString(R.string.data_dialog_remove_multimedia_in_progress), j * 100 / tablesToRemove.size()));
                MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), getMetaHelper(), tablesToRemove.get(j));
                // The companion table named with a _meta suffix is cleared here, before the
                // layer's own table is cleared after the loop.
                AMLDatabase.getInstance().removeTableItems(Collections.singletonList(tablesToRemove.get(j) + "_meta"));

                // The stored sync dates for this table are cleared in both settings stores.
                WebgisPersister.clearSyncDateTimeForLayer(tablesToRemove.get(j), activity);
                SatMonitorPersister.deleteSyncDateForLayer(tablesToRemove.get(j), activity);
                if(layer != null && layer.getMonitorings() != null) {
                    for (LayerVectorMonit monitLayer : layer.getMonitorings()) {
                        MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), getMetaHelper(), monitLayer.getMonitTableName());
                        AMLDatabase.getInstance().removeTableItems(Collections.singletonList(monitLayer.getMonitTableName()));
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Runs even after an SQLException ended the loop early, so the listed tables are cleared
        // and success is reported in either case.
        AMLDatabase.getInstance().removeTableItems(tablesToRemove);
        return new MeasureMngTaskResult(true, activity.getString(R.string.data_dialog_remove_success));
    }

    private MetaDatabaseHelper getMetaHelper() {
        if (this.helper == null) {
            this.helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        }
        return this.helper;
    }

    /**
     * Releases only if a helper was obtained, and nulls the field so a second call does nothing.
     */
    private void clearHelper() {
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    /**
     * Reports the result first, then releases the helper and unlocks orientation.
     */
    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg);
        clearHelper();
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

}
