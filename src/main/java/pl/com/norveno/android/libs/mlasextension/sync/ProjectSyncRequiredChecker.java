/*
 * Asks the sync server whether a project's local copy is out of date and, if so, flags the project
 * and announces it. A call returns at once when the project is already flagged. Otherwise it logs
 * in with a GET to the login URL and, only after that succeeds, sends a second GET with the
 * timestamp of the project's synced copy. The server's answer is read from the status alone:
 * success marks the project through MapProjectManager and sends a STATUS_PROJECT_NEEDS_SYNC local
 * broadcast, while failure is only logged. Both requests go through one static client.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;

public class ProjectSyncRequiredChecker {
    private static final String TAG = ProjectSyncRequiredChecker.class.getSimpleName();
    /**
     * Shared by every call; the URL-encoding switch turned off below stays off for all later
     * requests on this client too.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private static final String TIMESTAMP_REQUEST_PARAM = "timestamp";

    /**
     * Local broadcast action, sent with no extras once a project has been flagged for sync.
     */
    public static final String STATUS_PROJECT_NEEDS_SYNC = "syncChecker:projectNeedsSync";

    public static void checkIfProjectNeedsSync(final Context appContext, final String projectName) {
        //if project is already marked as one that needs sync, do not request server
        if(MapProjectManager.projectNeedsSync(appContext, projectName)) {
            return;
        }

        String loginUrl = SyncUtils.prepareLoginUrl(appContext);
        // The login URL is already encoded; the client's own encoding would decode it again.
        client.setURLEncodingEnabled(false);
        client.get(loginUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String requestUrl = appContext.getString(R.string.synchronization_url) + appContext.getString(R.string.synchronization_check);
                Log.d(TAG, "Checking if project needs sync: " + requestUrl);

                Long projectSyncedCopyTimestamp = MapProjectManager.getProjectSyncedCopyTimestamp(projectName);
                RequestParams requestParams = new RequestParams(TIMESTAMP_REQUEST_PARAM, projectSyncedCopyTimestamp);

                client.get(requestUrl, requestParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // Any success status is taken to mean that a sync is needed; the response
                        // body is not read.
                        Log.d(TAG, "Project needs synchronization (" + i + ")");
                        MapProjectManager.setProjectNeedsSync(appContext, projectName);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(STATUS_PROJECT_NEEDS_SYNC));
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Any failure, whether an error status or no response at all, counts as no
                        // sync needed, so the project stays unflagged.
                        Log.d(TAG, "No need for project sync (" + i + ")");
                    }
                });
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
}
