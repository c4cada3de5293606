package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Builds the login URL for the measurement server.
 */
public class SyncUtils {
    private static final String TAG = SyncUtils.class.getSimpleName();

    /**
     * Uses the credentials held in AppProperties.
     */
    public static String prepareLoginUrl(Context context) {
        String userName = AppProperties.getInstance().getMeasurementServerLoginCredentials();
        String password = AppProperties.getInstance().getMeasurementServerPassCredentials();
        return prepareLoginUrl(context, userName, password);
    }

    /**
     * The login resource string is a format pattern that takes the user name first and the
     * password second, both URL-encoded; callers turn their client's own URL encoding off, which
     * would decode them again.
     */
    public static String prepareLoginUrl(Context context, String userName, String password) {
        StringBuilder urlBulider = new StringBuilder();
        urlBulider.append(context.getString(R.string.synchronization_url));
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        urlBulider.append(String.format(Locale.ENGLISH, context.getString(R.string.synchronization_login),
                Uri.encode(userName),
                Uri.encode(password)));
        // only the base url is logged, the login part carries credentials
        Log.d(TAG, "Logging in with url: " + context.getString(R.string.synchronization_url));

        return urlBulider.toString();
    }
}
