/*
 * Backs up every measurement layer that holds geometries into one timestamped zip on external
 * storage. onHandleIntent runs on the IntentService worker thread and works in order: it selects
 * the layers, prepares the backups folder and a temp subfolder, and prunes old zips. It then
 * writes a structure file and a shape export for each layer into temp, zips the temp files that
 * belong to those layers, deletes temp and records the backup time. The directory and notification
 * fields are set by the prepare methods and setNotificationManager and are read by later steps, so
 * those methods must run first. Failures meant for the user go through a single notification;
 * other failures are only printed.
 */
package pl.com.norveno.android.libs.mlasextension.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.measuremanagement.MeasureMngExportHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementDataAutoBackupService extends IntentService {

    /**
     * Charset read once per service instance from the app properties; it is used for the attribute
     * length checks and for the shape export.
     */
    private final String encoding = AppProperties.getInstance().getMeasurementCharset();
    private final MeasureMngExportHelper measureMngExportHelper = new MeasureMngExportHelper();
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    /**
     * Set by prepareTempDir and prepareSurveysBackupsDir; both stay null until onHandleIntent
     * reaches those calls.
     */
    private File tempDir;
    private File statiSurveysBackupsDir;


    /**
     * Size in bytes of the read buffer and copy chunk used when zipping.
     */
    private static final int BUFFER = 2048;
    private static final String ZIP_EXTENSION = ".zip";
    private static final String CSV_EXTENTION = ".csv";
    private static final String SLD_EXTENTION = ".sld";
    private static final String STRUCTURE_EXTENTION = ".xml";
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
    private static final String BACKUP_MLAS_DIR = "mLas Pro";
    private static final String surveys_backups = "surveys backups";

    public MeasurementDataAutoBackupService() {
        super("MeasurementDataAutoBackupService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an AML database instance nothing can be exported, so the run ends with no
        // notification.
        if (AMLDatabase.getInstance() == null){
            return;
        }

        MetaDatabaseHelper metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        final ArrayList<Layer> layers = getLayers(metaDatabaseHelper);
        ArrayList<Layer> layersToBackup = getLayersToBackup(layers);
        // When no layer has geometries, the run ends with no zip, no notification and no timestamp
        // update.
        if (layersToBackup.size() == 0) return;

        setNotificationManager();
        prepareSurveysBackupsDir();
        prepareTempDir();

        // The backups folder must exist before tempDir is created inside it, and the notification
        // builder must be set before notifyFailed can run below.
        if (statiSurveysBackupsDir == null || !statiSurveysBackupsDir.exists() || !StorageHelper.canIWriteHere(statiSurveysBackupsDir)) return;//TODO how notify user??

        if (isStorageAvailable()) {
            // Pruning runs before the new zip is written, so afterwards the configured number of
            // older zips remains, plus the new one.
            deleteOldBackups();
            try
            {
                for (Layer layer : layersToBackup)
                {
                    // Free space is checked again before each layer. Once StorageHelper reports
                    // 20000000 or less, the partial temp output is removed and the run stops with
                    // no zip and no timestamp.
                    if (20000000 < StorageHelper.getFreeSpace())
                    {
                        LayerVector layerVector = (LayerVector) layer.getData();
                        String tableName = layerVector.getDataTableName();

                        measureMngExportHelper.createStructureFile(metaDatabaseHelper, tableName, false, tempDir);
                        exportLayer(metaDatabaseHelper, tableName);
                    }
                    else
                    {
                        notifyFailed(R.string.measurement_data_auto_backup_no_free_space);
                        deleteTempDirWithContent();
                        return;
                    }
                }
            } catch (IOException e){
                e.printStackTrace();
                notifyFailed(R.string.measurement_export_progress_export_failed);
                deleteTempDirWithContent();
                return;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                // Releases the helper obtained at the start of onHandleIntent; this also runs on
                // the returns inside the try.
                OpenHelperManager.releaseHelper();
            }

            long tempFilesSize = StorageHelper.getDirSizeWithContent(tempDir);
            long freeSpace = StorageHelper.getFreeSpace();

            // The zip is written only when free space exceeds the total size of the temp files.
            if (tempFilesSize < freeSpace)
                zipFiles(layersToBackup);
            else
                notifyFailed(R.string.measurement_data_auto_backup_no_free_space);

            deleteTempDirWithContent();

            AppProperties appProperties = AppProperties.getInstance();
            // Recorded whenever storage was mounted and the export loop finished, including when
            // zipping was skipped for lack of space.
            appProperties.setLastTimeStampOfMeasurementDataAutoBackup(System.currentTimeMillis());
        } else {
            notifyFailed(R.string.measurement_data_auto_backup_no_storage);
        }
    }

    /**
     * Keeps each layer whose data table has a nonzero geometry count. A null database adds
     * nothing, so the result is empty and the run ends.
     */
    private ArrayList<Layer> getLayersToBackup(ArrayList<Layer> layers)
    {
        ArrayList<Layer> layersToBackup = new ArrayList<Layer>();
        AMLDatabase amlDatabase = AMLDatabase.getInstance();
        for (Layer layer : layers)
        {
            if (amlDatabase != null)
            {
                LayerVector layerVector = (LayerVector) layer.getData();
                int numberOfGeometries = amlDatabase.getNumberOfGeometries(layerVector.getDataTableName(), null);
                if (numberOfGeometries != 0)
                    layersToBackup.add(layer);
            }
        }
        return layersToBackup;
    }

    /**
     * A failure while deleting is only printed; tempDir must already be set.
     */
    private void deleteTempDirWithContent()
    {
        if (tempDir.exists())
        {
            try
            {
                FileUtils.deleteDirectory(tempDir);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void setNotificationManager()
    {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The channel id here must equal the one given
        // to the builder below so that notifications reach this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "m_las_channel_id_01";

            CharSequence name = "Measurement Data Backup";
            String description = "Surveys Backup";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "m_las_channel_id_01");
    }

    private void prepareSurveysBackupsDir()
    {
        // Builds the path <external storage>/mLas Pro/surveys backups; mkdirs also creates mLas
        // Pro if it is missing.
        File statiRootDir = Environment.getExternalStorageDirectory();
        statiSurveysBackupsDir = new File(statiRootDir, BACKUP_MLAS_DIR);
        statiSurveysBackupsDir = new File(statiSurveysBackupsDir, surveys_backups);

        if (!statiSurveysBackupsDir.exists())
            statiSurveysBackupsDir.mkdirs();
    }

    private void prepareTempDir()
    {
        // The temp folder lives inside the backups folder, and a plain mkdir is enough because its
        // parent was created just before.
        tempDir = new File(statiSurveysBackupsDir, "temp");

        if (!tempDir.exists())
            tempDir.mkdir();
    }

    /**
     * Lists the zips whose name contains the export file-name prefix, sorts them oldest first by
     * date and deletes all but the newest maxFilesRemaining. For example, with a limit of 5 and 7
     * matching files, subList(0, 2) selects the two oldest for deletion. Arrays.asList is backed
     * by the array, so sorting the list in place is allowed.
     */
    private void deleteOldBackups()
    {
        int maxFilesRemaining = getResources().getInteger(R.integer.measurement_data_auto_backup_remaining_files);
        String[] fileNames = statiSurveysBackupsDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                String measurementExportFileName = getFileName();
                return name.contains(measurementExportFileName) && name.contains(ZIP_EXTENSION);
            }
        });

        List<String> fileNamesList = Arrays.asList(fileNames);
        if (fileNamesList.size() > maxFilesRemaining)
        {
            Collections.sort(fileNamesList, new FilesNameComparator());
            List<String> subList = fileNamesList.subList(0, fileNamesList.size() - maxFilesRemaining);
            for (String fileName : subList)
            {
                File file = new File(statiSurveysBackupsDir, fileName);
                file.delete();
            }
        }
    }

    /**
     * Compares zip names by the ten characters that follow the prefix, which zipFiles fills with
     * the yyyy-MM-dd part of its timestamp. Only the day is compared, so two zips from the same
     * day compare as equal. A name shorter than the prefix plus ten characters throws
     * StringIndexOutOfBoundsException, and text that is not a date throws
     * IllegalArgumentException.
     */
    private class FilesNameComparator implements Comparator<String>
    {

        @Override
        public int compare(String filename1, String filename2)
        {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
            try
            {
                int startIndex = getFileName().length();
                int endIndex = startIndex + 10;

                String substring1 = filename1.substring(startIndex, endIndex);
                String substring2 = filename2.substring(startIndex, endIndex);

                return sdf.parse(substring1).compareTo(sdf.parse(substring2));
            }
            catch (ParseException e)
            {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Only a mounted, writable volume counts as available; the read-only state and every other
     * state return false.
     */
    private boolean isStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return false;
        else
            return false;
    }

    /**
     * A query failure is printed and an empty list is returned, so onHandleIntent finds nothing to
     * back up and stops.
     */
    private ArrayList<Layer> getLayers(MetaDatabaseHelper metaDatabaseHelper) {
        ArrayList<Layer> allLayers = new ArrayList<>();
        try {
            allLayers = (ArrayList<Layer>) QueryHelper.getMeasurementLayersWithData(metaDatabaseHelper);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return allLayers;
    }

    /**
     * Writes shape files for tableName into tempDir, using the maximum length of each attribute
     * computed for the charset. An SQL error is printed and the layer is skipped, but its
     * structure file stays in temp.
     */
    private void exportLayer(MetaDatabaseHelper metaDatabaseHelper, String tableName)
    {
        try
        {
            AttributeMaxLength[] attributeMaxLengths = measureMngExportHelper.getAttributeMaxLengths(metaDatabaseHelper, tableName, encoding);

            AMLDatabase aMLDatabase = AMLDatabase.getInstance();
            if (aMLDatabase != null)
                aMLDatabase.createShapeFilesWithFilteredData(tableName, encoding, tempDir, attributeMaxLengths, metaDatabaseHelper, null);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    private void zipFiles(ArrayList<Layer> layers) {
        FileOutputStream fileOut = null;
        BufferedInputStream originalFile = null;
        ZipOutputStream output = null;

        // The name is the export prefix followed by the timestamp, which is the layout
        // FilesNameComparator relies on when it cuts out the date.
        String zipFileName = getFileName() + (new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date())) + ZIP_EXTENSION;

        List<File> filesToZip = new ArrayList<>();
        List<File> entryFiles = new ArrayList<>();

        // filesToZip holds full temp paths and entryFiles holds the bare names used as zip entry
        // names. Both are appended together, so index i pairs them in the copy loop.
        for (Layer layer : layers) {
            LayerVector layerVector = (LayerVector) layer.getData();
            String tableName = layerVector.getDataTableName();

            File[] files = tempDir.listFiles();
            for (File file : files) {
                // Any file whose base name equals the table name is taken, whatever its extension.
                // The other branches match .xml, .sld and .csv names without regard to case and
                // skip names already collected.
                if (tableName.equals(FilenameUtils.getBaseName(file.getName()))) {
                    filesToZip.add(new File(tempDir, file.getName()));
                    entryFiles.add(new File(file.getName()));
                } else {
                    if (file.getName().equalsIgnoreCase(tableName + STRUCTURE_EXTENTION) && !measureMngExportHelper.containsStructureFile(entryFiles, tableName)) {
                        filesToZip.add(new File(tempDir, file.getName()));
                        entryFiles.add(new File(file.getName()));
                    } else if (file.getName().equalsIgnoreCase(tableName + SLD_EXTENTION) && !measureMngExportHelper.alreadyContains(entryFiles, file.getName())) {
                        filesToZip.add(new File(tempDir, file.getName()));
                        entryFiles.add(new File(file.getName()));
                    } else if (file.getName().equalsIgnoreCase(tableName + CSV_EXTENTION) && !measureMngExportHelper.alreadyContains(entryFiles, file.getName())) {
                        filesToZip.add(new File(tempDir, file.getName()));
                        entryFiles.add(new File(file.getName()));
                    }
                }
            }
        }

        File zip = new File(statiSurveysBackupsDir, zipFileName);

        try {
            File zipOutput = new File(zip.getPath());
            fileOut = new FileOutputStream(zipOutput);
            output = new ZipOutputStream(new BufferedOutputStream(fileOut));

            // Each file is streamed in BUFFER-sized chunks into its own entry, and entries are
            // flat, with no directory part.
            byte data[] = new byte[BUFFER];

            int i = 0;
            for (File file : filesToZip) {
                FileInputStream fileInputStream = new FileInputStream(file);
                originalFile = new BufferedInputStream(fileInputStream, BUFFER);

                ZipEntry entry = new ZipEntry(entryFiles.get(i).getPath());
                output.putNextEntry(entry);

                int count;
                while ((count = originalFile.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }
                output.closeEntry();
                originalFile.close();
                i++;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closing the zip stream first writes the end of the archive before the underlying
            // file stream is closed.
            try {
                if (output != null)
                    output.close();
                if (fileOut != null)
                    fileOut.close();
                if (originalFile != null)
                    originalFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getFileName() {
        return getString(R.string.measurement_export_file_name);
    }

    /**
     * Always uses notification id 1, so a later failure replaces an earlier one;
     * setNotificationManager must have run first.
     */
    private void notifyFailed(int message_id)
    {
        notificationBuilder
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentTitle(getString(R.string.measurement_data_auto_backup_failed))
                .setContentText(getString(message_id))
                .setContentInfo("Info");

        notificationManager.notify(1, notificationBuilder.build());
    }
}
