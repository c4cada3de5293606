/*
 * Copies the content behind one URI into a fixed destination file on a background thread and
 * reports each stage to an ImportGpkgTaskHandler. onPreImport runs first. Progress percentages
 * then flow through publishProgress into onImportUpdate, and onPostImport receives the destination
 * file, or null if the copy threw IOException. The handler also supplies the ContentResolver used
 * to read and size the source, and updateActivity can swap it while the task runs.
 */
package pl.com.norveno.android.amldata.geopackage;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;

public class CopyGpkgTask extends AsyncTask<Uri, Integer, File> {

    /**
     * Not final, because updateActivity may replace it; each callback reads the field when it
     * fires, so it reaches whichever handler is current at that moment.
     */
    private ImportGpkgTaskHandler handler;
    /**
     * The same file is the copy target and the success result, so a later task for the same path
     * writes into it again.
     */
    private final File extDstFile;


    public CopyGpkgTask(ImportGpkgTaskHandler gpkm, File extDst){
        updateActivity(gpkm);
        this.extDstFile = extDst;
    }

    public void updateActivity(ImportGpkgTaskHandler gpkm){
        this.handler = gpkm;
    }

    @Override
    protected void onPreExecute() {
        handler.onPreImport();
    }

    @Override
    protected File doInBackground(Uri... uris) {

        try {
            FileHelper
                    .copyWithProgress(
                            handler.getContentResolver(),
                            uris[0],
                            extDstFile,
                            FilePickerHelper.getFileSize(handler.getContentResolver(), uris[0]),
                            new StreamHelper.CopyProgress() {

                                @Override
                                public void publishProgress(long processedBytesCount, Long totalBytesCount) {
                                    // A null total means the source size is unknown, so progress
                                    // is published with no values and onImportUpdate receives an
                                    // empty array.
                                    if (totalBytesCount == null) {
                                        CopyGpkgTask.this.publishProgress();
                                    } else {
                                        // Integer percentage, for example 512 of 2048 bytes gives
                                        // 51200 / 2048 = 25, and the result is clamped to 0..100
                                        // below.
                                        int p = Long.valueOf((processedBytesCount * 100) / totalBytesCount).intValue();
                                        if (p < 0) {
                                            p = 0;
                                        }
                                        if (p > 100) {
                                            p = 100;
                                        }
                                        CopyGpkgTask.this.publishProgress(p);
                                    }

                                }
                            });
        } catch (IOException ex) {
            ex.printStackTrace();
            // The null result is how onPostImport learns that the copy failed.
            return null;
        }
        return extDstFile;
    }

    @Override
    protected void onPostExecute(File savedFile) {
        handler.onPostImport(savedFile);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handler.onImportUpdate(values);
    }
}
