/*
 * Runs as an IntentService that takes a project name, exports that project into a zip file and
 * posts the file to the sharing server. Control passes from onHandleIntent to MapProjectExporter,
 * which reports back through onMapProjectExported or onExportError. The upload goes to the update
 * URL if the project already has a shared address, and otherwise to the share URL.
 * ServiceStatusPersister is marked as running before export and as stopped on each reported
 * outcome, and the result reaches listeners as a STATUS_SHARED or STATUS_ERROR local broadcast.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.services.ServiceStatusPersister;

/**
 * Exports the project (creates .zip archive) and sends it to project sharing server.
 */
public class DatabaseShareService extends IntentService implements MapProjectExporter.OnMapProjectExportedHandler {

    private static final String TAG = DatabaseShareService.class.getSimpleName();

    public static final String STATUS_ERROR = "sharingError";
    public static final String STATUS_SHARED = "shared";

    public static final String PROJECT_URL_PARTIAL_PARAM = "projectUrlPartial";
    public static final String PROJECT_NAME_PARAM = "projectName";

    /**
     * One static HTTP client serves every instance of the service, so the timeout set in
     * uploadFile applies to all of its requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();


    public DatabaseShareService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Received intent: " + intent.toString());

        String projectName = intent.getStringExtra(PROJECT_NAME_PARAM);
        if (projectName != null) {
            // The running flag is set before the export starts, because each callback below resets
            // it to stopped.
            ServiceStatusPersister.setShareServiceRunning(this);
            Log.d(TAG, "Exporting project " + projectName);
            // The service passes itself as the handler, so the export result comes back through
            // onMapProjectExported or onExportError.
            MapProjectExporter.export(projectName, this);
        } else {
            Log.w(TAG, "No project name, ignoring");
        }
    }

    @Override
    public void onMapProjectExported(String projectName, File projectFile) {
        Log.d(TAG, "Project exported, uploading to server");
        uploadFile(projectName, projectFile);
    }

    @Override
    public void onExportError() {
        ServiceStatusPersister.setShareServiceStopped(this);
        Intent errorIntent = new Intent(STATUS_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    private void uploadFile(String projectName, final File zipFile) {
        // 20 × 60 × 1000 = 1,200,000 ms, which allows time to upload large project archives.
        client.setTimeout(20*60*1000); // 20 minutes
        String url;
        if (MapProjectManager.isProjectShared(projectName)) {
            String projectSharedUrl = MapProjectManager.getProjectSharedUrlPartial(projectName);
            // If the stored partial already starts with "/", the token "/{p}" is replaced instead
            // of "{p}", so the slash before the token is not doubled. For example, a template
            // ending in "/{p}" with the partial "/x/y" ends in "/x/y".
            String addSlash = projectSharedUrl.startsWith("/") ? "/" : "";
            String p = addSlash + "{p}"; // for replace method purpose

            url = getString(R.string.update_url).replace(p, projectSharedUrl);
        }
        else {
            url = getString(R.string.share_url);
        }
        Log.d(TAG, "Uploading to " + url);

        RequestParams params = new RequestParams();
        try {
            params.put("file", zipFile);
            // The post is asynchronous, so the zip file is deleted and the status reset inside the
            // callbacks and not after this call.
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // inform user that everything went OK and can continue use MLAS
                    Intent errorIntent = new Intent(STATUS_SHARED);
                    // The server's response body is forwarded as the project's partial URL so that
                    // listeners can store or show it.
                    errorIntent.putExtra(PROJECT_URL_PARTIAL_PARAM, new String(responseBody));
                    LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(errorIntent);
                    // delete zipped file
                    zipFile.delete();
                    ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A connection timeout is logged on its own, and any other failure logs the
                    // server's response body when one exists. An error broadcast is sent in either
                    // case.
                    if(error.getCause() instanceof ConnectTimeoutException) {
                        Log.e(TAG, "Connection timeout");
                    }
                    else if (responseBody != null) {
                        Log.e(TAG, new String(responseBody));
                    }
                    Intent errorIntent = new Intent(STATUS_ERROR);
                    LocalBroadcastManager.getInstance(DatabaseShareService.this).sendBroadcast(errorIntent);
                    // delete zipped file
                    zipFile.delete();
                    ServiceStatusPersister.setShareServiceStopped(DatabaseShareService.this);
                }
            });
        }
        catch (FileNotFoundException ex) {
            Log.e(TAG, "Cannot upload file: " + zipFile.getName() + " due to error: " + ex.getMessage());
        }
    }
}
