/*
 * Runs a WebGIS project import in two stages inside a bound service. A client binds through
 * LocalBinder and calls addTask. That starts ProjectCreatorTask, which fetches a package link in
 * the background and then starts a SilpDownloadTask writing the package to a cache folder and a
 * Downloads/mLas folder. On success, CreatorDownloadFeedback either finishes or starts a POST that
 * saves extra layers to webgis.zip, retrying once after a login refresh on a 401. Each terminal
 * handler posts a notification, stops the service and nulls both task fields; the success handlers
 * also send a local broadcast. isUpdate is set by addTask and read by later stages.
 */
package pl.com.norveno.android.amldata.webgis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

import pl.com.norveno.android.amldata.silp.DownloadPackageLink;
import pl.com.norveno.android.amldata.silp.MLasForestryService;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.SilpDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.WebgisPersister;

public class WebGisDownloadService extends Service {
    private static final String TAG = WebGisDownloadService.class.getSimpleName();

    /**
     * Action of the local success broadcast; the three keys below name its extras. The zip path
     * extra is added only when the zip path is non-empty.
     */
    public static final String BROADCAST_MSG = "pl.com.norveno.android.amldata.webgis.WebGisDownloadService";
    public static final String DOWNLOADED_PROJECT_URI_WEBGIS = "DownloadedProjectUriWebgis";
    public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI_WEBGIS = "DownloadedProjectIsUpdateWebgis";
    public static final String DOWNLOADED_NON_LMN_ZIP_PATH = "DownloadedNonLmnZipPath";

    /**
     * The string resource ids double as notification ids, so one int is both the title resource
     * and the id passed to notify and cancel.
     */
    public static final int LMN_DOWNLOAD_NOTIFICATION = R.string.webgis_lmn_download_notification_title;
    public static final int NON_LMN_DOWNLOAD_NOTIFICATION = R.string.webgis_non_lmn_download_notification_title;

    public static final String NOTIFICATION_CHANNEL_ID = "m_las_channel_id_01";

    /**
     * Copied from the config in addTask, then saved to AppProperties after the package download
     * and sent in the broadcast.
     */
    private boolean isUpdate = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in ProjectCreatorTask.onPostExecute; the non-LMN success callback reads its output
     * file, and every terminal handler resets it to null.
     */
    private SilpDownloadTask downloadTask;
    private AsyncHttpClient httpClient;
    private ProjectCreatorTask projectCreatorTask;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns the same binder, which hands the client this service instance
        // directly.
        return mBinder;
    }

    @Override
    public void onCreate() {
        // The manager must be set before clearNotification runs, because clearNotification calls
        // cancel on it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        initNotificationChannel();

        // Removes no-clear progress notices that may remain from an earlier run.
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);

        // One client carries every non-LMN request, so cancelImport can cancel them all through
        // it.
        httpClient = new AsyncHttpClient();
        super.onCreate();
    }

    /**
     * A task that was created but not yet executed, or that has finished, is not reported as in
     * progress. Only a RUNNING status counts, and for the download task it must also report
     * isExecuted.
     */
    public synchronized boolean isImportInProgress(){
        if ((projectCreatorTask != null && projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING)){
            return true;
        } else if (downloadTask != null && downloadTask.isExecuted() && downloadTask.getTaskState() == AsyncTask.Status.RUNNING){
            return true;
        } else return false;
    }

    /**
     * Tasks and notifications are dropped only while an import runs, but HTTP requests for the
     * application context are cancelled on every call. addTask passes false so that the service
     * stays alive for the replacement task.
     */
    public synchronized void cancelImport(boolean stopSelf){
        if (isImportInProgress()){
            if (projectCreatorTask != null){
                // cancel(true) may interrupt the background thread. A cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so no download is started afterwards.
                if ( projectCreatorTask.getStatus() != AsyncTask.Status.FINISHED && !projectCreatorTask.isCancelled() )
                    projectCreatorTask.cancel(true);
                projectCreatorTask = null;
            }
            if (downloadTask != null){
                downloadTask.cancel();
                downloadTask = null;
            }
            clearNotification(LMN_DOWNLOAD_NOTIFICATION);
            clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
        }
        httpClient.cancelRequests(getApplicationContext(), true);
        if (stopSelf)
            stopSelf();
    }

    /**
     * On API 26 and above a channel must exist before notify, or notifications posted to it are
     * not shown. One builder is shared by all notification methods, so each call keeps any field
     * it does not overwrite.
     */
    private void initNotificationChannel(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Silp Service", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Surveys Backup");
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(WebGisDownloadService.this, NOTIFICATION_CHANNEL_ID);
    }

    /**
     * Shows an indeterminate bar while the server builds the package. FLAG_NO_CLEAR stops the user
     * from swiping the notice away until it is cancelled by id.
     */
    private void initDownloadNotification(int tag) {
        notificationBuilder.setContentTitle(getString(tag))
                .setTicker(getString(R.string.silp_data_generating_project))
                .setContentText(getString(R.string.silp_data_generating_project))
                .setProgress(100, 100, true)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setOnlyAlertOnce(true);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(tag, notification);
    }
    /**
     * The notice is posted under the title id, and the second resource is used only as ticker
     * text. Content text is not set here, so it keeps whatever the shared builder last held.
     */
    private void initSimpleNotification(int title, int tag) {
        notificationBuilder.setContentTitle(getString(title))
                .setTicker(getString(tag))
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setOnlyAlertOnce(true);
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(title, notification);
    }

    /**
     * A progress of -1 or lower removes the bar. For example, 42 gives a determinate bar at 42 of
     * 100. The method returns silently if the builder was never initialised.
     */
    private void updateNotification(int tag, String tagline, int progress, boolean showSwipeOption, boolean autocancel) {
        if (notificationBuilder == null)
            return;

        notificationBuilder.setTicker(tagline);

        notificationBuilder.setContentText(tagline);
        if (progress > -1)
            notificationBuilder.setProgress(100, progress, false);
        else
            notificationBuilder.setProgress(0, 0, false);

        Notification notification = notificationBuilder.build();

        if (!showSwipeOption)
            notification.flags |= Notification.FLAG_NO_CLEAR;
        if (autocancel)
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(tag, notification);
    }

    /**
     * If an earlier creator task exists, cancelImport(false) stops it while it runs and keeps the
     * service alive. A finished earlier task is simply replaced.
     */
    public synchronized void addTask(WebGisImportConfig webGisConfig ) {
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
        isUpdate = webGisConfig.isUpdate();
        if (projectCreatorTask == null) {
            projectCreatorTask = new ProjectCreatorTask();
        } else {
            cancelImport(false);
            projectCreatorTask = new ProjectCreatorTask();
        }
        // The thread pool executor lets this task run beside other AsyncTasks instead of queuing
        // on the default serial executor.
        projectCreatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webGisConfig);
    }

    private class ProjectCreatorTask extends AsyncTask<WebGisImportConfig, Void, WebGisCreatorDownload> {

        /**
         * Name of the subfolder used both under public Downloads and under the cache directory.
         */
        private static final String MLAS_DOWNLOAD_DIR = "mLas";

        @Override
        protected void onPreExecute() {
            initDownloadNotification(LMN_DOWNLOAD_NOTIFICATION);
            super.onPreExecute();
        }

        @Override
        protected WebGisCreatorDownload doInBackground(WebGisImportConfig... params) {
            String fromDateStr;
            String toDateStr;

            MLasForestryService forestryService = new MLasWebgisForestryService();
            WebGisImportConfig webGisImportConfig = params[0];
            // Update mode negates both dates: a fromDate of 7 becomes "-7", while a normal import
            // sends "7". Both boxed dates must be non-null, since unboxing null throws
            // NullPointerException.
            if (webGisImportConfig.isUpdate()) {
                fromDateStr = String.valueOf(webGisImportConfig.getFromDate() * -1);
                toDateStr = String.valueOf(webGisImportConfig.getToDate() * -1);
            } else {
                fromDateStr = String.valueOf(webGisImportConfig.getFromDate());
                toDateStr = String.valueOf(webGisImportConfig.getToDate());
            }

            // This network call runs on the worker thread. Sketch layers are filtered out by
            // getSelectedLayers unless the data options include sketches.
            DownloadPackageLink downloadPackageLink = forestryService.getProjectLink(webGisImportConfig.getWebgisConfig().getAddress(),
                    webGisImportConfig.getWebgisConfig().getPort(),
                    webGisImportConfig.getWebgisConfig().getLogin(),
                    webGisImportConfig.getWebgisConfig().getPass(),
                    null, fromDateStr
                    , toDateStr,
                    webGisImportConfig.getSelectedLayers(), webGisImportConfig.getDataOptions(), webGisImportConfig.getForestries());

            // A null result sends onPostExecute down its failure path.
            if (isCancelled() || downloadPackageLink == null || downloadPackageLink.getLink() == null)
                return null;

            try {


                if (webGisImportConfig.webgisConfig.getAddress().endsWith("/")) {
                    // the trimmed address is not used further
                    webGisImportConfig.webgisConfig.getAddress().substring(0, webGisImportConfig.webgisConfig.getAddress().length() - 1);
                }
                // A malformed link string lands in the catch block and also yields null.
                downloadPackageLink.setUrl(new URL(downloadPackageLink.getLink()));
                // Carries the non-LMN flag into onPostExecute and then into the download feedback.
                return new WebGisCreatorDownload(downloadPackageLink, webGisImportConfig.getDownloadNonLmnLayers());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WebGisCreatorDownload webGisCreatorDownload) {
            DownloadPackageLink downloadPackageLink = webGisCreatorDownload != null
                    ? webGisCreatorDownload.getDownloadPackageLink() : null;
            if(isCancelled()) {
                return;
            }
            // The link is missing, so a failure notice replaces the generating-project notice.
            if (downloadPackageLink == null) {
                clearNotification(LMN_DOWNLOAD_NOTIFICATION);
                initSimpleNotification(R.string.webgis_lmn_download_failure, R.string.webgis_lmn_download_failure);
                if (webGisCreatorDownload != null && webGisCreatorDownload.isDownloadNonLmnLayers()){
                    clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
                    initSimpleNotification(R.string.webgis_non_lmn_download_failure, R.string.webgis_non_lmn_download_failure);
                }
                return;
            }
            File downloadsDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            File mlasDownloadDir = new File(downloadsDir, MLAS_DOWNLOAD_DIR);
            if (!mlasDownloadDir.exists())
                mlasDownloadDir.mkdirs();
            // Keeps the last '/' segment of the URL's file part, which includes any query. For
            // example, "/out/a.zip;b.zip" gives "a.zip;b.zip", and simplifying that gives "a.zip".
            TextUtils.SimpleStringSplitter stringSplitter = new TextUtils.SimpleStringSplitter('/');
            stringSplitter.setString(downloadPackageLink.getUrl().getFile());
            String packageName = "";
            while (stringSplitter.hasNext())
                packageName = stringSplitter.next();
            packageName = simplifyMlasPackageName(packageName);


            // The cache subfolder is deleted and recreated so that each download starts in an
            // empty folder.
            File mlasDownloadCacheDir = new File(prepareCacheDir(), MLAS_DOWNLOAD_DIR);
            if (mlasDownloadCacheDir.exists())
                FileHelper.justDeleteItProperly(mlasDownloadCacheDir);
            mlasDownloadCacheDir.mkdirs();

            // The package is written to two targets in this order, cache copy then Downloads copy.
            // The link's cookie is passed as a one-element list.
            downloadTask = new SilpDownloadTask(downloadPackageLink.getUrl(),
                    new File[]{
                            new File(mlasDownloadCacheDir, packageName),
                            new File(mlasDownloadDir, packageName)},
                    Collections.singletonList(downloadPackageLink.getCookie()),
                    new CreatorDownloadFeedback(webGisCreatorDownload.isDownloadNonLmnLayers())
            );
            downloadTask.sslAllowAll(false);
            downloadTask.execute();

        }

        private File prepareCacheDir() {
            // getExternalCacheDir returns null when shared storage is unavailable, so the internal
            // cache is used instead.
            File cacheDir = WebGisDownloadService.this.getExternalCacheDir();
            if (cacheDir == null)
                cacheDir = WebGisDownloadService.this.getCacheDir();
            return cacheDir;
        }
    }

    /**
     * Keeps the text before the first ';': "a;b;c" gives "a", ";x" gives "", and a name with no
     * ';' is returned unchanged.
     */
    public static String simplifyMlasPackageName(String packageList) {
        if (packageList.contains(";"))
           return packageList.split(";")[0];
        return packageList;
    }

    private void onLMNandNonLMNDownloadsSuccess(String path, String zipPath) {
        // The zip path is stored even when it is empty, as in the 204 case, but an empty path is
        // left out of the broadcast.
        AppProperties.getInstance().setCreatorNonLmnDownloadPath(zipPath);
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
        initSimpleNotification(R.string.webgis_non_lmn_download_success, R.string.webgis_non_lmn_download_success);
        broadcastDownloadedMsg(path, zipPath);
        stopSelf();
        projectCreatorTask = null;
        downloadTask = null;
    }
    /**
     * The empty zip path means the broadcast carries only the project path and the update flag.
     */
    private void onOnlyLMNDownloadSuccess(String filePath){
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        initSimpleNotification(R.string.webgis_lmn_download_success, R.string.webgis_lmn_download_success);
        broadcastDownloadedMsg(filePath, "");
        stopSelf();
        projectCreatorTask = null;
        downloadTask = null;
    }

    /**
     * No broadcast is sent, although the LMN project was saved. The LMN success notice was posted
     * under its own id, so these cancels leave it showing.
     */
    private void onCreatorLMNDownloadSuccessAndNonLmnFailure(){
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        clearNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
        initSimpleNotification(R.string.webgis_non_lmn_download_failure, R.string.webgis_non_lmn_download_failure);
        stopSelf();
        projectCreatorTask = null;
        downloadTask = null;
    }
    private void onCreatorLMNDownloadFailure(){
        clearNotification(LMN_DOWNLOAD_NOTIFICATION);
        initSimpleNotification(R.string.webgis_lmn_download_failure, R.string.webgis_lmn_download_failure);
        stopSelf();
        projectCreatorTask = null;
        downloadTask = null;


    }

    private void clearNotification(int tag) {
        notificationManager.cancel(tag);
    }

    /**
     * Receives progress and completion of the package download and decides whether the non-LMN
     * stage follows.
     */
    private class CreatorDownloadFeedback implements SilpDownloadTask.DownloadFeedback {

        /**
         * Starting at -1 means the first known percent always differs, so the first update is
         * shown. After that the notification is rebuilt only when the whole percent changes.
         */
        int lastPercent = -1;
        boolean first = false;
        private boolean downloadNonLmnAfterDownload;

        public CreatorDownloadFeedback(boolean downloadNonLmnLayers) {
            this.downloadNonLmnAfterDownload = downloadNonLmnLayers;
        }

        @Override
        public void onDownloadProgress(int current, int max) {
            int downloadPercent = getDownloadPercent(current, max);
            if (first || (max > 0 && lastPercent != downloadPercent)) {
                lastPercent = downloadPercent;
                updateNotification(LMN_DOWNLOAD_NOTIFICATION, getString(R.string.webgis_lmn_download_progress), downloadPercent, false, false);
            }
        }

        private int getDownloadPercent(int current, int max) {
            // The 100L product avoids int overflow: 30,000,000 of 60,000,000 gives 3,000,000,000
            // as a long, which divides down to 50. A max of 0 or less yields 0.
            return max > 0 ? (int) (100L * current / max) : 0;
        }

        @Override
        public void onDownloadFinish(SilpDownloadTask task, SilpDownloadTask.DownloadResult result) {
            // Every result other than SUCCESS reaches the failure handler; putting default first
            // does not change how the switch matches.
            switch (result) {
                default:
                    onCreatorLMNDownloadFailure();
                    break;
                case SUCCESS:
                    clearNotification(LMN_DOWNLOAD_NOTIFICATION);
                    initSimpleNotification(R.string.webgis_lmn_download_success, R.string.webgis_lmn_download_success);
                    // The project path and update flag are saved before either branch, so they
                    // persist even if the non-LMN stage fails.
                    AppProperties.getInstance().setWebgisLastImportedProject(task.getOutputFile().getAbsolutePath());
                    AppProperties.getInstance().setWebgisLastImportedProjectIsUpdate(isUpdate);
                    if (downloadNonLmnAfterDownload){
                        startNonLmnSynchronization();
                    }else {
                        onOnlyLMNDownloadSuccess(task.getOutputFile().getAbsolutePath());
                    }
                    break;
            }

        }
    }

    private void broadcastDownloadedMsg(String projectPath, String nonLmnZipPath) {
        Intent intent = new Intent(BROADCAST_MSG);
        intent.putExtra(DOWNLOADED_PROJECT_URI_WEBGIS, projectPath);
        intent.putExtra(DOWNLOADED_PROJECT_IS_UPDATE_URI_WEBGIS, isUpdate);
        if(nonLmnZipPath != null && !nonLmnZipPath.equals("")){
            intent.putExtra(DOWNLOADED_NON_LMN_ZIP_PATH, nonLmnZipPath);
        }
        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public WebGisDownloadService getService() {
            return WebGisDownloadService.this;
        }

    }

    /**
     * Called after a successful package download. Passing true allows one login refresh on a 401.
     */
    public void startNonLmnSynchronization(){
        initDownloadNotification(NON_LMN_DOWNLOAD_NOTIFICATION);
        downloadNonLmnCreator(true);
    }

    private void downloadNonLmnCreator(boolean firsTry){
        // The zip must be absent and its parent folder present before the request. If the delete
        // or mkdirs fails, the non-LMN failure is reported instead.
        File outputFile = getDownloadedSurveys();
        if(outputFile.exists()){
            outputFile.delete();
        }else{
            if(!outputFile.getParentFile().exists()){
                outputFile.getParentFile().mkdirs();
            }
        }
        if (!outputFile.getParentFile().exists() || outputFile.exists()) {
            Log.e(TAG, outputFile.getParentFile().getAbsolutePath() + " not exist");
            onCreatorLMNDownloadSuccessAndNonLmnFailure();
            return;
        }

        // Posts an empty JSON body with login headers to the service URL plus the export path. The
        // handler streams the response into outputFile.
        StringEntity payload = null;
        try {
            payload = new StringEntity("");
            payload.setContentType("application/json");

            Log.w(TAG, "importNonLmnSurveys: json: ");
            httpClient.setTimeout(300000000);
            httpClient.post(getApplicationContext(), WebgisPersister.getServiceUrl(getApplicationContext())
                            + getString(R.string.webgis_url_export_non_lmn_creator),
                    WebgisSynchronizatorHelper.prepareLoginHeaders(getApplicationContext()),
                    payload, "application/json", new FileAsyncHttpResponseHandler(outputFile) {
                        int lastPercent = -1;
                        boolean first = false;

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable error, File outputFile) {
                            Log.w(TAG, "------=================== BEGIN =======================----------");
                            Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                            Log.w(TAG, "------=================== END =======================----------");
                            // On a first-try 401 the login is refreshed on a worker thread, and
                            // the request is then reissued with false. A second 401, or any other
                            // status, is a failure, so there is at most one retry.
                            if(statusCode == 401){
                                if(firsTry) {
                                    new AsyncTask<Void, Void, Void>(){
                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            WebgisSynchronizatorHelper.refreshLoginToWebgis(getApplicationContext());
                                            return null;
                                        }
                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            downloadNonLmnCreator(false);
                                        }
                                    }.execute();
                                }else{
                                    onCreatorLMNDownloadSuccessAndNonLmnFailure();
                                }
                            }else{
                                onCreatorLMNDownloadSuccessAndNonLmnFailure();
                            }

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File zipFile) {
                            // A 204 (No Content) counts as success with no zip, so the broadcast
                            // omits the zip extra. downloadTask is still set here because the
                            // package stage did not clear it.
                            if(statusCode == 204){
                                onLMNandNonLMNDownloadsSuccess(downloadTask.getOutputFile().getAbsolutePath(), "");
                                return;
                            }
                            // Success is judged by the zip actually existing on disk, not by the
                            // status code alone.
                            if(getDownloadedSurveys().exists()){
                                onLMNandNonLMNDownloadsSuccess(downloadTask.getOutputFile().getAbsolutePath(),
                                        getDownloadedSurveys().getAbsolutePath());
                            }else{
                                onCreatorLMNDownloadSuccessAndNonLmnFailure();
                            }
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            int downloadPercent = getDownloadPercent((int) bytesWritten, (int) totalSize);
                            // An unknown total of 0 or less never updates the bar.
                            if (first || (totalSize > 0 && lastPercent != downloadPercent)) {
                                lastPercent = downloadPercent;
                                updateNotification(NON_LMN_DOWNLOAD_NOTIFICATION, getString(R.string.webgis_non_lmn_download_progress), downloadPercent, false, false);
                                first = false;
                            }
                        }
                        private int getDownloadPercent(int current, int max) {
                            // Computed in double: 512 bytes of 2048 gives 25.
                            return (int) (100 * (1.0 * current / (1.0 * max)));
                        }
                    }
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onCreatorLMNDownloadSuccessAndNonLmnFailure();
        }
    }

    private File getDownloadedSurveys() {
        // A fixed name in the internal cache, so each run overwrites the previous zip; the request
        // setup and the success check both use it.
        return new File(getCacheDir(), "webgis.zip");
    }

}
