/*
 * Stores login settings and per-layer sync times in one private SharedPreferences file named
 * "satMonitorSettings". Credentials and the auto-login flag sit under fixed keys, while each
 * layer's last sync time is stored as formatted text under the layer id itself. Writes use apply,
 * except deleting a layer's sync date, which uses commit.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SatMonitorPersister {
	private static final String SAT_MONITOR_SETTINGS = "satMonitorSettings";
	private static final String USERNAME_KEY = "username";
	private static final String PASSWORD_KEY = "password";
	private static final String AUTO_LOGIN_KEY = "autoLogin";
	private static final String IS_USER_LOGGED_IN_KEY = "isUserLoggedIn";

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static void setUsername(final Context context, final String username){
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(USERNAME_KEY, username).apply();
	}

	public static String getUsername(final Context context){
		// Returns "" when no username was ever stored, the same value deleteUser writes, so
		// callers see both cases alike.
		return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(USERNAME_KEY, "");
	}

    public static void setPassword(final Context context, final String password){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(PASSWORD_KEY, password).apply();
    }

	/**
	 * Only this method sets the logged-in flag to true; setUsername and setPassword leave it
	 * untouched. The three keys go through three separate editors, each applied on its own.
	 */
	public static void setUsernameAndPassword(final Context context, final String username, final String password){
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(PASSWORD_KEY, password).apply();
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(USERNAME_KEY, username).apply();
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean(IS_USER_LOGGED_IN_KEY, true).apply();
	}

	public static void deleteUser(final Context context){
		// Blanks the credentials to "" instead of removing the keys and clears the logged-in flag;
		// auto-login keeps its value.
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(PASSWORD_KEY, "").apply();
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(USERNAME_KEY, "").apply();
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean(IS_USER_LOGGED_IN_KEY, false).apply();
	}

	public static String getPassword(final Context context){
		return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(PASSWORD_KEY, "");
	}




	public static void setAutoLogin(final Context context, boolean autoLogin){
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit()
				.putBoolean(AUTO_LOGIN_KEY, autoLogin).apply();
	}

	public static boolean getAutoLogin(final Context context){
		return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getBoolean(AUTO_LOGIN_KEY, false);
	}

	public static boolean isUserLoggedIn(final Context context){
		return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getBoolean(IS_USER_LOGGED_IN_KEY, false);
	}

	public static void saveSyncDateTimeForLayer(final String layerId, final Date datetime, final Context context) {
		// Formats to millisecond precision with no time zone field, using the device's default
		// locale.
		SimpleDateFormat sdFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		String date = sdFormat.format(datetime);
		// The layer id is itself the preference key, so layer ids share one key space with the
		// fixed keys above.
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE)
				.edit().putString(layerId, date).apply();
	}

	public static String getSyncDateTimeForLayer(final String layerId, final Context context) {
		// Returns the text saved by saveSyncDateTimeForLayer, or null when nothing was saved or it
		// was deleted.
		return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE)
				.getString(layerId, null);
	}
	
	public static void deleteSyncDateForLayer(final String layerId, final Context context) {
		context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE)
				.edit().remove(layerId).commit();
	}
	
}
