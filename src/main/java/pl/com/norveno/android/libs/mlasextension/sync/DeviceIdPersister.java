/*
 * Stores a device id together with the app version it was saved under in a private
 * SharedPreferences file, and reads each value back separately.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;

public class DeviceIdPersister {
    private static final String PKG_NAME = "pl.com.norveno.android.device_id";

    private static final String DEVICE_ID_KEY = "deviceId";
    private static final String APP_VERSION_KEY = "appVersion";


    /**
     * commit writes both keys in one edit and blocks until the write finishes; its boolean result
     * is not checked.
     */
    public static void persist(Context c, String deviceId, int appVersion) {
        c.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(DEVICE_ID_KEY, deviceId)
                .putInt(APP_VERSION_KEY, appVersion)
                .commit();
    }

    public static String getDeviceId(Context c) {
        return c.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .getString(DEVICE_ID_KEY, "");
    }

    /**
     * Integer.MIN_VALUE comes back when nothing was persisted, so a caller can tell a never-saved
     * state from a stored version.
     */
    public static int getAppVersion(Context c) {
        return c.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE)
                .getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
    }
}
