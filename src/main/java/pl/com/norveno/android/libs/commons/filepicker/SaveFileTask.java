/*
 * Copies data between a local File and a content URI on a background thread in 16 KB chunks, in
 * the direction given by the first SaveFileRequest. doInBackground validates the request and runs
 * downloadFile or uploadFile. Each returns null on success or a FAILURE result with a Polish
 * message, and success is then wrapped into a SaveFileResult. Progress percentages and the final
 * result reach SaveFileFeedback on the main thread. Each of those calls is skipped once the task
 * is cancelled. updateContext swaps the resolver and the feedback that these steps share.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;

class SaveFileTask extends AsyncTask<SaveFileRequest, SaveFileTaskProgress, SaveFileResult> {
    private static final int BUFFER_SIZE = 16 * 1024; //16 KB
    private ContentResolver contentResolver;
    private SaveFileFeedback feedback;

    long timeBetweenBroadcasts = 1000; //ms
    long lastBroadcastTime = 0;
    long lastBroadcastedSize = 0;

    public SaveFileTask(ContentResolver contentResolver, SaveFileFeedback feedback) {
        updateContext(contentResolver, feedback);
    }

    /**
     * Both fields are read when needed, so streams opened and callbacks made after a swap use the
     * new objects.
     */
    public void updateContext(ContentResolver contentResolver, SaveFileFeedback feedback) {
        this.contentResolver = contentResolver;
        this.feedback = feedback;
    }

    @Override
    protected void onPreExecute() {
        if(!isCancelled())
            feedback.onPreExecute();
    }

    @Override
    protected SaveFileResult doInBackground(SaveFileRequest... params) {

        //WALIDACJA PARAMÓW
        SaveFileResult errorResult = validateInputParams(params);
        // An invalid request ends the task with FAILURE and a null message, while a missing
        // request throws instead.
        if(errorResult != null){
            return errorResult;
        }

        lastBroadcastTime = System.currentTimeMillis();

        SaveFileResult transferErrorResult = null;
        SaveFileResult successResult = null;

        // Only params[0] is used, and any further requests are ignored.
        switch (params[0].direction){
            case DOWNLOAD_FILE:
                transferErrorResult = downloadFile(params[0].sourceUri, params[0].destinationFile);
                if(transferErrorResult == null)
                    successResult = new SaveFileResult(SaveFileResult.SaveFileResultEnum.SUCCESS, null, params[0].destinationFile);
                break;
            case UPLOAD_FILE:
                transferErrorResult = uploadFile(params[0].sourceFile, params[0].destinationUri);
                if(transferErrorResult == null)
                    successResult = new SaveFileResult(SaveFileResult.SaveFileResultEnum.SUCCESS, null);
                break;
            default:
                throw new IllegalStateException("SaveFileTaskDirection inconsistent");
        }

        if(transferErrorResult != null)
            return transferErrorResult;

        return successResult;
    }

    /**
     * Progress uses File.length() as the total, so an empty file publishes nothing because the
     * loop never runs.
     */
    private SaveFileResult uploadFile(File inputFile, Uri destUri) {
        InputStream inputStream;
        Long totalSize;
        totalSize = inputFile.length();
        try {
            inputStream = new FileInputStream(inputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }

        OutputStream outputStream;
        try {
            outputStream = contentResolver.openOutputStream(destUri);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        }
        // openOutputStream may return null, which is reported as a failure to open the output.
        if (outputStream == null) {
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        } else {
            try {
                long copiedSize = 0;
                byte[] buffer;

                buffer = new byte[BUFFER_SIZE];
                int numRead = 0;

                while ((numRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, numRead);
                    copiedSize += numRead;
                    calcAndBroadcastProgress(totalSize, copiedSize);

                    // Cancellation stops after the current chunk. What was written is still
                    // flushed and closed, and the method returns null.
                    if(isCancelled())
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
            }
        }

        try {
            outputStream.flush();
            outputStream.close();

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }
        return null;
    }

    /**
     * The source is opened before FileHelper.justDeleteItProperly is applied to the destination,
     * so an unreadable URI returns before the output file is touched.
     */
    private SaveFileResult downloadFile(Uri uri, File outputFile) {

        //OPEN INPUT STREAM FOR READING PICKED FILE
        InputStream inputStream;
        try {
            inputStream = contentResolver.openInputStream(uri);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }
        if (inputStream == null) {
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wejściowego");
        }

        FileHelper.justDeleteItProperly(outputFile);

        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        //GET file size
        Integer totalSizeTemp = FilePickerHelper.getFileSize(contentResolver, uri);
        Long totalSize;
        if(totalSizeTemp != null)
            totalSize = Long.valueOf(totalSizeTemp);
        else
            totalSize = null;

        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(outputFile);
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się otworzyć pliku wyjściowego");
        }

        try {
            long copiedSize = 0;
            byte[] buffer;

            buffer = new byte[BUFFER_SIZE];
            int numRead = 0;

            while ((numRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numRead);
                copiedSize += numRead;

                if(totalSize != null)
                    calcAndBroadcastProgress(totalSize, copiedSize);

                if(isCancelled()) {
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }
        try {
            outputStream.flush();
            outputStream.close();

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, "Nie udało się zapisać pliku");
        }
        // A cancelled download passes its partial output to FileHelper.justDeleteItProperly and
        // still returns null.
        if(isCancelled()) {
            FileHelper.justDeleteItProperly(outputFile);
        }
        return null;
    }

    /**
     * Only the first progress value is forwarded, and updates after a cancel are dropped.
     */
    @Override
    protected void onProgressUpdate(SaveFileTaskProgress... values) {
        if(!isCancelled())
            feedback.onProgressChanged(values[0]);
    }

    @Override
    protected void onPostExecute(SaveFileResult result) {
        if(!isCancelled())
            feedback.onPostExecute(result);
    }

    /**
     * Computes the integer percent of copied bytes over the total, capped at 100 when more bytes
     * arrive than reported. For example, a total of 40000 with 32768 copied gives 3276800 / 40000
     * = 81.
     */
    private void calcAndBroadcastProgress(Long totalSize, long copiedSize) {
        if(totalSize == null)
            return;
        int progress = (int) (copiedSize*100L / totalSize);
        if(progress > 100)
            progress = 100;

        publishProgress(new SaveFileTaskProgress(progress, null, null));
    }

    /**
     * A null or empty array throws, and only the first request is checked.
     */
    private SaveFileResult validateInputParams(SaveFileRequest[] params) {
        if(params == null || params.length == 0)
            throw new IllegalArgumentException("No input params");

        if(!params[0].isValid()) {
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, null);
        }

        return null;
    }
}
