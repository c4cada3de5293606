/*
 * Unpacks a zip archive, read through a ContentResolver, into a directory on a background
 * AsyncTask, and reports percent progress and a final ExtractResult to an optional
 * ExtractFeedback. A caller builds the task with the output path, may set the overwrite flag, then
 * calls execute once with a ZipFileExtractTaskParams. The inner ExtractTask prepares the output
 * directory, streams each entry to disk and finishes through onExtractFinish, which stores the
 * result. The background thread appends created paths to extractedDirsAndFiles and sets
 * errorDetails, and the getters expose these together with isExecuted and isFinished.
 */
package pl.com.norveno.android.libs.commons.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

final public class ZipFileExtractTask {

    /**
     * Absolute paths that this run created or wrote, in the order they were added. The output
     * directory appears only if this run had to make it.
     */
    private final ArrayList<String> extractedDirsAndFiles;
    private final String outputDirPath;
    private final Uri inputFileUri;

    /**
     * Defaults to true. The background thread reads it for each existing target file, so changing
     * it after execute can still affect a running extraction.
     */
    private boolean canOverwriteExistingFilesFlag = true;
    /**
     * Becomes non-null in execute, which makes isExecuted true and blocks a second execute.
     */
    private ExtractTask extractTask = null;

    /**
     * Set only on failure paths, to a readable reason. It stays null after SUCCESS or CANCELLED.
     */
    private String errorDetails = null;

    /**
     * Null until onExtractFinish runs from onPostExecute or onCancelled. It is assigned just
     * before the feedback is told, so isFinished is already true inside the callback.
     */
    private ExtractResult extractResult = null;

    public enum ExtractResult {
        SUCCESS,
        CANCELLED,
        FAILED_ON_ZIP_FILE,
        FAILED_ON_OUTPUT,
        FAILED_ON_IO_EXCEPTION,
        FAILED_ON_ZIP_EXCEPTION,
        FAILED_ON_OVERWRITE_SETTING
    }

    /**
     * AsyncTask delivers both callbacks on the main thread: a percentage for each progress step,
     * and one finish call per run carrying this task and its result.
     */
    public interface ExtractFeedback {

        void onExtractFinish(ZipFileExtractTask task, ExtractResult result);

        void onExtractProgress(int percent);
    }

    /**
     * A null uri, or a null or empty output path, throws IllegalArgumentException before any state
     * is built.
     */
    public ZipFileExtractTask(Uri inputFileUri, String outputDirPath) {

        if (inputFileUri == null) {
            throw new IllegalArgumentException("Zip input file uri cannot be empty.");
        }

        if (StringUtils.isNullOrEmpty(outputDirPath)) {
            throw new IllegalArgumentException("Output dir path cannot be empty.");
        }

        this.extractedDirsAndFiles = new ArrayList<>();

        this.inputFileUri = inputFileUri;
        this.outputDirPath = outputDirPath;

    }

    public boolean canOverwriteExistingFiles() {
        return canOverwriteExistingFilesFlag;
    }

    /**
     * params becomes the single varargs element that doInBackground insists on, and its feedback
     * is bound to the new ExtractTask. THREAD_POOL_EXECUTOR runs the extraction alongside other
     * AsyncTasks instead of queueing it on the default serial executor.
     */
    public void execute(ZipFileExtractTaskParams params) {
        if (isExecuted()) {
            throw new IllegalStateException("This instance can be executed only once.");
        }
        this.extractTask = new ExtractTask(params.extractFeedback);
        this.extractTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Returns the list itself, so entries keep appearing while extraction runs. Wait for
     * isFinished to get the full set.
     */
    public Collection<String> getExtractedDirsAndFiles() {
        return extractedDirsAndFiles;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getOutputDirPath() {
        return outputDirPath;
    }

    public boolean isExecuted() {
        return extractTask != null;
    }

    public boolean isFinished() {
        return this.extractResult != null;
    }

    public void setCanOverwriteExistingFiles(boolean canOverwriteExistingFilesFlag) {
        this.canOverwriteExistingFilesFlag = canOverwriteExistingFilesFlag;
    }

    final private class ExtractTask extends AsyncTask<ZipFileExtractTaskParams, Integer, ExtractResult> {

        /**
         * Chunk size used by copyStream. The streaming loop in extractZipEntries uses its own
         * 1024-byte buffer instead.
         */
        private static final int BUFFER_SIZE_DEFAULT = 64_000;

        private final ExtractFeedback extractFeedback;

        public ExtractTask(ExtractFeedback extractFeedback) {
            this.extractFeedback = extractFeedback;

        }

        @Override
        protected ExtractResult doInBackground(ZipFileExtractTaskParams... params) {

            if (params.length != 1) {
                throw new IllegalArgumentException("Task need one parameters to run: zipInputFilePath.");
            }

            File outputDir = new File(outputDirPath);

            // An existing directory is reused. A regular file at that path fails with
            // FAILED_ON_OUTPUT before the archive is opened.
            if (outputDir.exists()) {
                if (!outputDir.isDirectory()) {
                    errorDetails = "Output path reference a file, not directory.";
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
            } else {
                if (!outputDir.mkdirs()) {
                    errorDetails = "Output directory cannot be created.";
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
                // Listed only when this run created the directory, so the list names only what the
                // extraction produced.
                extractedDirsAndFiles.add(outputDir.getAbsolutePath());
            }

            return extractZipEntries(params[0].contentResolver, params[0].zipInputUri, outputDir);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled. The finish
         * callback therefore still fires once, with CANCELLED, whatever doInBackground returned.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            onExtractFinish(ExtractResult.CANCELLED);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (extractFeedback != null) {
                extractFeedback.onExtractProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(ExtractResult result) {
            super.onPostExecute(result);
            onExtractFinish(result);
        }

        /**
         * Common finish path for normal completion and for cancellation.
         */
        private void onExtractFinish(ExtractResult result) {

            extractResult = result;

            if (extractFeedback != null) {
                extractFeedback.onExtractFinish(ZipFileExtractTask.this, result);
            }

        }

        /**
         * Copies until read returns -1 at end of stream.
         */
        private void copyStream(InputStream input, OutputStream output) throws IOException {
            byte[] bytes = new byte[BUFFER_SIZE_DEFAULT];
            for (int length = input.read(bytes); length > 0; length = input.read(bytes)) {
                output.write(bytes, 0, length);
            }
        }

        /**
         * Reads the archive in order with ZipInputStream and writes each entry under outputDir. It
         * stops at the first exception, cancellation or refused overwrite. Files already written
         * stay on disk and stay in extractedDirsAndFiles. Exceptions become result codes with
         * errorDetails, and the streams are closed on every path.
         */
        private ExtractResult extractZipEntries(ContentResolver resolver,
                                                Uri zipInputUri, File outputDir) {
            ExtractResult result = ExtractResult.SUCCESS;
            InputStream is = null;
            ZipInputStream zis = null;
            try {
                is = resolver.openInputStream(zipInputUri);
                zis = new ZipInputStream(new BufferedInputStream(is));
                ZipEntry entry;
                File outputFile;
                // The canonical form resolves ".." segments and symlinks, so each entry's
                // canonical path is checked against it.
                String outputDirCanonicalPath = outputDir.getCanonicalPath();
                //FIXME: progress compares uncompressed bytes read with the compressed zip file size.
                Integer fileSize = FilePickerHelper.getFileSize(resolver, zipInputUri),
                        readEntriesTotalSize = 0;

                final byte[] buffer = new byte[1024];
                while ((entry = zis.getNextEntry()) != null) {

                    // Cancellation is checked only between entries, so an entry being written is
                    // finished before the loop stops.
                    if (isCancelled()) {
                        result = ExtractResult.CANCELLED;
                        break;
                    }

                    outputFile = new File(outputDir, entry.getName());
                    // Reject entries that would be written outside of the output directory
                    String outputFileCanonicalPath = outputFile.getCanonicalPath();
                    // Example: with outputDir /data/out, an entry named ../a.txt resolves to
                    // /data/a.txt and is rejected. Appending the separator also rejects a sibling
                    // such as /data/output, which a bare startsWith would accept. The ZipException
                    // ends in FAILED_ON_ZIP_EXCEPTION below.
                    if (!outputFileCanonicalPath.equals(outputDirCanonicalPath)
                            && !outputFileCanonicalPath.startsWith(outputDirCanonicalPath + File.separator)) {
                        throw new ZipException("Entry is outside of the output directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        // Directory entries only need the folder and are not added to
                        // extractedDirsAndFiles.
                        outputFile.mkdirs();
                    } else {
                        // An archive may list a file with no directory entry before it, so missing
                        // parents are created when needed.
                        if (!outputFile.getParentFile().exists()) {
                            outputFile.getParentFile().mkdirs();
                        }
                        // Existing files are kept when canOverwriteExistingFilesFlag is false, and
                        // written files are added to extractedDirsAndFiles.
                        if (outputFile.exists() && !canOverwriteExistingFilesFlag) {
                            errorDetails = "Overwriting existing files was disabled. It cannot write existing file: " +
                                    outputFile.getAbsolutePath();
                            result = ExtractResult.FAILED_ON_OVERWRITE_SETTING;
                            break;
                        }
                        FileOutputStream fos = new FileOutputStream(outputFile);
                        // The path is recorded once the file is opened (which truncates it), so a
                        // copy that later fails with IOException is still listed.
                        extractedDirsAndFiles.add(outputFile.getAbsolutePath());
                        try {
                            int len = 0;
                            // zis.read returns -1 at the end of the current entry, not the end of
                            // the archive, so this loop copies exactly one entry.
                            while ((len = zis.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                                if (fileSize != null && fileSize > 0) {
                                    readEntriesTotalSize += len;
                                    // The multiply by 100L happens in long arithmetic, so it
                                    // cannot overflow int. Example: 3000 bytes read against a
                                    // 12000-byte source publishes 25.
                                    publishProgress((int) (readEntriesTotalSize * 100L / fileSize));
                                }
                            }
                        } finally {
                            fos.close();
                        }
                    }
                    // Closes the current entry so that getNextEntry starts at the next header.
                    zis.closeEntry();

                }

            } catch (ZipException zipErr) {
                // ZipException is a subclass of IOException, so it must be caught first. Malformed
                // archives and rejected entry paths both report FAILED_ON_ZIP_EXCEPTION.
                errorDetails = "ZipException: Failed on entry: " +
                        null + StringUtils.NEW_LINE +
                        zipErr.toString();
                zipErr.printStackTrace();
                result = ExtractResult.FAILED_ON_ZIP_EXCEPTION;
            } catch (
                    IOException ioException) {
                errorDetails = "IOException: Failed on entry: " +
                        null + StringUtils.NEW_LINE +
                        ioException.toString();
                ioException.printStackTrace();
                result = ExtractResult.FAILED_ON_IO_EXCEPTION;
            } finally {
                try {
                    // Closing the ZipInputStream also closes the buffered stream and the
                    // underlying stream. is is closed on its own only when the zip wrapper was
                    // never built.
                    if (zis != null) {
                        zis.close();
                    } else if (is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return result;
        }

        /**
         * Sends a ZipFile entry to directory or file extraction according to isDirectory, and
         * returns that helper's result.
         */
        private ExtractResult extractZipEntry(File outputDir, ZipFile zipFile,
                                              ZipEntry entry) throws FileNotFoundException, IOException {
            ExtractResult result;
            if (entry.isDirectory()) {
                result = extractZipDirectory(outputDir, entry);
            } else {
                result = extractZipFile(outputDir, zipFile, entry);
            }
            return result;
        }

        @SuppressWarnings("deprecated")
        private ExtractResult extractZipFile(File outputDir, ZipFile zipFile,
                                             ZipEntry entry) throws FileNotFoundException, IOException {
            final File outputFile = new File(outputDir, entry.getName());

            if (!outputFile.getParentFile().exists()) {
                if (!outputFile.getParentFile().mkdirs()) {
                    errorDetails = "Cannot create output directory: " + outputFile.getParent();
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
                extractedDirsAndFiles.add(outputFile.getParent());
            }

            // The writability test runs first, so a read-only existing file reports
            // FAILED_ON_OUTPUT even when overwriting is disabled.
            if (outputFile.exists()) {
                if (!outputFile.canWrite()) {
                    errorDetails = "File cannot be written to: " + outputFile.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
                if (!canOverwriteExistingFilesFlag) {
                    errorDetails = "Overwriting existing files was disabled. It cannot write existing file: " +
                            outputFile.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OVERWRITE_SETTING;
                }
            }

            // append=false truncates any existing content. The path is recorded before the copy,
            // and nested finally blocks close both streams.
            final FileOutputStream outputStream = new FileOutputStream(outputFile, false);
            try {
                extractedDirsAndFiles.add(outputFile.getAbsolutePath());
                final InputStream inputStream = zipFile.getInputStream(entry);
                try {
                    copyStream(inputStream, outputStream);
                } finally {
                    inputStream.close();
                }
            } finally {
                outputStream.close();
            }
            return ExtractResult.SUCCESS;
        }

        /**
         * Creates and records a missing directory. Any path that already exists counts as SUCCESS
         * and is not listed.
         */
        private ExtractResult extractZipDirectory(File outputDir, ZipEntry entry) {
            final File outputFile = new File(outputDir, entry.getName());
            if (!outputFile.exists()) {
                if (!outputFile.mkdirs()) {
                    errorDetails = "Cannot create output directory: " + outputFile.getAbsolutePath();
                    return ExtractResult.FAILED_ON_OUTPUT;
                }
                extractedDirsAndFiles.add(outputFile.getAbsolutePath());
            }
            return ExtractResult.SUCCESS;
        }

    }
}
