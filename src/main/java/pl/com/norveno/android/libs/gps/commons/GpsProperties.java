package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings of the GPS components (receiver, RTK connection, geoid, mock file), kept in their own
 * shared preferences. Unset text preferences read as "".
 */
public class GpsProperties {
	private static final String PREFERENCES_NAME = "pl.com.norveno.android.gps_properties";
	private static GpsProperties instance;

	private final SharedPreferences preferences;

	private GpsProperties(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void initInstance(Context context) {
		instance = new GpsProperties(context);
	}

	public static synchronized GpsProperties getInstance() {
		return instance;
	}

	public String getPreference(String name) {
		return getPreference(name, "");
	}

	public String getPreference(String name, String defaultValue) {
		return preferences.getString(name, defaultValue);
	}

	public int getIntPreference(String name) {
		return getIntPreference(name, 0);
	}

	public int getIntPreference(String name, int defaultValue) {
		return preferences.getInt(name, defaultValue);
	}

	public Set<String> getSetPreference(String name) {
		return new HashSet<>(preferences.getStringSet(name, new HashSet<String>()));
	}

	public void putPreference(String name, String value) {
		preferences.edit().putString(name, value).apply();
	}

	public void putPreference(String name, int value) {
		preferences.edit().putInt(name, value).apply();
	}

	public void putPreference(String name, Set<String> value) {
		preferences.edit().putStringSet(name, value).apply();
	}
}
