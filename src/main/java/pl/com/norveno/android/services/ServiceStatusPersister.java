/*
 * Keeps three running flags and the share service result in a private preference file named after
 * the package, so they survive process restarts and any component with a Context can read them.
 * Each setter opens the file and commits synchronously, so a read right after a set sees the new
 * value.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores service running states and the share service result in shared preferences.
 */
public class ServiceStatusPersister {
    /**
     * Name of the preference file; changing it loses every value written earlier.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.services";
    private static final String IMPORTER_SERVICE_RUNNING = "importerServiceRunning";
    private static final String SYNC_SERVICE_RUNNING = "syncServiceRunning";
    private static final String SHARE_SERVICE_RUNNING = "shareServiceRunning";
    private static final String SHARE_SERVICE_RESULT = "shareServiceResult";

    public static void setImporterServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // commit writes before it returns, so the flag is stored by the time the caller continues.
        prefs.edit().putBoolean(IMPORTER_SERVICE_RUNNING, true).commit();
    }

    public static void setImporterServiceStopped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(IMPORTER_SERVICE_RUNNING, false).commit();
    }

    public static boolean isImporterServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // False when the flag was never written, so a fresh install reports the service as not
        // running.
        return prefs.getBoolean(IMPORTER_SERVICE_RUNNING, false);
    }

    public static void setSyncServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SYNC_SERVICE_RUNNING, true).commit();
    }

    public static void setSyncServiceStopped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SYNC_SERVICE_RUNNING, false).commit();
    }

    public static boolean isSyncServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SYNC_SERVICE_RUNNING, false);
    }

    public static void setShareServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SHARE_SERVICE_RUNNING, true).commit();
    }

    public static void setShareServiceStopped(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SHARE_SERVICE_RUNNING, false).commit();
    }

    public static boolean isShareServiceRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHARE_SERVICE_RUNNING, false);
    }

    public static void saveShareServiceResult(Context context, String result) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // There is one slot, so each saved result overwrites the previous one.
        prefs.edit().putString(SHARE_SERVICE_RESULT, result).commit();
    }

    public static String getShareServiceResult(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // Null when no result has been saved.
        return prefs.getString(SHARE_SERVICE_RESULT, null);
    }
}
