/*
 * Starts the measurement import, unzip, export and clear tasks for one activity and listener, and
 * keeps the latest one in currentTask so it can be rebound later through setRecoveredTask. Imports
 * go through syncMeasurement, which sends zip files to an unzip task and anything else straight to
 * an import task. A static check tells whether a zip, a folder or a single file holds a shapefile
 * named after one of the given measurement layers.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class MeasureMngTasksHelper {
    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";
    private final AppCompatActivity activity;
    private final MeasureMngTaskFeedback measureMngFeedback;
    /**
     * Replaced by every start method, so only the most recent task is kept.
     */
    private MeasureMngCommonTask currentTask;
    /**
     * Null makes import tasks fall back to the app's measurement charset.
     */
    private String encoding = null;

    /**
     * Compares the extension ignoring case, so archive.ZIP counts.
     */
    public static boolean isZip(File file) {
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXT);
    }

    public MeasureMngTasksHelper(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    public MeasureMngTasksHelper(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, String encoding) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
        this.encoding = encoding;
    }

    public MeasureMngCommonTask getCurrentTask() {
        return currentTask;
    }

    /**
     * The recovered task is rebound to this helper's activity and listener, so its callbacks reach
     * the current screen.
     */
    public void setRecoveredTask(MeasureMngCommonTask currentTask) {
        this.currentTask = currentTask;
        this.currentTask.updateContext(activity, measureMngFeedback);
    }

    /**
     * Decides by extension only; a folder or a shapefile goes to the import task.
     */
    public void syncMeasurement(File inFile, boolean removeAfterImport) {
        if (isZip(inFile)) {
            unzipFile(inFile, removeAfterImport);
        } else {
            startImport(inFile, removeAfterImport);
        }
    }

    public void unzipFile(File inFile, boolean removeAfterImport) {
        currentTask = new MeasureMngUnzipTask(activity, measureMngFeedback, removeAfterImport);
        ((MeasureMngUnzipTask) currentTask).execute(inFile);
    }

    /**
     * Without an encoding the shorter constructor is used, which leaves the charset choice to the
     * task.
     */
    private void startImport(File importedFile, boolean removeAfterImport) {
        if (encoding == null) {
            currentTask = new MeasureMngImportTask(activity, measureMngFeedback, removeAfterImport);
        } else {
            currentTask = new MeasureMngImportTask(activity, measureMngFeedback, removeAfterImport, encoding);
        }
        ((MeasureMngImportTask) currentTask).execute(importedFile);
    }

    public void exportMeasurement(String[] selectedTables, boolean putIntoZip, boolean exportShapefile, ExportFilterParameters exportFilterParameters) {
        currentTask = new MeasureMngExportTask(activity, measureMngFeedback, putIntoZip, exportShapefile, exportFilterParameters);
        ((MeasureMngExportTask) currentTask).execute(selectedTables);
    }

    public void clearMeasurement(List<String> models) {
        currentTask = new MeasureMngRemoveTask(activity, measureMngFeedback);
        ((MeasureMngRemoveTask) currentTask).execute(models);
    }

    /**
     * Returns false at once when no measurement layers are given. Candidate names come from the
     * zip entry names, the folder listing or the file's own name, and each is kept only if it ends
     * in shp ignoring case.
     */
    public static boolean isValidSyncPackage(File file, List<MapLayer> measureMapLayers) {
        if (measureMapLayers.isEmpty()) {
            return false;
        }

        boolean isValid = false;
        List<String> filesToImport = new ArrayList<>();

        if (isZip(file)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(file);
                for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    if (entry.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
                        filesToImport.add(entry.getName());
                    }
                }
            } catch (IOException e) {
                // An unreadable zip counts as holding no shapefiles, so the package is reported
                // invalid.
                e.printStackTrace();
                filesToImport.clear();
            }
        } else if (file.isDirectory()) {
            String[] fileNames = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase());
                }
            });
            filesToImport.addAll(Arrays.asList(fileNames));
        } else if (file.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
            filesToImport.add(file.getName());
        }

        // Stops at the first candidate whose name without extension equals a layer's data table
        // name ignoring case; the flag lets the outer loop stop too.
        for (String fileName : filesToImport) {
            for (MapLayer mapLayer : measureMapLayers) {
                if (((LayerVector) mapLayer.getLayer().getData()).getDataTableName().equalsIgnoreCase(
                        FileHelper.getFileWithoutExtension(new File(fileName)).getName())) {
                    isValid = true;
                    break;
                }
            }

            if (isValid) {
                break;
            }
        }

        return isValid;
    }
}
