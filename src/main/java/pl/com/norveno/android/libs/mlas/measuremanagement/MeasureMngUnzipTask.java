/*
 * Extracts a zip archive on a background thread into a new, randomly named folder under the app
 * cache, and reports percentage progress and a final result to a feedback object. onPreExecute
 * locks the screen orientation. doInBackground writes the entries and publishes formatted progress
 * strings, which onProgressUpdate passes on. onPostExecute may delete the source archive, unlocks
 * the orientation and reports the result with this task's tag. The activity and feedback fields
 * are read by both the UI callbacks and the background work, and updateContext replaces them.
 */
package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlas.R;

public class MeasureMngUnzipTask extends AsyncTask<File, String, MeasureMngTaskResult> implements
    MeasureMngCommonTask {

  /**
   * Passed to onTaskFinish so the feedback receiver can tell which task finished.
   */
  private static MeasureMngTaskTag TAG = MeasureMngTaskTag.UNZIP_TASK;
  /**
   * When true, onPostExecute deletes the input archive, but only if FileHelper reports that it
   * lies in the app cache.
   */
  private boolean removeAfterUnzip;
  private AppCompatActivity activity;
  private MeasureMngTaskFeedback measureMngFeedback;

  public MeasureMngUnzipTask(AppCompatActivity context, MeasureMngTaskFeedback feedback,
      boolean removeAfterUnzip) {
    this.removeAfterUnzip = removeAfterUnzip;
    updateContext(context, feedback);
  }

  /**
   * Later callbacks and the background work read these fields, so the activity given here is the
   * one used for strings, cache folders and orientation from then on.
   */
  @Override
  public void updateContext(AppCompatActivity context, MeasureMngTaskFeedback feedback) {
    this.activity = context;
    this.measureMngFeedback = feedback;
  }

  @Override
  protected void onPreExecute() {
    ScreenOrientationHelper.lockScreenOrientation(activity);
    super.onPreExecute();
  }

  @Override
  protected MeasureMngTaskResult doInBackground(File... inZipFile) {
    File unzippedDir;
    try {
      // The external cache is preferred, and the internal cache is used when getExternalCacheDir
      // returns null.
      File cacheDir = activity.getExternalCacheDir();
      if (cacheDir == null) {
        cacheDir = activity.getCacheDir();
      }

      // A random UUID with its dashes removed gives a 32-character hex folder name, and a leftover
      // folder with that name is wiped first.
      unzippedDir = new File(cacheDir, UUID.randomUUID().toString().replace("-", ""));
      if (unzippedDir.exists()) {
        FileHelper.deleteDirectoryWithContent(unzippedDir);
      }
      unzippedDir.mkdirs();

      // Entries are read in order from the ZipInputStream, and the ZipFile is opened only to get
      // the entry count for progress.
      FileInputStream fileInputStream = new FileInputStream(inZipFile[0]);
      ZipInputStream input = new ZipInputStream(new BufferedInputStream(fileInputStream));
      ZipFile zip = new ZipFile(inZipFile[0]);
      int maxNumOfEntries = zip.size();
      int counter = 0;
      try {
        ZipEntry zipEntry;
        byte data[] = new byte[1024];

        while ((zipEntry = input.getNextEntry()) != null) {
          File unzipped = new File(unzippedDir, zipEntry.getName());
          // The canonical path resolves ".." segments, so an entry that resolves outside
          // unzippedDir stops extraction with a SecurityException, which none of the catch blocks
          // below handle.
          String unzippedCanonicalPath = unzipped.getCanonicalPath();
          if (!unzippedCanonicalPath.startsWith(unzippedDir.getAbsolutePath())) {
            throw new SecurityException(
                "Traversal Zip Path    canonical: " + unzippedCanonicalPath + "   target: " + unzippedDir.getAbsolutePath());
          }

          if (zipEntry.isDirectory()) {
            unzipped.mkdirs();
          } else {

            // The parent folders are created because an archive may list a file without listing
            // its folder as a separate entry.
            if (!unzipped.getParentFile().exists()) {
              unzipped.getParentFile().mkdirs();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(unzipped);
            try {
              int count;
              // read returns -1 at the end of the current entry, not of the whole archive, so this
              // loop copies exactly one entry.
              while ((count = input.read(data)) != -1) {
                fileOutputStream.write(data, 0, count);
              }
            } finally {
              fileOutputStream.close();
            }
            input.closeEntry();
          }
          counter++;
          // Folder entries count too, and integer division rounds down, so entry 3 of 12 gives 25
          // and entry 5 of 12 gives 41.
          int percentageProgress = 100 * counter / maxNumOfEntries;
          publishProgress(String.format(Locale.ENGLISH, activity.getString(
              R.string.measurement_import_zip_extract_progress_format),
              percentageProgress));
        }
      } finally {
        input.close();
      }
    } catch (FileNotFoundException e) {
      // Each failure returns an unsuccessful result with a localized message and the original
      // archive, so onPostExecute can still apply the delete rule.
      e.printStackTrace();
      return new MeasureMngTaskResult(false,
          activity.getString(R.string.import_data_service_unzip_failed),
          inZipFile[0]);
    } catch (ZipException e) {
      e.printStackTrace();
      return new MeasureMngTaskResult(false,
          activity.getString(R.string.import_data_service_unzip_failed),
          inZipFile[0]);
    } catch (IOException e) {
      e.printStackTrace();
      return new MeasureMngTaskResult(false,
          activity.getString(R.string.import_data_service_unzip_failed),
          inZipFile[0]);
    }
    // On success the result message holds the absolute path of the extracted folder rather than
    // display text.
    return new MeasureMngTaskResult(true, unzippedDir.getAbsolutePath(), inZipFile[0]);
  }

  @Override
  protected void onProgressUpdate(String... values) {
    // Only the first value is forwarded, because doInBackground publishes one string per call.
    measureMngFeedback.onTaskProgressChange(values[0]);
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPostExecute(MeasureMngTaskResult taskResult) {
    // This runs after both success and failure, since every result carries inFile.
    if (this.removeAfterUnzip && FileHelper.isThisFileInCache(activity, taskResult.inFile)) {
      FileHelper.justDeleteItProperly(taskResult.inFile);
    }
    ScreenOrientationHelper.unlockScreenOrientation(activity);
    measureMngFeedback.onTaskFinish(TAG, taskResult.success, taskResult.resultMsg);
    super.onPostExecute(taskResult);
  }


}
