/*
 * Queues the APK download of a given version with the system DownloadManager and returns the id
 * the manager assigns, which identifies this download in later queries to it.
 */
package pl.com.norveno.android.libs.mlas.updates;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Downloads the package of a newer version with the system download manager.
 */
public final class AppUpdateHandler {

    /**
     * Static helper only; it is never instantiated.
     */
    private AppUpdateHandler() {
    }

    public static long downloadUpdate(Activity activity, ApkVersion apk) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk.getUrl()));
        request.setTitle(activity.getString(R.string.app_name));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the app's external Downloads folder and is named from the app code and
        // version code; for example, code demo at version 42 gives demo-42.apk.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                apk.getAppCode() + "-" + apk.getVersionCode() + ".apk");
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloadManager.enqueue(request);
        // The toast appears as soon as the download is queued, not when it completes.
        Toast.makeText(activity, R.string.app_update_description, Toast.LENGTH_SHORT).show();
        return id;
    }
}
