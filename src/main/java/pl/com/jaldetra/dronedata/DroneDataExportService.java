/*
 * Runs as a foreground service that copies a list of content URIs into a cache directory,
 * optionally rescales and re-encodes each image as JPEG while keeping its EXIF metadata, and
 * uploads the files one after another into a data store created on the server through the
 * repository. onStartCommand reads the URIs, the scale factor and the data store from the intent,
 * shows a progress notification and calls export. export builds one Rx chain: prepare the cache
 * directory, create the data store, then copy, resize and upload each file. On completion the data
 * store is updated and the service stops. Any error goes to onError, which removes a created data
 * store and shows a failure notification; the static isRunning flag makes a second start during an
 * export a no-op.
 */
package pl.com.jaldetra.dronedata;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import pl.com.jaldetra.dronedata.dto.Composition;
import pl.com.jaldetra.dronedata.dto.DataStore;
import pl.com.jaldetra.dronedata.repository.SatMonitorRepository;
import pl.com.jaldetra.dronedata.utils.FileUtil;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class DroneDataExportService extends Service {

    public static final String TAG = DroneDataExportService.class.getSimpleName();
    /**
     * Name of the subdirectory under the external cache dir; prepareCacheDir deletes it before
     * each export and stop deletes it again at the end.
     */
    public static final String cacheDir = "drone_data";
    public static final String NOTIFICATION_CHANNEL_ID = "SatMonitor";
    public static final int NOTIFICATION_ID = 23011;

    /**
     * Intent extra keys read in onStartCommand: the URI list and the data store are Parcelable
     * extras, and the scale factor is a float that defaults to 1.0.
     */
    public static final String URI_LIST = "uriList";
    public static final String SCALE_FACTOR = "scaleFactor";
    public static final String DATA_STORE = "dataStore";
    /**
     * JPEG quality passed to Bitmap.compress for every image that resize re-encodes.
     */
    public static final int QUALITY = 70;

    private List<Uri> uriList;
    private float scaleFactor;
    private DataStore dataStore;
    private final SatMonitorRepository repository = SatMonitorRepository.getInstance();
    /**
     * Count of files uploaded in the current run; it drives the notification progress and the
     * ticks that release the next URI.
     */
    private int uploadedCount;
    /**
     * Last percentage shown, in steps of ten, so updateNotification posts again only when the step
     * changes.
     */
    private int currentProgress;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private String cachePath;
    /**
     * Set once the server has created the data store; onError uses it to pick its message and to
     * decide whether to remove the store.
     */
    private boolean dataStoreCreated;
    /**
     * Static and volatile so the flag is shared across instances and read from any thread;
     * onStartCommand sets it, and stop and onDestroy clear it.
     */
    private static volatile boolean isRunning = false;
    /**
     * When true, images with a scale factor of 1 are still decoded and re-encoded at QUALITY; when
     * false they are uploaded exactly as copied.
     */
    protected boolean compressIfNotScaled = true;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ignores a start request while an export is running, and also a null intent; START_NOT_STICKY
     * tells the system not to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isRunning() || intent == null) {
            return START_NOT_STICKY;
        }

        uriList = intent.getParcelableArrayListExtra(URI_LIST);
        scaleFactor = intent.getFloatExtra(SCALE_FACTOR, 1.0f);
        dataStore = intent.getParcelableExtra(DATA_STORE);
        uploadedCount = 0;
        currentProgress = 0;
        dataStoreCreated = false;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        Notification notification = createNotification(this, notificationBuilder);
        notificationManager.notify(NOTIFICATION_ID, notification);
        // The notification is posted and the service put in the foreground before the work begins;
        // export returns at once because the Rx chain runs on background schedulers.
        startForeground(NOTIFICATION_ID, notification);
        isRunning = true;
        export();
        return START_NOT_STICKY;
    }

    private void export() {
        PublishSubject<Integer> progressSubject = PublishSubject.create();

        // subscribeOn puts the cache directory setup and the data store creation on the io
        // scheduler, and both finish before any URI is emitted, because resize needs cachePath and
        // uploadFile needs the created dataStore.
        Completable.fromAction(() -> prepareCacheDir(this))
                .andThen(createDataStore())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .andThen(Observable.fromIterable(uriList))
                // each uri waits for a progress tick, so files are processed one upload at a time
                .zipWith(progressSubject.observeOn(Schedulers.newThread()), (uri, integer) -> uri )

                .map(this::resize)
                .observeOn(Schedulers.newThread())
                .subscribe(
                        f -> {
                            // A failed upload is retried once; a second failure throws out of the
                            // subscriber, which Rx routes to onError, ending the export.
                            boolean uploaded = uploadFile(f);
                            if (!uploaded) {
                                Log.i(TAG, "Retry uploading " + f.getName() + "...");
                                uploaded = uploadFile(f);
                                if (!uploaded) {
                                    throw new Throwable("Could not upload " + f.getName());
                                }
                            }
                            // The cached copy is deleted only after a successful upload; on error
                            // it stays until stop removes the whole cache directory.
                            f.delete();
                            uploadedCount += 1;
                            updateNotification(notificationBuilder, uploadedCount, uriList.size());
                            // For files A, B and C, the ticks 0 and 1 release A and B, and this
                            // tick, sent after A's upload, releases C.
                            progressSubject.onNext(uploadedCount);
                        },
                        this::onError,
                        () -> {
                            // A failure here is only logged; the notification still reports
                            // completion.
                            boolean dataStoreSaved = SatMonitorRepository.getInstance().updateDataStore(dataStore);
                            if (!dataStoreSaved) {
                                Log.e(TAG, "Data processing could not be started on the server");
                            }
                            // Passing the size for both arguments selects the completion text and
                            // clears the progress bar.
                            updateNotification(notificationBuilder, uriList.size(), uriList.size());
                            stop();
                        }
                );

        // two initial ticks let the next file be prepared while the current one uploads
        progressSubject.onNext(0);
        progressSubject.onNext(1);

    }

    /**
     * Detaching keeps the last notification, for completion or failure, visible after the service
     * leaves the foreground.
     */
    private void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(false);
        }
        // cachePath is still null when prepareCacheDir failed before assigning it.
        if (cachePath != null) {
            FileHelper.deleteDirectoryWithContent(new File(cachePath));
        }
        stopSelf();
        isRunning = false;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Clears the flag also when the system destroys the service without stop having run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    /**
     * Copies the content of uri into uploadDir under its display name, with a counter prefix on
     * collision; an IOException is rethrown as a plain Throwable.
     */
    public static File copyToCache(ContentResolver contentResolver, Uri uri, String uploadDir) throws Throwable {
        File cacheFile = null;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            if (inputStream == null) {
                throw new Throwable("Could not open input stream for content uri");
            }
            String originalFileName = FilePickerHelper.extractFileNameFromUri(contentResolver, uri);
            // Only the last path segment of the display name is kept.
            if (originalFileName != null) {
                originalFileName = new File(originalFileName).getName();
            }
            String tmpFileToUploadPath = uploadDir + File.separator + originalFileName;
            // Both paths are made canonical, so a name that still resolves elsewhere, such as
            // "..", is rejected because the target's parent is then not uploadDir.
            File baseDir = new File(String.valueOf(uploadDir)).getCanonicalFile();
            File targetFile = new File(tmpFileToUploadPath).getCanonicalFile();
            if (!baseDir.equals(targetFile.getParentFile())) {
                throw new Throwable("Invalid file name for content uri");
            }
            // If a.jpg already exists, the loop tries 1_a.jpg, then 2_a.jpg, and so on until it
            // finds a free path.
            for (int i = 1; new File(tmpFileToUploadPath).exists(); i++) {
                tmpFileToUploadPath = uploadDir + File.separator + i + "_" + originalFileName;
            }
            cacheFile = FileUtil.createFromInputStream(inputStream, tmpFileToUploadPath);
        } catch (IOException e) {
            throw new Throwable("Could not create a cache file");
        }
        return cacheFile;
    }

    /**
     * Creates the store on the server inside the Rx chain; a null result fails the chain, and
     * onError then shows the create-data-store message because dataStoreCreated is still false.
     */
    private Completable createDataStore() {
        return Completable.create(emitter -> {
            DataStore ds = repository.createDataStore(dataStore);
            if (ds == null) {
                emitter.onError(new Throwable("Could not create data store"));
                return;
            }
            dataStoreCreated = true;
            updateDataStoreConfig(ds);
            // The returned object replaces the field, so the uploads, the final update and any
            // removal all use the store the server created.
            dataStore = ds;
            emitter.onComplete();
        });
    }

    /**
     * Copies the URI into the cache and, unless no processing is asked for, rewrites that same
     * file in place as a JPEG with its EXIF kept and the thumbnail dropped; the returned File is
     * what gets uploaded.
     */
    private File resize(Uri uri) throws Throwable {
        File file = copyToCache(getContentResolver(), uri, cachePath);
        if (file == null) {
            throw new Throwable("Could not copy the file to cache: " + uri);
        }
        if (scaleFactor == 1f && !compressIfNotScaled) {
            return file;
        }
        // If the metadata cannot be read, a MetadataError is thrown, and onError shows its
        // message.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (Exception e) {
            throw new MetadataError(getString(R.string.exif_data_error));
        }
        exif.removeThumbnail();

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // The scale factor only decides whether to scale; the target size comes from the data
        // store's image width and height.
        if (scaleFactor != 1f) {
            bitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    dataStore.droneDataStore.imageWidth,
                    dataStore.droneDataStore.imageHeight,
                    true
            );
        }
        // The bitmap goes to a sibling temp file, then exif.save reads that JPEG and writes it
        // with the kept EXIF to the cached file's path, replacing the unscaled copy.
        File tmp = new File(file.getAbsolutePath() + "_scaled");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            if (!success) {
                throw new Throwable("Could not save the resized image: " + file.getName());
            }
            success = exif.save(tmp, file);
            if (!success) {
                throw new Throwable("Could not save EXIF for resized image " + file.getName());
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new Throwable("Could not open " + tmp.getName());
        }

        // Only the temp file is removed; the rewritten cached file stays for upload.
        tmp.delete();
        return file;
    }

    /**
     * The short text is always the generic failure message; a detail line is added for network,
     * user-area, metadata and data-store-creation errors, and any other error is only logged.
     */
    private void onError(Throwable e) {
        String contentText = getString(R.string.notification_content_on_fail);
        String bigText = null;

        if (e instanceof UnknownHostException) {
            bigText = getString(R.string.network_error);

        } else if (e instanceof DataOutsideUserAreaError) {
            bigText = e.getMessage();

        } else if (e instanceof MetadataError) {
            bigText = e.getMessage();

        } else if (!dataStoreCreated) {
            bigText = getString(R.string.notification_content_create_data_store_error);
        } else {
            Log.e(TAG, "An error occurred during export: " + e.getMessage());
        }
        e.printStackTrace();

        // Removal runs on the io scheduler without being awaited, so the error notification and
        // stop follow at once.
        Completable.fromAction(() -> {
            if (dataStoreCreated) {
                if (!repository.removeDataStore(this.dataStore)) {
                    Log.e(TAG, "Could not remove the data store");
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();

        if (bigText != null) {
            bigText = contentText + " " + bigText;
        }

        updateOnErrorNotification(notificationBuilder, contentText, bigText);
        stop();
    }

    private boolean uploadFile(File file) {
        return SatMonitorRepository.getInstance().uploadFile(this.dataStore, file);
    }

    /**
     * Sets fixed composition, data type, geometry and status values on the store the server
     * returned, before it replaces the dataStore field.
     */
    private void updateDataStoreConfig(DataStore ds) {
        Composition composition = new Composition();
        composition.compositionCd = "RGB";
        composition.compositionDesc = "Natural Color (B4,B3,B2)";
        composition.compositionName = "Natural Color";
        composition.id = "composition-207";

        ds.compositions = Collections.singletonList(composition);
        ds.dataType.dataTypeName = "Dron RGB";
        ds.dataType.dataTypeDesc = "Dron RGB";
        ds.geometry = "";
        ds.statusCd = "I";
    }

    /**
     * Runs on the io scheduler as the first step of export and sets cachePath, which resize and
     * stop read later; an exception here fails the chain and reaches onError.
     */
    private void prepareCacheDir(Context context) {
        if (context.getExternalCacheDir() == null) {
            Log.e(TAG, "External cache dir was not available");
            throw new IllegalStateException("External cache dir was not available");
        }
        // Any directory left by an earlier run is cleared first. When this fails, the export ends
        // with an error.
        String cachePath = context.getExternalCacheDir() + File.separator + cacheDir;
        File file = new File(cachePath);
        FileHelper.deleteDirectoryWithContent(file);
        boolean success = file.mkdirs();
        if (!success) {
            Log.e(TAG, "Could not create cache directory " + cachePath);
            throw new IllegalStateException("Could not create cache directory " + cachePath);
        }
        this.cachePath = cachePath;
    }

    private Notification createNotification(Context context, NotificationCompat.Builder builder) {
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(context.getString(R.string.notification_content, 0));
        builder.setProgress(100, 0, false);
        builder.setSmallIcon(R.drawable.ic_drone);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Progress is rounded down to whole tens: for 7 of 30 files, 7/30*100 is 23.3, floored to 23
     * and then cut to 20, and nothing is posted again until the value reaches 30.
     */
    private void updateNotification(NotificationCompat.Builder builder, int uploaded, int total) {
        if (uploaded == total) {
            builder.setContentText(getString(R.string.notification_content_on_complete, total));
            builder.setProgress(0, 0, false);
            builder.setOngoing(false);

        } else {
            int progress = ((int) Math.floor(((float) uploaded / (float) total) * 100)) / 10 * 10;
            if (progress == currentProgress) {
                return;
            }
            builder.setContentText(getString(R.string.notification_content, progress));
            builder.setProgress(100, progress, false);
            currentProgress = progress;
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Replaces the progress bar with the failure text; bigText is null when onError had no detail
     * to add.
     */
    private void updateOnErrorNotification(NotificationCompat.Builder builder, String contentText, String bigText) {
        builder.setContentText(contentText);
        builder.setStyle(
                new NotificationCompat.BigTextStyle()
                        .bigText(bigText)
        );
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * On Android 8 and later, the notifications this service posts use this channel ID; vibration
     * is turned off for the channel.
     */
    public static void createNotificationChannelCompat(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.notification_title),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * A separate type lets onError show the message of a metadata failure as the detail text.
     */
    public static class MetadataError extends Throwable {
        public MetadataError(String message) {
            super(message);
        }
    }

    /**
     * onError shows the message of this error as the detail text.
     */
    public static class DataOutsideUserAreaError extends Throwable {
        public DataOutsideUserAreaError(String message) {
            super(message);
        }
    }
}
