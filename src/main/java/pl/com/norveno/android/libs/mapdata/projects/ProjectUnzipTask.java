/*
 * Extracts a project zip archive on a background thread into a folder named after the project
 * under the configured projects path, reporting percentage progress and the outcome to the hosting
 * Activity through ProjectTaskFeedback. The constructor binds the Activity via updateContext, and
 * onPreExecute shows 0%. doInBackground streams each entry to disk, publishing progress measured
 * against contentSize, and onProgressUpdate forwards only changed percentages. onPostExecute
 * delivers the ProjectTaskResult tagged UNZIP_TASK. Every entry path is checked with
 * isInsideDirectory before anything is written for it.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectUnzipTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {
    private static final ProjectTaskTag TAG = ProjectTaskTag.UNZIP_TASK;
    private static final int BUFFER_SIZE = 1024;
    private Activity activity;
    private ProjectTaskFeedback feedback;
    /**
     * Last percentage forwarded to the feedback; repeated values from successive buffer reads are
     * dropped by onProgressUpdate.
     */
    private int lastPercent = 0;
    private final String projectName;

    public ProjectUnzipTask(Activity activity, String project) {
        updateContext(activity);
        projectName = project;
    }

    /**
     * Rebinds both the Activity used for string lookups and the feedback target; the cast throws
     * ClassCastException if the Activity does not implement ProjectTaskFeedback.
     */
    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        feedback = (ProjectTaskFeedback) activity;
    }

    @Override
    protected void onPreExecute() {
        if(null != feedback)
            feedback.updateProgress(String.format(Locale.ENGLISH,
                    activity.getString(R.string.project_unzip_in_progress), 0));
        super.onPreExecute();
    }

    /**
     * A successful result carries the project name and a failed one carries a localized error
     * message; an I/O or zip error after some entries were written leaves those files in place.
     */
    @Override
    protected ProjectTaskResult doInBackground(File... f) {
        File file = f[0];
        File directory = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        boolean result = false;
        String errorMessage = null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            boolean unzipping = true;
            try {
                // Total uncompressed size of the archive's entries, used as the progress
                // denominator; for example, 1024 bytes written out of 4096 total publishes 25.
                long contentSize = contentSize(file);
                long eLength = 0;
                byte data[] = new byte[BUFFER_SIZE];
                while (unzipping) {
                    if ((entry = zis.getNextEntry()) != null) {
                        File extractedEntry = new File(directory, entry.getName());
                        // The canonical-path check rejects entries whose names resolve outside the
                        // project folder, such as ones containing ..; throwing ZipException ends
                        // extraction and reports failure.
                        if (!isInsideDirectory(directory, extractedEntry)) {
                            throw new ZipException("Entry outside target directory: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            extractedEntry.mkdirs();
                        } else {
                            // Parent folders are created on demand because an archive may list a
                            // file before its directory entry, or without one.
                            if (!extractedEntry.getParentFile().exists()) {
                                extractedEntry.getParentFile().mkdirs();
                            }
                            FileOutputStream fos = new FileOutputStream(extractedEntry);
                            try {
                                int count;
                                while ((count = zis.read(data)) != -1) {
                                    fos.write(data, 0, count);
                                    eLength += count;
                                    publishProgress((int) (100 * eLength / contentSize));
                                }
                            } finally {
                                fos.close();
                            }
                            zis.closeEntry();
                        }
                    } else {
                        unzipping = false;
                    }
                }
            } finally {
                zis.close();
            }
            // The source archive is removed only when it sits in the app cache, so an archive
            // picked from elsewhere stays on disk.
            if (FileHelper.isThisFileInCache(activity, file))
                FileHelper.justDeleteItProperly(file);
            result = true;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            errorMessage = activity.getString(R.string.project_unzip_failed);
        } catch (ZipException e) {
            e.printStackTrace();
            errorMessage = activity.getString(R.string.project_unzip_failed);
        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = activity.getString(R.string.project_unzip_failed);
        }
        if (result)
            return new ProjectTaskResult(true, projectName);
        else
            return new ProjectTaskResult(false, errorMessage);
    }

    /**
     * Canonical paths resolve .. and links before comparing. Appending the separator to the base
     * stops a sibling such as /p/ab2 from matching base /p/ab; base /p/ab with entry ../x gives
     * /p/x, which fails the check.
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String base = directory.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Opens the archive a second time through ZipFile to sum each entry's declared uncompressed
     * size before streaming starts.
     */
    private long contentSize(File file) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            long result = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                result += ze.getSize();
            }
            return result;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Percentages above 100 are ignored, so the display stays in range if the declared sizes are
     * smaller than the bytes actually streamed.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (null != feedback)
            if (progress[0] != lastPercent && progress[0] <= 100) {
                lastPercent = progress[0];
                feedback.updateProgress(String.format(activity.getString(R.string.project_unzip_in_progress), progress[0]));
            }
    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if (null != feedback)
            feedback.taskFinished(TAG, result);
    }

}
