/*
 * Runs a SILP project import as a bound Android service and keeps a progress notification up to
 * date while it runs. A client binds through LocalBinder and calls addTask, which starts
 * ProjectCreatorTask on the thread pool. That task asks MLasForestryService for a package link and
 * builds the full URL from it. On the main thread it then starts a SilpDownloadTask that writes
 * into a cache folder and the public downloads folder, with downloadFeedback handling progress and
 * the result. The service fields projectCreatorTask, downloadTask and isUpdate are shared by these
 * steps, and the synchronized methods read and replace them.
 */
package pl.com.norveno.android.amldata.silp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.SilpDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDownloadService extends Service {


    public static final String DOWNLOADED_PROJECT_URI = "DownloadedProjectUri";
    public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI = "DownloadedProjectIsUpdate";

    /**
     * Gives bound clients in the same process the service object itself, so they can call addTask,
     * cancelImport and isImportInProgress directly.
     */
    public class LocalBinder extends Binder {
         public SilpDownloadService getService() {
            return SilpDownloadService.this;
        }
    }

    /**
     * Copied from the config in addTask and read again later, when the result is saved and
     * broadcast, so it describes the import started most recently.
     */
    private boolean isUpdate = false;
    public static final String BROADCAST_MSG = "pl.com.norveno.android.amldata.silp.SilpDownloadService";
    /**
     * A string resource id that is used both for the notification title and as the notification
     * id, so each notify call replaces the same notification.
     */
    public static final int NOTIFICATION = R.string.silp_import_notification_title;
    private static final String TAG = "SilpDownloadService";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private ProjectCreatorTask projectCreatorTask;
    private SilpDownloadTask downloadTask;
    private final IBinder mBinder = new LocalBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The manager has to be set before clearNotification, which uses it; this also clears a
        // notification left over from an earlier run.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        clearNotification();
        super.onCreate();
    }

    /**
     * Check if Silp import is in progress
     */
    public synchronized boolean isImportInProgress() {
        // Reports true while the link task is running, or while the download task has been
        // executed and its state is RUNNING; in every other case, including both tasks being null,
        // it returns false.
        if (projectCreatorTask != null && projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING) {
        } else {
            if (downloadTask != null && !(!downloadTask.isExecuted() || downloadTask.getTaskState() != AsyncTask.Status.RUNNING)) {
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Cancel download process
     */
    public synchronized void cancelImport(boolean stopService) {
        // Does nothing unless a task is running, so a finished task is left as it is; stopSelf
        // still runs whenever stopService is true.
        if (isImportInProgress()) {
            if (projectCreatorTask != null) {
                if (!(projectCreatorTask.getStatus() == AsyncTask.Status.FINISHED || projectCreatorTask.isCancelled())) {
                    projectCreatorTask.cancel(true);
                }
                projectCreatorTask = null;
            }
            if (downloadTask != null) {
                downloadTask.cancel();
                downloadTask = null;
            }
            clearNotification();
        }
        if (stopService) {
            stopSelf();
        }
    }

    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; older versions use the builder
        // without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Silp Service";
            int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("m_las_channel_id_01", name, importance);
            mChannel.setDescription("Surveys Backup");
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, "m_las_channel_id_01");
        notificationBuilder.setContentTitle(getString(NOTIFICATION));
        notificationBuilder.setTicker(getString(R.string.silp_data_generating_project));
        notificationBuilder.setContentText(getString(R.string.silp_data_generating_project));
        // An indeterminate bar, because at this stage the server is still preparing the package
        // and no size is known.
        notificationBuilder.setProgress(100, 100, true);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        notificationBuilder.setOnlyAlertOnce(true);
        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the notification away while the import runs.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(NOTIFICATION, notification);
    }

    /**
     * A progress of -1 or below removes the bar, and 0 to 100 shows a determinate percentage.
     * Passing soundAndPop as false makes the notification impossible to clear, and autoClear lets
     * a tap dismiss it.
     */
    private void updateNotification(String txt, int progress, boolean soundAndPop, boolean autoClear) {
        notificationBuilder.setTicker(txt);
        notificationBuilder.setContentText(txt);

        if (progress > -1) {
            notificationBuilder.setProgress(100, progress, false);
        } else {
            notificationBuilder.setProgress(0, 0, false);
        }
        Notification n = notificationBuilder.build();
        if (!soundAndPop) {
            n.flags = n.flags | Notification.FLAG_NO_CLEAR;
        }
        if (autoClear) {
            n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
        }
        notificationManager.notify(NOTIFICATION, n);
    }


    /**
     * Sets isUpdate before the task starts so that the feedback and broadcast code later see the
     * value for this import. Any earlier task is cancelled first, if it is still running, so at
     * most one import is tracked at a time.
     */
    public synchronized void addTask(SilpImportConfig config) {
        clearNotification();
        isUpdate = config.isUpdate();
        if (projectCreatorTask == null) {
            projectCreatorTask = new ProjectCreatorTask();
        } else {
            cancelImport(false);
            projectCreatorTask = new ProjectCreatorTask();
        }
        // Runs on the shared thread pool rather than the serial executor, so other AsyncTasks in
        // the app do not hold up the link request.
        projectCreatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config);
    }

    private class ProjectCreatorTask extends AsyncTask<SilpImportConfig, Void, DownloadPackageLink> {

        private static final String MLAS_DOWNLOAD_DIR = "mLas";

        @Override
        protected void onPreExecute() {
            initNotification();
            super.onPreExecute();
        }

        @Override
        protected DownloadPackageLink doInBackground(SilpImportConfig... params) {
            MLasForestryService silpService = new MLasForestryService();
            SilpImportConfig config = params[0];
            String dateFrom;
            String dateTo;
            // In update mode the two dates are sent negated, so fromDate 30 becomes "-30". Both
            // values are Integer objects and are unboxed here, so a null date throws.
            if (config.isUpdate()) {
                dateFrom = String.valueOf(config.getFromDate() * -1);
                dateTo = String.valueOf(config.getToDate() * -1);
            } else {
                dateFrom = String.valueOf(config.getFromDate());
                dateTo = String.valueOf(config.getToDate());
            }
            DownloadPackageLink link = silpService.getProjectLink(
                    config.getSilpConfig().getAddress(),
                    config.getSilpConfig().getPort(),
                    config.getSilpConfig().getLogin(),
                    config.getSilpConfig().getPass(),
                    config.getSilpConfig().getDbName(),
                    dateFrom,
                    dateTo,
                    config.getSelectedLayers(),
                    config.getDataOptions(),
                    config.getForestries()
            );

            // A cancelled task, a missing link or a link with no path all give null, which
            // onPostExecute shows as a failed download.
            if (!isCancelled() && link != null && link.getLink() != null) {
                try {
                    // Drops one trailing slash so that the port can be appended. For an address
                    // "A/" and port 8080 the URL text is "A:8080" followed by the link path; a
                    // malformed result also gives null.
                    if (config.silpConfig.getAddress().endsWith("/")) {
                        String addr = config.silpConfig.getAddress().substring(0, config.silpConfig.getAddress().length() - 1);
                        link.setUrl(new URL(addr + ":" + config.silpConfig.getPort() + link.getLink()));
                    } else {
                        link.setUrl(new URL(config.silpConfig.getAddress() + ":" + config.silpConfig.getPort() + link.getLink()));
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                return link;
            }
            return null;
        }

        @Override
        protected void onPostExecute(DownloadPackageLink result) {
            if (isCancelled()) {
                return;
            }

            if (result == null) {
                updateNotification(SilpDownloadService.this.getString(R.string.silp_data_project_download_failed), -1, true, true);
                return;
            }

            // The downloads/mLas folder is created on demand and receives the second copy of the
            // package.
            File downloadsDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            File mlasDownloadDir = new File(downloadsDir, MLAS_DOWNLOAD_DIR);
            if (!mlasDownloadDir.exists()) {
                mlasDownloadDir.mkdirs();
            }

            // get target file name
            TextUtils.SimpleStringSplitter fileNameSplitter = new TextUtils.SimpleStringSplitter('/');
            // Keeps the last '/'-separated segment of the URL path and then cuts it at the first
            // ';', so "/p/pkg.zip;abc" gives "pkg.zip".
            fileNameSplitter.setString(result.getUrl().getFile());
            String filename = "";
            while (fileNameSplitter.hasNext()) {
                filename = fileNameSplitter.next();
            }
            filename = simplifyMlasPackageName(filename);
            // prepare cache dir

            File cacheDir = prepareCacheDir();
            File cacheMlasDir = new File(cacheDir, MLAS_DOWNLOAD_DIR);
            // Deletes the old cache folder and creates it again, so each download starts in an
            // empty folder.
            if (cacheMlasDir.exists()) {
                FileHelper.justDeleteItProperly(cacheMlasDir);
            }
            cacheMlasDir.mkdirs();


            // The same file name is written both to the cache folder and to the downloads folder.
            // The link's cookie is passed along with the request, and progress and the result come
            // back through downloadFeedback.
            downloadTask = new SilpDownloadTask(
                    result.getUrl(),
                    new File[]{
                            new File(cacheMlasDir, filename),
                            new File(mlasDownloadDir, filename)
                    },
                    Collections.singletonList(result.getCookie()),
                    new downloadFeedback());
            downloadTask.sslAllowAll(false);
            downloadTask.execute();
        }

        /**
         * Prefers the external cache directory, falls back to the internal one.
         */
        private File prepareCacheDir() {
            File cacheDir = getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = getCacheDir();
            }
            return cacheDir;
        }

    }

    /**
     * Returns the text before the first ';', or the whole name if it has no ';'; "a;b;c" gives
     * "a".
     */
    public static String simplifyMlasPackageName(String filename) {
        return filename.contains(";") ? filename.split(";")[0] : filename;
    }


    private class downloadFeedback implements SilpDownloadTask.DownloadFeedback {

        @Override
        public void onDownloadProgress(int dloaded, int dataIndex) {
            // Progress is shown as a percentage of the second argument. The notification can't be
            // cleared while the download runs and stays on the same id, so it updates in place.
            updateNotification(getString(R.string.silp_data_project_download_progress),
                    getPercent(dloaded, dataIndex), false, false);
        }

        @Override
        public void onDownloadFinish(SilpDownloadTask task, SilpDownloadTask.DownloadResult dr) {
            switch (dr) {
                case SUCCESS:
                    // On success the output path and the update flag are stored in AppProperties
                    // and sent in a local broadcast, and then the service stops itself.
                    AppProperties.getInstance().setSilpLastImportedProject(task.getOutputFile().getAbsolutePath());
                    AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(isUpdate);
                    updateNotification(getString(R.string.silp_data_project_download_success),
                            -1, true, true);
                    broadcastDownloadedMsg(task.getOutputFile().getAbsolutePath());
                    stopSelf();
                    break;
                default:
                    updateNotification(getString(R.string.silp_data_project_download_failed), -1, true, true);
                    stopSelf();
                    break;
            }
            // Clearing both references makes isImportInProgress return false and lets the next
            // addTask start without cancelling anything.
            projectCreatorTask = null;
            downloadTask = null;
        }

        private int getPercent(int done, int max) {
            // Integer math rounds down, for example 3 of 8 gives 37; an unknown or zero total
            // gives -1, which hides the bar.
            return max > 0 ? (int) (100L * done / max) : -1;
        }
    }

    private void clearNotification() {
        notificationManager.cancel(NOTIFICATION);
    }

    private void broadcastDownloadedMsg(String filename) {
        // A local broadcast with action BROADCAST_MSG carrying the file path and the isUpdate
        // flag, so only receivers inside this app get it.
        Intent intent = new Intent(BROADCAST_MSG);
        intent.putExtra(DOWNLOADED_PROJECT_URI, filename);
        intent.putExtra(DOWNLOADED_PROJECT_IS_UPDATE_URI, isUpdate);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }
}
