/*
 * Wraps an application context to open private SharedPreferences files and reach the cache
 * directory. getInstance builds a new wrapper on each call, bound to one required preferences name
 * that the no-argument getShared uses.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class AppPreferences {
	private static final int DEFAULT_MODE = Context.MODE_PRIVATE;
	private final String prefsName;
	private Context appCtx;

	private AppPreferences(Context context, String name) {
		prefsName = name;
		if (StringUtils.isNullOrEmpty(prefsName)) {
			throw new IllegalArgumentException("Preferences name is required");
		}
		// Keeping the application context rather than the given one avoids holding on to a
		// shorter-lived context such as an activity.
		this.appCtx = getApplicationContext(context);
	}

	private static Context getApplicationContext(Context context) {
		return context.getApplicationContext();
	}

	public static AppPreferences getInstance(Context context, String name) {
		return new AppPreferences(context, name);
	}

	public SharedPreferences getShared() {
		return getShared(prefsName);
	}

	public SharedPreferences getShared(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null value");
		}
		return appCtx.getSharedPreferences(name, DEFAULT_MODE);
	}

	public File getCacheDir() {
		return appCtx.getCacheDir();
	}

}
