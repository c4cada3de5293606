/*
 * Static helpers that keep track log settings in the private shared preferences file named by
 * TRACKLOG. The settings are the database directory path, the logging interval, whether the
 * logging service is marked running, and whether the shortcut is enabled. Each getter returns a
 * default when its key is absent. Some setters use apply, which writes to disk in the background,
 * and others use commit, which writes before returning.
 */
package pl.com.norveno.android.libs;

import android.content.Context;
import android.content.SharedPreferences;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;

public class TrackLogSettingPersister {

    public static final String TRACKLOG_DB_FILE = "tracklog.sqlite";
    public static final String TRACKLOG_DB_PATH_KEY = "tracklogdbPathKey";
    public static final String TRACKLOG = "tracklog";
    private static final String TRACKLOG_TIME_INTERVAL = "tracklogTimeInterval";
    private static final String TRACKLOG_STATUS = "tracklogStatus";
    private static final String TRACKLOG_SHORTCUT = "tracklogTracklogShortcut";

    public static void setTrackLogDbPath(Context context, String dbPath) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TRACKLOG_DB_PATH_KEY, dbPath);
        editor.apply();
    }

    public static String getTrackLogDbPath(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        // With no saved path, the default is the absolute path of the root directory from
        // ContextFileHelper.
        return preferences.getString(TRACKLOG_DB_PATH_KEY, ContextFileHelper.getRootDir(context, true).getAbsolutePath());
    }

    public static void setTimeInterval(Context context, long interval) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(TRACKLOG_TIME_INTERVAL, interval);
        // commit blocks until the disk write finishes and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    public static long getTimeInterval(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        // The default comes from a string resource parsed with Long.valueOf, which throws
        // NumberFormatException if the resource is not a whole number.
        return preferences.getLong(TRACKLOG_TIME_INTERVAL, Long.valueOf(context.getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_default_interval)));
    }

    public static boolean isTrackLogServiceRunning(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        // Reflects only the last stored flag, false by default; it does not inspect the service
        // itself.
        return preferences.getBoolean(TRACKLOG_STATUS, false);
    }

    public static void setTrackStatus(Context context, boolean status) {
        SharedPreferences preferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(TRACKLOG_STATUS, status).commit();
    }

    public static String getBaseName(String name) {
        // Cuts at the last dot, so "track.2.sqlite" gives "track.2"; for a name with no dot,
        // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        int i = name.lastIndexOf('.');
        return name.substring(0, i);
    }

    public static boolean isTracklogShortcutEnabled(Context c) {
        SharedPreferences preferences = c.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        // False when never set.
        return preferences.getBoolean(TRACKLOG_SHORTCUT, false);
    }

    public static void setTracklogShortcutEnabled(Context context, boolean value) {
        SharedPreferences p = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
        p.edit().putBoolean(TRACKLOG_SHORTCUT, value).apply();
    }
}
