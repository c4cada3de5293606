/*
 * Shared base for IntentService importers that unpack a zip package and report progress and
 * results through LocalBroadcastManager intents. Subclasses call prepareExtractPlace to get an
 * emptied folder in the cache and pass it to unzipFile. They then use getHelper for the metadata
 * database and the broadcast helpers to signal layer progress, success or an ErrorCode. The
 * database helper is held per instance and released in onDestroy through cleanup, while the
 * DOING_WORK flag is static and so is shared by every subclass in the process.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Klasa bazowa dla serwisów odpowiedzialnych za import danych z paczki zip
 */
public abstract class ImporterServiceBase extends IntentService {

    public static final String ZIP_FILE_EXTENSION = "zip";
    public static final String IMPORT_FINISHED = "importFinished";
    public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
    public static final String IMPORT_FINISH_IS_FILE_EXTRACTED = "importFinishIsFileExtracted";
    public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";
    public static final String IMPORTING_LAYER_KEY = "importingLayer";
    public static final String ERROR_CODE_KEY = "errorCode";

    public static final String IMPORT_INFO = "importInfo";
    public static final String IMPORT_STATUS_ACTION = "importProgressAction";
    public static final String IMPORT_MESSAGE = "importMessage";

    private static final String TEMP_DIR = "paczki_mlas";

    /**
     * Static, so isCurrentlyRunning answers for any importer subclass, not just one instance.
     */
    protected static AtomicBoolean DOING_WORK = new AtomicBoolean();

    public static boolean isCurrentlyRunning() {
        return DOING_WORK.get();
    }

    public ImporterServiceBase(String name) {
        super(name);
    }

    private MetaDatabaseHelper metaDatabaseHelper;

    public static class ErrorCode {
        public static final String ENCODING_ERROR = "encodingError";
        public static final String INVALID_SHAPE_ERROR = "invalidShapeError";
        public static final String GENERAL_ERROR = "generalError";
    }

    /**
     * Acquires the ORMLite helper on first use and caches it, so a service instance holds at most
     * one reference, which cleanup releases.
     */
    protected MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    /**
     * Nulling the field after release stops a second cleanup call from releasing again and lets
     * getHelper acquire afresh.
     */
    protected void cleanup() {
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    protected void clearZipExtractedData(File extractedDirectory) {
        if ((extractedDirectory != null) && (extractedDirectory.exists())) {
            FileHelper.deleteDirectoryWithContent(extractedDirectory);
        }
    }


    protected void clearDownloadedFile(File fileToRemove) {
        if ((fileToRemove != null) && (fileToRemove.exists())) {
            fileToRemove.delete();
        }
    }

    // Sprawdza tylko rozszerzenie pliku, bez sprawdzania mime-type
    protected boolean isZipFile(File file) {
        // The extension is compared ignoring case, so "MAP.ZIP" also passes.
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXTENSION);
    }

    protected abstract void unzipProgressCallback(int currentPage, int totalPage);


    /**
     * Wypakowuje zip i zwraca folder zawierający ostatni wypakowany wpis
     * @param zipUri sciezka do zipa
     * @param extractPlace folder zwrócony przez {@link #prepareExtractPlace(String)}
     */
    protected File unzipFile(ContentResolver resolver, Uri zipUri, File extractPlace) throws IOException {
        // Entries are written in stream order. For a file entry, missing parent folders are
        // created first because a zip need not list directory entries before their files.
        InputStream input = resolver.openInputStream(zipUri);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(input));
        File lastExtracted = null;
        try {
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            String extractPlacePath = extractPlace.getCanonicalPath();
            while ((ze = zipInputStream.getNextEntry()) != null) {
                lastExtracted = new File(extractPlace, ze.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // extractPlace and is rejected. Requiring the separator after the prefix stops a
                // sibling such as ".../forest2/a" from matching ".../forest".
                String entryPath = lastExtracted.getCanonicalPath();
                if (!entryPath.equals(extractPlacePath)
                        && !entryPath.startsWith(extractPlacePath + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }
                if (!ze.isDirectory()) {
                    if(!lastExtracted.getParentFile().exists()) {
                        lastExtracted.getParentFile().mkdirs();
                    }
                    FileOutputStream entryOutput = new FileOutputStream((lastExtracted));

                    try {
                        int len = 0;
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            entryOutput.write(buffer, 0, len);
                        }

                    } finally {
                        entryOutput.close();
                    }
                    // Only file entries are closed explicitly here; getNextEntry closes the
                    // previous entry in any case.
                    zipInputStream.closeEntry();
                } else {
                    lastExtracted.mkdirs();
                }
            }
        } finally {
            zipInputStream.close();
        }
        // This is reached only after the stream is closed; a zip with no entries leaves
        // lastExtracted null.
        if(lastExtracted == null){
            throw new InvalidZipFileException();
        }
        // The result depends on the last entry: "data/a.shp" gives extractPlace/data, while a
        // final directory entry "data/" gives extractPlace itself.
        return lastExtracted.getParentFile();
    }

    /**
     * Zwraca folder do którego wypakuje pliki z zipa
     * @param zipName nazwa zipa
     */
    protected File prepareExtractPlace(String zipName) {
        // The external cache is used when available, otherwise the internal cache, giving a path
        // like <cache>/paczki_mlas/<folder named from zipName via getFileWithoutExtension>.
        File extractingPackageSpace = (getApplicationContext().getExternalCacheDir() == null ?
                getApplicationContext().getCacheDir() : getApplicationContext().getExternalCacheDir());
        File extractPlace = new File(extractingPackageSpace, TEMP_DIR);
        extractPlace = new File(extractPlace, FileHelper.getFileWithoutExtension(zipName));
        // Any earlier extraction of the same package is removed so stale files don't mix with the
        // new ones.
        if(extractPlace.exists()){
            FileHelper.deleteDirectoryWithContent(extractPlace);
        }
        extractPlace.mkdirs();
        return extractPlace;
    }



    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Receivers of IMPORT_FINISHED tell failure apart by IMPORT_SUCCESSFUL_KEY being false;
     * errorCode is expected to be one of the ErrorCode strings.
     */
    protected void failWithErrorCode(String errorCode) {
        Intent returnIntent = new Intent(IMPORT_FINISHED);
        returnIntent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        returnIntent.putExtra(ERROR_CODE_KEY, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }

    protected void onImportingLayer(String layerMessage) {
        Intent importInfoIntent = new Intent(IMPORT_INFO);
        // The literal key equals IMPORTING_LAYER_KEY.
        importInfoIntent.putExtra("importingLayer", layerMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(importInfoIntent);
    }

    protected void onImportSuccessful() {
        Intent returnIntent = new Intent(IMPORT_FINISHED);
        returnIntent.putExtra(IMPORT_SUCCESSFUL_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }

    protected void onImportWithPackageSuccessful() {
        // This is sent on IMPORT_STATUS_ACTION rather than IMPORT_FINISHED, so only receivers
        // registered for the status action see this success.
        Intent returnIntent = new Intent(IMPORT_STATUS_ACTION);
        returnIntent.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, true);
        returnIntent.putExtra(IMPORT_FINISH_RESULT_PARAM, true);
        returnIntent.putExtra(IMPORT_SUCCESSFUL_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }

    protected void broadcastEvent(String eventName) {
        Intent returnIntent = new Intent(eventName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }

    protected void broadcastEventWithMessage(String eventName, String message) {
        Intent returnIntent = new Intent(eventName);
        // Listeners read the text under IMPORT_MESSAGE.
        returnIntent.putExtra(IMPORT_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(returnIntent);
    }

}
