/*
 * Imports vector data packages in the background. It unzips the picked archive into a local
 * folder, collects every directory holding a file whose name ends in the mlas extension, and runs
 * one import task per directory in the requested mode. Progress and final results go out as local
 * broadcasts on a single action. The latest result is also kept in a static AtomicReference that
 * getImportResult reads. The fields packageTotal and packageCounter are shared between the package
 * loop and the publish methods. With several packages, progress lines get a counter prefix, and
 * only the last package's result is broadcast.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.ImporterServiceBase;
import pl.com.norveno.android.libs.mapdata.dataimport.InvalidZipFileException;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Importer feature for: Vector Data Packages
 */
public class ImportVectorDataService extends ImporterServiceBase {

    private static final String TAG = "ImportVectorDataService";

    /**
     * Only intents with this action are handled; any other action is ignored without error.
     */
    public static final String IMPORT_DATA_ACTION = "importDataAction";
    public static final String FILE_URI_PARAM = "fileUriParam";
    public static final String IMPORT_MODE_PARAM = "importModeParam";

    /**
     * Progress and finish broadcasts share this action; receivers tell them apart by whether the
     * progress message extra or the finish result extra is present.
     */
    public static final String IMPORT_STATUS_ACTION = "importProgressAction";
    public static final String IMPORT_PROGRESS_MSG_PARAM = "importProgressMsgParam";

    public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";
    public static final String IMPORT_FINISH_IS_FILE_EXTRACTED = "importFinishIsFileExtracted";
    public static final String IMPORT_FINISH_FILE_LOCATION = "importFinishFileLocation";

    public static final String MLAS_FILE_EXTENSION = "mlas";

    /**
     * Starts as FAILED_ON_INITIALIZATION, so getImportResult reports a failure until some import
     * publishes a result; being static, it is shared by every instance.
     */
    private static AtomicReference<AMLDatabaseImportResult> WORK_RESULT = new AtomicReference<AMLDatabaseImportResult>(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);

    private static final String SILP_DB_FILE = "SILP.db";


    /* Last performed action (for the completed action callback)*/
    boolean isExtracted = false;
    Uri pickedUri = null;
    File extractionPath = null;
    AMLDatabaseImportMode importMode;

    /**
     * Set from the number of package directories found and read by publishProgress and
     * publishResult to build the counter prefix and gate result broadcasts.
     */
    private int packageTotal;
    private int packageCounter;

    /* Import feedback callback */
    private AMLDatabaseImportFeedback importFeedback = new AMLDatabaseImportFeedback() {
        @Override
        public void onImportProgress(String message) {

            // Feedback from each import task goes through the same publish methods, so the package
            // prefix and the last-package rule apply to it as well.
            publishProgress(message);
        }

        @Override
        public void onImportFinish(AMLDatabaseImportResult result) {

            publishResult(result);
        }
    };

    public ImportVectorDataService() {
        super("ImportVectorDataService");
    }

    /* Result of the last finished import. */
    public static AMLDatabaseImportResult getImportResult() {
        return WORK_RESULT.get();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(IMPORT_DATA_ACTION.equals(intent.getAction())) {
            if(
                    intent.hasExtra(FILE_URI_PARAM)
                    && intent.hasExtra(IMPORT_MODE_PARAM)) {

                // DOING_WORK is reset at the end of the loop and before each early return
                // below.
                DOING_WORK.set(true);

                this.isExtracted = false;

                // The extras are kept in instance fields so publishResult can report the
                // extraction state and folder of this run.
                this.pickedUri = intent.getParcelableExtra(FILE_URI_PARAM);

                this.importMode = (AMLDatabaseImportMode)
                    intent.getSerializableExtra(IMPORT_MODE_PARAM);

                /**Extracting and copy files from storage to application local place*/

                this.isExtracted = true;

                try {
                    // The extraction folder is derived from the picked file's display name;
                    // FileNotFoundException must be caught before IOException because it is a
                    // subclass, giving it its own result code.
                    this.extractionPath = prepareExtractPlace(FilePickerHelper.extractFileNameFromUri(this.getContentResolver(), pickedUri));
                    unzipFile(this.getContentResolver(), pickedUri, this.extractionPath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    DOING_WORK.set(false);
                    publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
                    return;
                } catch (InvalidZipFileException e) {
                    e.printStackTrace();
                    DOING_WORK.set(false);
                    publishResult(AMLDatabaseImportResult.FAILED_ON_INVALID_ZIP);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    DOING_WORK.set(false);
                    publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
                    return;
                }

                /**Data package import section.*/
                List<File> packageDirs = countMlasFiles(extractionPath);

                String[] mLasLayerNames;
                try {
                    // A failure reading the known vector layer names from the meta database is
                    // reported as FAILED_ON_UNPACK.
                    mLasLayerNames = QueryHelper.getMLasVectorLayerNames(getHelper());
                } catch (SQLException e) {
                    e.printStackTrace();
                    DOING_WORK.set(false);
                    publishResult(AMLDatabaseImportResult.FAILED_ON_UNPACK);
                    return;
                }
                // The import fails with FAILED_ON_SILP_DATA_NO_DB when no mlas directory was found
                // or when no extracted file name starts with a known layer name (that second check
                // is skipped in UPDATE_WOOD_MODE).
                if (packageDirs.size() == 0 || !containsMlasLayer(importMode, extractionPath, mLasLayerNames)) {
                    DOING_WORK.set(false);
                    publishResult(AMLDatabaseImportResult.FAILED_ON_SILP_DATA_NO_DB);
                    return;
                }

                // packageCounter is incremented before each package, so it runs 1-based: with 3
                // directories, progress reads 1/3, 2/3, 3/3, and publishResult passes only during
                // the third.
                packageTotal = packageDirs.size();

                packageCounter = 0;

                for (int i = 0; i < packageDirs.size(); i++) {
                    packageCounter++;
                    File file = packageDirs.get(i);

                    AMLDatabaseImportMode mode;
                    // Subsequent imports in empty mode are changed to update mode
                    if (i != 0
                            && AMLDatabaseImportMode.EMPTY_MODE.equals(importMode)) {
                        mode = AMLDatabaseImportMode.UPDATE_MODE;
                    } else {
                        mode = importMode;
                    }

                    // wood update modes
                    boolean validateAllMlasUnits = false;
                    // UPDATE_WOOD_MODE_FORCED falls through into UPDATE_WOOD_MODE with
                    // validateAllMlasUnits set, so both share one check; each break here leaves
                    // only the switch, and the loop continues with the next package.
                    switch (mode) {
                        case UPDATE_WOOD_MODE_FORCED:
                            validateAllMlasUnits = true;
                        case UPDATE_WOOD_MODE:
                            List<AMLDatabaseWoodUpdateItem> woodItems = checkIfWoodUpdateIsNecessary(file, validateAllMlasUnits);
                            // A null or empty check result skips this package and reports
                            // FAILED_ON_INITIALIZATION.
                            if (woodItems == null || woodItems.size() == 0) {
                                publishResult(AMLDatabaseImportResult.FAILED_ON_INITIALIZATION);
                                break;
                            }

                            // all wood units are checked at once
                            final AMLDatabaseImportResult result0 = woodItems.get(0).result;
                            // The first item's result stands for the whole check, so any
                            // non-success result is published and the package is not imported.
                            if (!AMLDatabaseImportResult.SUCCESS.equals(result0)) {
                                publishResult(result0);
                                break;
                            }
                            importData(file, mode, woodItems);
                            break;


                        case EMPTY_MODE:
                        case UPDATE_MODE:
                            importData(file, mode, null);
                            break;

                        // Packages in any other mode are neither imported nor given a published
                        // result.
                        default:
                            // ignore other modes
                            break;
                    }

                }

                DOING_WORK.set(false);

            } else {
                throw new IllegalArgumentException("not enough arguments in ImportVectorDataService");
            }
        }
    }

    @Override
    protected void unzipProgressCallback(int currentFile, int allFiles) {
        // Integer percentage of extracted files: for example, 3 of 8 files gives 3*100/8 = 37.
        publishProgress(String.format(Locale.ENGLISH,getString(R.string.data_import_zip_extract_progress_format), currentFile *100 / allFiles));
    }

    private void publishProgress(String msg) {
        StringBuilder sb = new StringBuilder();

        // For example, on the second of three packages the message is preceded by the progress
        // label, a space, "2/3" and a line break.
        if(packageTotal  > 1) { /* notify about start of next package in import task. */
            sb.append(String.format(getString(R.string.data_import_forestry_progress)));
            sb.append(' ');
            sb.append(String.valueOf(packageCounter));
            sb.append('/');
            sb.append(String.valueOf(packageTotal));
            sb.append("<br>");
        }

        sb.append(msg);

        Intent intent = new Intent(IMPORT_STATUS_ACTION);
        intent.putExtra(IMPORT_PROGRESS_MSG_PARAM, sb.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void publishResult(AMLDatabaseImportResult importResult) {

        // only the last of several packages publishes the result
        if(packageTotal > 1 && packageCounter != packageTotal)
            return;

        // The result is stored before broadcasting, so getImportResult already returns it when
        // receivers react.
        WORK_RESULT.set(importResult);

        Intent intent = new Intent(IMPORT_STATUS_ACTION);
        intent.putExtra(IMPORT_FINISH_RESULT_PARAM, importResult);
        intent.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, isExtracted);
        intent.putExtra(IMPORT_FINISH_FILE_LOCATION, extractionPath != null ? extractionPath.getAbsolutePath() : null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void importData(File mLasDirPath, AMLDatabaseImportMode importMode, List<AMLDatabaseWoodUpdateItem> woodItems) {
        // A new import task is created per package; all of them share the one feedback callback
        // and the service's database helper.
        new AMLDatabaseImportTask(
                this,
                importFeedback,
                importMode,
                woodItems,
                getHelper()
        ).startImport(mLasDirPath.getAbsolutePath());
    }

    private List<AMLDatabaseWoodUpdateItem> checkIfWoodUpdateIsNecessary(File mLasDirPath, boolean validateAllMlasFiles) {
        return AMLDatabaseWoodCheckTask.check(getResources(), mLasDirPath, validateAllMlasFiles);
    }

    /**
     * Count files that qualify as data package files for import.
     * @param paramFile extraction path.
     * @return list of directories containing those files.
     */
    private List<File> countMlasFiles(File paramFile) {

        // A non-directory yields an empty list, which makes onHandleIntent report
        // FAILED_ON_SILP_DATA_NO_DB.
        if(!paramFile.isDirectory()) {
            Log.w(TAG, "File: " + paramFile.getAbsolutePath() + " is not a directory");
            return new ArrayList<>();
        }

        List<File> mLasFiles = new ArrayList<>();

        File[] children = paramFile.listFiles();
        for(File file : children) {
            if(file.isDirectory()) {
                mLasFiles.addAll(countMlasFiles(file));
            }
            else {
                // The suffix test is case-sensitive and has no dot, so any name ending in those
                // letters counts; a directory holding several such files is added once within this
                // call.
                if(file.getName().endsWith(MLAS_FILE_EXTENSION) && !mLasFiles.contains(file.getParentFile()))
                    mLasFiles.add(file.getParentFile());
            }
        }

        return mLasFiles;
    }

    private boolean containsMlasLayer(AMLDatabaseImportMode importMode, File paramFile, String[] mLasLayerNames) {

        // Only the plain wood update mode skips the layer check; UPDATE_WOOD_MODE_FORCED still
        // needs a matching file.
        if (importMode.equals(AMLDatabaseImportMode.UPDATE_WOOD_MODE)) {
            return true;
        }

        if(!paramFile.isDirectory()) {
            Log.w(TAG, "File: " + paramFile.getAbsolutePath() + " is not a directory");
            return false;
        }

        boolean containsMlas = false;

        File[] children = paramFile.listFiles();
        for(File file : children) {
            if(file.isDirectory()) {
                boolean containsMlasChild = containsMlasLayer(importMode, file, mLasLayerNames);
                if (containsMlasChild) {
                    containsMlas = true;
                    break;
                }
            }
            else {
                for (String mLasLayerName : mLasLayerNames) {
                    // A file matches when its lowercased name starts with any lowercased layer
                    // name, at any depth; the first match ends the search for that file.
                    if(file.getName().toLowerCase().startsWith(mLasLayerName.toLowerCase())) {
                        containsMlas = true;
                        break;
                    }
                }
            }
        }

        return containsMlas;
    }

    private boolean isMlasFile(File file) {
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(MLAS_FILE_EXTENSION);
    }
}
