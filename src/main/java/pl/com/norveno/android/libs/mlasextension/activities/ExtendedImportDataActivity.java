/*
 * Imports the survey data and OSM data found inside an unpacked package by searching its directory
 * tree for each. importSurveys runs MeasureMngImportTask on the survey directory, and the task's
 * callbacks drive a progress dialog and then a finish broadcast. importOSM starts
 * ImportOSMDataService either to import the OSM directory or, without one, to clean the OSM
 * layers. The survey directory and extraction flag survive recreation through the saved instance
 * state, which is restored before the superclass onCreate.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngTaskTag;

public class ExtendedImportDataActivity extends ImportDataActivity implements MeasureMngTaskFeedback {

  /**
   * The survey directory found by importSurveys, saved as an absolute path across recreation.
   */
  private File directoryName;
  /**
   * Sent in the finish broadcast so receivers know whether the package was extracted.
   */
  private boolean isFileExtracted;

  private static final String DIRECTORY_NAME = "directory_name";
  private static final String MEASUREMENT_DIR_NAME = "pomiary";
  private static final String OSM_DIR_NAME = "osm";
  private static final String IS_FILE_EXTRACTED = "is_file_extracted";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Bundle extras = getIntent().getExtras();
    // Restored before super.onCreate; without the directory key, directoryName stays null.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(DIRECTORY_NAME)) {
        directoryName = new File(savedInstanceState.getString(DIRECTORY_NAME));
      }
      isFileExtracted = savedInstanceState.getBoolean(IS_FILE_EXTRACTED);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean importSurveys(File unzippedPackagePath, boolean isFileExtracted) {
    this.isFileExtracted = isFileExtracted;
    MeasureMngImportTask measureMngImportTask = new MeasureMngImportTask(this, this, false);
    // Without a survey directory nothing runs and false is returned.
    directoryName = getSurveyFile(unzippedPackagePath.listFiles());
    if (directoryName != null) {
      measureMngImportTask.execute(directoryName);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean importOSM(File unzippedPackage) {
    File osmDirectory = getOsmDirectory(unzippedPackage.listFiles());
    if (osmDirectory != null) {
      final Intent importOSMServiceIntent = new Intent(this, ImportOSMDataService.class);
      importOSMServiceIntent.setAction("importUnzipedOSMPackage");
      importOSMServiceIntent.putExtra("importUnzipedOSMPackagePath",
              osmDirectory.getAbsolutePath());
      // In update-only mode the service is told to remove old data.
      if (super.updateOnlyMode) {
        importOSMServiceIntent.putExtra("dataRemoveOld", true);
      }
      startService(importOSMServiceIntent);
      return true;
    } else {

      // With no OSM directory the service cleans the OSM layers instead; both paths return true.
      final Intent cleanOsmIntent = new Intent(this, ImportOSMDataService.class);
      cleanOsmIntent.setAction("cleanOsmLayersAction");
      startService(cleanOsmIntent);
      return true;
    }
  }

  /**
   * Depth-first search returning the first directory whose name contains osm. It descends into
   * other directories except one named like the survey directory, ignoring case. A null listing,
   * which listFiles gives for a path it cannot list, returns null.
   */
  private File getOsmDirectory(File[] files) {
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory() && files[i].getName().contains(OSM_DIR_NAME)) {
          return files[i];
        } else if (files[i].isDirectory() && !files[i].getName().equalsIgnoreCase(MEASUREMENT_DIR_NAME)) {
          File osmDirectory = getOsmDirectory(files[i].listFiles());
          if (osmDirectory != null) {
            return osmDirectory;
          }
        }
      }
    }
    return null;
  }

  /**
   * Mirrors getOsmDirectory: returns the first directory whose name contains pomiary and skips
   * directories named osm in any case while descending, so root/export/pomiary2 is found through
   * export.
   */
  private File getSurveyFile(File[] files) {
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory() && files[i].getName().contains(MEASUREMENT_DIR_NAME)) {
          return files[i];
        } else if (files[i].isDirectory() && !files[i].getName().equalsIgnoreCase(OSM_DIR_NAME)) {
          File surveyDirectory = getSurveyFile(files[i].listFiles());
          if (surveyDirectory != null) {
            return surveyDirectory;
          }
        }
      }
    }
    return null;
  }

  @Override
  public void onTaskProgressChange(String progressValue) {
    updateMeasureMngProgressDialog(progressValue);
  }

  @Override
  public void onTaskFinish(MeasureMngTaskTag tag, boolean result, String message) {
    // The package's forest data is in whatever the surveys' result, so the import reports success;
    // a failed survey import shows its own message.
    if (!result) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    // The broadcast on importProgressAction carries the extraction flag stored by importSurveys.
    Intent importFinishIntent = new Intent("importProgressAction");
    importFinishIntent.putExtra("importFinishIsFileExtracted", isFileExtracted);
    importFinishIntent.putExtra("importFinishResultParam", AMLDatabaseImportResult.SUCCESS);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(importFinishIntent);

  }

  private void updateMeasureMngProgressDialog(String progressValue) {
    String info = progressValue;
    // Shows the dialog on the first progress value and updates its text after that.
    ProgressInfoDialogFragment.showOrUpdate(this, info);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The directory is saved only when one was found; onCreate checks for the key before
    // rebuilding the File.
    if (directoryName != null) {
      outState.putString(DIRECTORY_NAME, directoryName.getAbsolutePath());
    }
    outState.putBoolean(IS_FILE_EXTRACTED, isFileExtracted);
    super.onSaveInstanceState(outState);
  }

}
