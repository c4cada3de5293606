/*
 * Imports measurement survey data from shapefiles on a background thread and reports progress and
 * the outcome to a feedback listener. The UI-thread steps lock screen orientation in onPreExecute
 * and unlock it in onPostExecute, so doInBackground runs between them with the screen fixed. The
 * background step decides what to import. A picked folder counts only if it holds a shapefile
 * named after a measurement layer's data table, and then every shapefile in it goes to
 * SurveyImporter; a single matching shapefile goes alone. The importer reports progress through
 * onImportProgress, and the task turns its sync result into one success flag and a summary
 * message.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvoza.EncodingException;
import dorvoza.InvalidShapeException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncResult;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngImportTask extends AsyncTask<File, String, MeasureMngTaskResult> implements MeasureMngCommonTask, SurveyImporter.SurveyImporterFeedback {

    /**
     * Matched without regard to case; the folder filter checks only the name ending, with no
     * leading dot.
     */
    private static final String SHP_FILE_EXT = "shp";

    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.IMPORT_TASK;
    /**
     * Obtained lazily through getMetaHelper and released in onPostExecute only if it was obtained.
     */
    private MetaDatabaseHelper helper;
    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private boolean removeAfterImport;
    private File pickedFile;
    /**
     * Cache of the measurement map layers, loaded on first use so a folder scan queries the
     * database only once.
     */
    private List<MapLayer> measureMapLayers;
    /**
     * Null means the charset is read from AppProperties at import time.
     */
    private String encoding = null;

    /**
     * Leaves encoding null, so the measurement charset from AppProperties is used for the
     * shapefile text.
     */
    public MeasureMngImportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterImport) {
        updateContext(activity, measureMngFeedback);
        this.removeAfterImport = removeAfterImport;
    }

    /**
     * The given encoding overrides the charset from AppProperties when the shapefiles are read.
     */
    public MeasureMngImportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterImport, String encoding) {
        updateContext(activity, measureMngFeedback);
        this.removeAfterImport = removeAfterImport;
        this.encoding = encoding;
    }

    /**
     * Rebinds the task to a new activity and listener; the helper is dropped so the next database
     * access fetches one for the given activity.
     */
    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.helper = null;
        this.measureMngFeedback = measureMngFeedback;
    }

    /**
     * Locks orientation before work starts, so a rotation does not recreate the activity while the
     * import runs; onPostExecute releases the lock.
     */
    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(activity);
        measureMngFeedback.onTaskProgressChange(activity.getString(R.string.measurement_import_layer_prepare_progress));
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(File... param) {
        // Only the first argument passed to execute is used.
        pickedFile = param[0];
        File importedFile = null;
        String additionalMessage = null;

        // Import the folder holding a measurement shapefile, or the picked shapefile itself
        try {
            if (pickedFile != null && pickedFile.isDirectory()) {
                File[] fileList = pickedFile.listFiles();
                // listFiles returns null if the folder cannot be read, which is reported as a
                // failed import.
                if (fileList == null) {
                    return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_import_layer_failed));
                }
                for (File file : fileList) {
                    // The first matching shapefile decides, and importedFile becomes its parent,
                    // which is the picked folder itself.
                    if (file.isFile() && isMeasureLayer(file)) {
                        importedFile = file.getParentFile();
                        break;
                    }
                }
            } else if (pickedFile != null && pickedFile.isFile() && isMeasureLayer(pickedFile)) {
                importedFile = pickedFile;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_layers_error));
        }

        // Reached when nothing was picked, the picked file is not a matching shapefile, or the
        // folder holds no matching one.
        if (importedFile == null) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_settings_no_measurement_layers));
        } else {
            SurveySyncResult importResult = null;
            try {
                // Data table names of measurement layers that already hold data, passed to the
                // importer along with the files.
                List<String> measureLayerNames = new ArrayList<>();
                for (Layer layer : QueryHelper.getMeasurementLayersWithData(getMetaHelper())) {
                    measureLayerNames.add(((LayerVector) layer.getData()).getDataTableName());
                }
                File[] filesToImport;
                // A folder contributes every shapefile in it, not only the one that matched a
                // layer.
                if (importedFile.isDirectory()) {
                    filesToImport = importedFile.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().toLowerCase().endsWith(SHP_FILE_EXT);
                        }
                    });
                } else {
                    filesToImport = new File[]{importedFile};
                }
                // The importer gets this task as its feedback, so its progress calls come back
                // through onImportProgress; the project EPSG and the multimedia directory are
                // passed along with the files.
                importResult = new SurveyImporter(activity, AMLDatabase.getInstance(), this).syncSurveyFeatures(
                        activity, getMetaHelper(), measureLayerNames, filesToImport,
                        AppProperties.getInstance().getProjectEpsg(),
                        encoding == null ? AppProperties.getInstance().getMeasurementCharset() : encoding,
                        MultimediaStorage.getInstance().getMultimediaDir());
            } catch (EncodingException e) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_encoding_error));
            } catch (InvalidShapeException e) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_shape_error));
            } catch (SQLException e) {
                // SQL and dorvoza failures leave importResult null, and they are reported as a
                // plain import failure below.
                e.printStackTrace();
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
            if (importResult == null) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_import_layer_failed));
            }
            // Any trimmed layer turns the whole import into a failure with its own message, even
            // when the sync itself reported success.
            if (importResult.trimmedLayers != null && importResult.trimmedLayers.size() > 0) {
                return new MeasureMngTaskResult(false, activity.getString(R.string.data_import_result_mesaure_attrs_trimmed));
            }
            // additionalMessage is still null here, so a successful import starts with a null
            // message and a failed one gets the generic failure text.
            MeasureMngTaskResult result = new MeasureMngTaskResult(importResult.success, !importResult.success ? activity.getString(R.string.measurement_import_layer_failed) : additionalMessage);
            // A message from the importer overrides both the flag and the text and marks the
            // result failed.
            if (!StringUtils.isNullOrEmpty(importResult.additionalMessage)) {
                result.setSuccess(false);
                result.setResultMsg(importResult.additionalMessage);
            }
            if (result.success) {
                // Builds a multi-line summary: a heading, then the counts of new and updated
                // surveys, e.g. 3 new and 0 updated when updatedSurveys is null.
                StringBuilder resultMessageBuilder = new StringBuilder();
                resultMessageBuilder.append(result.resultMsg == null ? activity.getString(R.string.satmonitor_sync_finished_successfully) : result.resultMsg)
                        .append(System.lineSeparator())
                        .append(String.format(activity.getString(R.string.data_import_result_mesaure_new_surveys_counter),
                                importResult.newSurveys == null ? 0 : importResult.newSurveys.size()))
                        .append(System.lineSeparator())
                        .append(String.format(activity.getString(R.string.data_import_result_mesaure_updated_surveys_counter),
                                importResult.updatedSurveys == null ? 0 : importResult.updatedSurveys.size()));
                // Observation counts are added only when the importer returned a list of new
                // observations.
                if (importResult.newObservations != null) {
                    resultMessageBuilder.append(System.lineSeparator())
                            .append(String.format(activity.getString(R.string.data_import_result_mesaure_new_observations_counter),
                                    importResult.newObservations.size()))
                            .append(System.lineSeparator())
                            .append(String.format(activity.getString(R.string.data_import_result_mesaure_updated_observations_counter),
                                    importResult.updatedObervations == null ? 0 : importResult.updatedObervations.size()));
                }

                result.setResultMsg(resultMessageBuilder.toString());
            }
            return result;
        }
    }

    /**
     * OpenHelperManager hands out a shared helper, and each getHelper must be matched by
     * releaseHelper, which onPostExecute does.
     */
    private MetaDatabaseHelper getMetaHelper() {
        if (this.helper == null) {
            this.helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        }
        return this.helper;
    }

    /**
     * True when the name ends in shp in any case and, with .shp removed, equals a measurement
     * layer's data table name ignoring case. For example, plots.shp gives plots, which matches a
     * table named PLOTS.
     */
    private boolean isMeasureLayer(File selectedFile) throws SQLException {
        if (StringUtils.endsWith(selectedFile.getName(), SHP_FILE_EXT, true)) {
            for (MapLayer mapLayer : getMeasureMapLayers()) {
                if (((LayerVector) mapLayer.getLayer().getData()).getDataTableName().equalsIgnoreCase(
                        selectedFile.getName().replace(".shp", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<MapLayer> getMeasureMapLayers() throws SQLException {
        if (measureMapLayers == null) {
            measureMapLayers = QueryHelper.getMeasurementMapLayers(getMetaHelper());
        }
        return measureMapLayers;
    }

    /**
     * Deletes the picked folder and its content when removal was requested and the pick was a
     * folder. It then releases the helper, reports the result and unlocks orientation.
     */
    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        if (this.removeAfterImport && pickedFile.isDirectory()) {
            FileHelper.deleteDirectoryWithContent(pickedFile);
        }

        if (this.helper != null) {
            OpenHelperManager.releaseHelper();
        }
        measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg);
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(result);
    }

    /**
     * Runs on the UI thread for each publishProgress call and inserts the importer's message into
     * the progress template.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        measureMngFeedback.onTaskProgressChange(String.format(activity.getString(R.string.measurement_import_layer_progress), values[0]));
        super.onProgressUpdate(values);
    }

    /**
     * Called by SurveyImporter while syncSurveyFeatures runs; publishProgress hands the message to
     * onProgressUpdate.
     */
    @Override
    public void onImportProgress(String message) {
        publishProgress(message);
    }
}
