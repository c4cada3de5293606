/*
 * Handles download-finished broadcasts by looking up the download's status in DownloadManager. On
 * success it moves the finished file out of its temp folder and registers it as a map layer
 * through GpkgHelper; on failure it drops the download and shows an error toast. A static map
 * links each download id to a table name and a file path, and is filled through addFile. Entries
 * are removed once they have been handled. Any registered listener is notified after every
 * broadcast, whatever the status.
 */
package pl.com.norveno.android.libs.mlas.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpkgHelper;

public class SatMonitorDownloadReceiver extends BroadcastReceiver {

    private static final String TAG = SatMonitorDownloadReceiver.class.getSimpleName();
    private MetaDatabaseHelper helper;
    private DownloadListener listener;

    /**
     * Shared by all instances and keyed by download id. Pair.first holds the table name and
     * Pair.second the temporary file path, in the order addFile stores them.
     */
    private static final HashMap<Long, Pair<String, String>> downloadedFiles = new HashMap<Long, Pair<String, String>>();

    public interface DownloadListener{
        void onDownloadComplete();

    }

    public SatMonitorDownloadReceiver(MetaDatabaseHelper helper, DownloadListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    /**
     * With this constructor helper and listener stay null; the null check on the listener in
     * onReceive covers the listener.
     */
    public SatMonitorDownloadReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the extra is missing. No DownloadManager row matches it, so such
        // a broadcast is handled as a failure.
        long downloadeId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

        // The status comes from the row of the id in the intent.
        int downloadStatus = getDownloadManagerStatus(context, downloadeId);

        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {

            GpkgHelper gpkgHelper = new GpkgHelper(helper, context);

            Long key = downloadeId;
            // Only ids registered through addFile whose temp file is still on disk are processed;
            // any other success leaves the map unchanged.
            if (downloadedFiles.containsKey(key) && downloadedFiles.get(key) != null && new File(downloadedFiles.get(key).second).exists()) {
                try {
                    // The destination is the temp path with every "temp/" removed, e.g.
                    // /data/maps/temp/a.gpkg becomes /data/maps/a.gpkg.
                    String second = downloadedFiles.get(key).second.replace("temp/", "");
                    // Any earlier file at the destination is deleted first, because
                    // FileUtils.moveFile throws when the target already exists.
                    new File(second).delete();
                    FileUtils.moveFile(new File(downloadedFiles.get(key).second), new File(second));
                    gpkgHelper.registerLayer(second, downloadedFiles.get(key).first);

                    boolean exists = new File(second).exists();
                    if(exists) {
                        Toast.makeText(context, String.format(context.getString(R.string.added_raster_to_map), downloadedFiles.get(key).first), Toast.LENGTH_SHORT).show();
                    }

                    // Reached only when the move and the registration did not throw; on
                    // IOException the entry stays in the map.
                    downloadedFiles.remove(key);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
            downloadedFiles.remove(downloadeId);
            Toast.makeText(context, context.getString(R.string.fail_add_raster_to_map), Toast.LENGTH_SHORT).show();
        }

        if(listener != null){
            listener.onDownloadComplete();
        }
    }

    /**
     * Returns the status column of the matching row, or STATUS_FAILED when no row exists, e.g. for
     * a download already removed from the manager.
     */
    private int getDownloadManagerStatus(Context context, long downloadId) {
        DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
        DownloadManager download_manager = (DownloadManager)context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = download_manager.query(q);
        try {
            if (c.moveToFirst() && c.getCount() > 0) {
                return c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            // The cursor is closed on every path, including the early return.
            c.close();
        }
        return DownloadManager.STATUS_FAILED;
    }

    /**
     * Note the argument order: name is stored as the path (second) and tableName as first.
     */
    public static void addFile(Long file, String name, String tableName) {
        downloadedFiles.put(file, new Pair<String, String>(tableName, name));
    }
    /**
     * Returns the live static map itself, not a copy.
     */
    public static Map<Long, Pair<String, String>> getFiles() {
        return  downloadedFiles;
    }
}
