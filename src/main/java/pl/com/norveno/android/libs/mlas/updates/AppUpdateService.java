package pl.com.norveno.android.libs.mlas.updates;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks for a newer package: reads the update file at the address of the installed ApkVersion
 * (with the app code and version as query parameters). The update file is JSON:
 * {"versionCode": N, "apkUrl": "..."}. Broadcasts "broadcastUpdateKey" with "resultStateKey" and, when
 * a newer version is there, the ApkVersion of the package to download.
 */
public class AppUpdateService extends IntentService {
    private static final String TAG = AppUpdateService.class.getSimpleName();
    public static final String BROADCAST_UPDATE_KEY = "broadcastUpdateKey";
    public static final String RESULT_STATE_KEY = "resultStateKey";
    private static final int TIMEOUT = 15000;

    public AppUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApkVersion current = intent.getParcelableExtra(ApkVersion.TAG);
        Intent result = new Intent(BROADCAST_UPDATE_KEY);
        try {
            ApkVersion latest = readUpdateFile(current);
            if (latest.getVersionCode() > current.getVersionCode()) {
                result.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_AVAILABLE);
                result.putExtra(ApkVersion.TAG, latest);
            } else {
                result.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_NOT_AVAILABLE);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Update check failed: " + e.getMessage());
            result.putExtra(RESULT_STATE_KEY, AppUpdateResult.CONNECTION_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static ApkVersion readUpdateFile(ApkVersion current) throws IOException, JSONException {
        Uri uri = Uri.parse(current.getUrl()).buildUpon()
                .appendQueryParameter("appCode", current.getAppCode())
                .appendQueryParameter("appVersion", current.getAppVersion())
                .build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            return new ApkVersion(json.getInt("versionCode"), current.getAppVersion(), current.getAppCode(),
                    json.getString("apkUrl"));
        } finally {
            connection.disconnect();
        }
    }
}
