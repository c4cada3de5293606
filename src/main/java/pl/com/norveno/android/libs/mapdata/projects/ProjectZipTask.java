/*
 * Packs a project folder into a zip named after the folder in the app's external cache directory
 * on a background thread, reporting percentage progress and the result to the hosting Activity
 * through ProjectTaskFeedback. doInBackground gets a map from source file to entry name from
 * ProjectHelper. It then swaps the meta database for the file returned by
 * MetaProjectEditor.prepareMetaWithoutExternalGpkg, and zipFiles writes each map entry in
 * insertion order. Afterwards the folder of the swapped-in meta database is deleted when it lies
 * under the cache path. onPostExecute passes the result tagged ZIP_TASK.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectZipTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {
    private static final ProjectTaskTag TAG = ProjectTaskTag.ZIP_TASK;
    private static final int BUFFER = 2048;

    private Activity activity;
    private ProjectTaskFeedback feedback;
    private int lastPercent = 0;

    public ProjectZipTask(Activity activity) {
        updateContext(activity);
    }

    @Override
    public void updateContext(Activity activity) {
        this.activity = activity;
        feedback = (ProjectTaskFeedback) activity;
    }

    @Override
    protected void onPreExecute() {
        if(null != feedback)
            feedback.updateProgress(String.format(Locale.ENGLISH,
                    activity.getString(R.string.project_zip_in_progress), 0));
        super.onPreExecute();
    }

    @Override
    protected ProjectTaskResult doInBackground(File... f) {

        File directory = f[0];

        // Keys are source files on disk; values are the entry names they get inside the archive.
        final LinkedHashMap<File, String> files = ProjectHelper.prepareListOfProjectFilesToZip(activity.getResources(), directory);

        try {
            // Must run before zipFiles so that the archive receives the replacement meta database
            // rather than the original one.
            removeExternalGpkgLayers(files);
            return zipFiles(directory.getName(), files);
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed));
        }finally {
            // Runs after either return. By then the map holds the replacement meta database, and
            // that file's whole parent folder is removed only when the file lies under the cache
            // path.
            File metaDb = pickMetaDbFile(files);
            if(metaDb.exists() && metaDb.getAbsolutePath().startsWith(AppProperties.getInstance().getCachePath())){
                FileHelper.deleteDirectoryWithContent(metaDb.getParentFile());
            }
        }
        return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed));
    }


    /**
     * The replacement is keyed under the same entry name as the configured meta database file;
     * because LinkedHashMap appends new keys, it becomes the last entry written.
     */
    private void removeExternalGpkgLayers(LinkedHashMap<File, String> files) throws IOException, SQLException {
        File metaDb = pickMetaDbFile(files);
        File guestMetaDb = MetaProjectEditor.prepareMetaWithoutExternalGpkg(activity, metaDb);
        files.remove(metaDb);
        //Podmieniamy db
        files.put(guestMetaDb, new File(AppProperties.getInstance().getMetaDbPath()).getName());
    }

    /**
     * Matches entry names case-insensitively against the meta database file name and returns the
     * first hit in insertion order, or null when none matches.
     */
    private File pickMetaDbFile(LinkedHashMap<File, String> files) {
        for(File file : files.keySet()){
            if(files.get(file).equalsIgnoreCase((new File(AppProperties.getInstance().getMetaDbPath()).getName()))){
                return file;
            }
        }
        return null;
    }

    /**
     * An existing archive with the same name is deleted first; otherwise its parent folders are
     * created. A successful result carries the archive's absolute path.
     */
    private ProjectTaskResult zipFiles(String zipName, LinkedHashMap<File, String> files) {
        int count;
        FileOutputStream dest;
        try {
            zipName += ".zip";
            File zipFile = new File(activity.getExternalCacheDir(), zipName);
            if(zipFile.exists()){
                zipFile.delete();
            }
            else {
                zipFile.getParentFile().mkdirs();
            }

            dest = new FileOutputStream(new File(zipFile.getPath()));
            ZipOutputStream writeZipStr = new ZipOutputStream(new BufferedOutputStream(dest));
            BufferedInputStream readStream = null;
            try {
                byte data[] = new byte[BUFFER];
                long output = 0;
                long compressedContentSize = 0;
                // Progress is measured against the total source size; with files of 3000 and 1000
                // bytes, reading 2048 bytes publishes 2048*100/4000 = 51.
                for( File zipFileName : files.keySet()){
                    compressedContentSize += zipFileName.length();
                }

                for(File zipFileName : files.keySet()){
                    FileInputStream fi = new FileInputStream(zipFileName);
                    readStream = new BufferedInputStream(fi, BUFFER);
                    ZipEntry readEntry = new ZipEntry(files.get(zipFileName));
                    writeZipStr.putNextEntry(readEntry);
                    while ((count = readStream.read(data, 0, BUFFER)) != -1) {
                        writeZipStr.write(data, 0, count);
                        output += count;
                        publishProgress((int) ((output * 100) / compressedContentSize));
                    }
                    writeZipStr.closeEntry();
                    readStream.close();
                }
            } finally {
                writeZipStr.close();
                dest.close();
                // Closes the last input stream in case an exception left the loop before that
                // stream's own close.
                if (readStream != null)
                    readStream.close();
            }
            return new ProjectTaskResult(true, zipFile.getAbsolutePath());

        } catch(FileNotFoundException fnfe){
            fnfe.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed_no_req_files));
        } catch (IOException e) {
            e.printStackTrace();
            return new ProjectTaskResult(false, activity.getString(R.string.project_zip_failed));
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if(null != feedback)
            if(progress[0] != lastPercent && progress[0] <= 100) {
                lastPercent = progress[0];
                feedback.updateProgress(String.format(activity.getString(R.string.project_zip_in_progress), progress[0]));
            }
    }

    @Override
    protected void onPostExecute(ProjectTaskResult result) {
        if(null != feedback)
            feedback.taskFinished(TAG, result);
    }
}
