/*
 * Extracts every .zip archive found in a directory into one folder under the app's external cache,
 * and reports progress and outcome through local broadcasts. onHandleIntent lists the archives and
 * passes each one to unzip, with the target folder from getTempDir. It sends a percentage
 * broadcast before the first archive and after each one. All broadcasts use one action, so a
 * receiver tells a progress update from the final report by which extra is present. Extraction
 * stops at the first archive that fails, earlier output stays in place, and the final report then
 * carries false.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MeasureDefExtractService extends IntentService {
    public static final String MEASURE_EXTRACT_SERVICE_RESULT_KEY = "MeasureDefExtractServiceResult";
    public static final String MEASURE_EXTRACT_SERVICE_PROGRESS_KEY = "MeasureDefExtractServiceProgress";
    public static final String MEASURE_EXTRACT_SERVICE_RESULT_DIR_KEY = "MeasureDefExtractServiceResultDir";

    public static final String MEASURE_EXTRACT_SERVICE_ZIP_PATH_KEY = "measureExtractServiceZipKey";
    public static final String MEASURE_EXTRACT_SERVICE_BROADCAST_KEY = "MeasureDefExtractServiceBroadcast";
    private static final String M_LAS_PRO_DPN_DIR = "mLasProDpn";
    private static String TAG = MeasureDefExtractService.class.getSimpleName();

    public MeasureDefExtractService() {
        super("MeasureDefExtractService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra names a directory that holds the archives, not a single zip file.
        final File zipDirPath = new File(intent.getStringExtra(MEASURE_EXTRACT_SERVICE_ZIP_PATH_KEY));
        final Intent broadcastIntent = new Intent(MEASURE_EXTRACT_SERVICE_BROADCAST_KEY);

        // Only the path suffix is checked, and the check is case-sensitive, so a name such as
        // DATA.ZIP is not picked up.
        File[] zipFiles = zipDirPath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(".zip");
            }
        });

        // With no directory or no archives, nothing is extracted, yet the final broadcast still
        // reports true.
        if (zipFiles == null || zipFiles.length == 0) {
            Log.e(TAG, "There are no zip files in that location, so what am I doing here?");
        } else {
            // Sends 0% first; with three archives the later updates are 33, 66 and 100.
            updateProgress(0, zipFiles.length);
            int filesUnziped = 0;
            try {
                for (File zipFile : zipFiles) {
                    unzip(zipFile.getAbsolutePath(), getTempDir());
                    updateProgress(++filesUnziped, zipFiles.length);
                }
            } catch (IOException | SecurityException e) {
                // A SecurityException from unzip's path check also lands here. Setting false here
                // is what stops the default below from reporting success.
                broadcastIntent.putExtra(MEASURE_EXTRACT_SERVICE_RESULT_KEY, false);
                e.printStackTrace();
            }
        }

        // Success is the default: true is written only when no failure flag was set above.
        if (broadcastIntent.getExtras() == null || !broadcastIntent.getExtras().containsKey(MEASURE_EXTRACT_SERVICE_RESULT_KEY)) {
            broadcastIntent.putExtra(MEASURE_EXTRACT_SERVICE_RESULT_KEY, true);
        }

        // The final report names the shared output folder on success and on failure alike, and the
        // contents of all archives are merged into that folder.
        broadcastIntent.putExtra(MEASURE_EXTRACT_SERVICE_RESULT_DIR_KEY, getTempDir());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void updateProgress(int complete, int total) {
        Intent intent = new Intent(MEASURE_EXTRACT_SERVICE_BROADCAST_KEY);
        // Integer percentage. The total is never zero here, because this is only reached with at
        // least one archive.
        intent.putExtra(MEASURE_EXTRACT_SERVICE_PROGRESS_KEY, (complete * 100) / total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    public String getTempDir() {
        // Recomputed on each call; the same folder is used for every archive and named in the
        // final broadcast.
        return new File(getExternalCacheDir(), M_LAS_PRO_DPN_DIR).getAbsolutePath();
    }

    /**
     * Unzip files to ``mySDCardDir`` directory
     *
     * @param zipfile     path to unzip
     * @param mySDCardDir desired target location
     * @throws IOException
     */
    public void unzip(String zipfile, String mySDCardDir) throws IOException {
        InputStream is;
        ZipInputStream zis;

        is = new FileInputStream(zipfile);
        zis = new ZipInputStream(is);


        ZipEntry ze;

        // Entries are handled in archive order. A file entry's parent folder must already exist,
        // created by an earlier directory entry, or FileOutputStream throws.
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                _dirChecker(mySDCardDir, ze.getName());
            } else {
                // Refuse entries that would be written outside the target directory
                final String canonicalPath = new File(mySDCardDir, ze.getName()).getCanonicalPath();
                // mySDCardDir must be given in canonical form, because the canonical entry path is
                // matched against it as a plain string prefix.
                if (!canonicalPath.startsWith(mySDCardDir)) {
                    throw new SecurityException(
                            "Traversal Zip Path    canonical: " + canonicalPath + "   target: " + mySDCardDir);
                }
                FileOutputStream fout = new FileOutputStream(new File(mySDCardDir, ze.getName()));

                // cteni zipu i zapis
                byte[] buffer = new byte[1024];
                int count;

                // Copies the current entry in 1 KB chunks; read returns -1 at the end of this
                // entry, not at the end of the archive.
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                zis.closeEntry();
                fout.close();
            }
        }

        zis.close();
    }

    private void _dirChecker(String rootDir, String path) {
        File f = new File(rootDir, path);

        // mkdirs also creates missing parents. Its result is not checked, so a failure only shows
        // later, when a file inside cannot be opened.
        if (!f.isDirectory()) f.mkdirs();
    }
}
