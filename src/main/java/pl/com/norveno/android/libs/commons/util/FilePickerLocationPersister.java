/*
 * Saves and reads the last path chosen in a file picker, using a preferences file of its own.
 * getLastLocation returns null until a path has been stored. commit writes synchronously, so the
 * value is on disk when setLastLocation returns, and storing null removes the key.
 */
package pl.com.norveno.android.libs.commons.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FilePickerLocationPersister {

	private static final String PKG_NAME = "pl.com.norveno.android.filePicker";
	private static final String LAST_LOCATION_KEY = "lastLocation";

	public static final String getLastLocation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
		
		return prefs.getString(LAST_LOCATION_KEY, null);
	}
	
	public static final void setLastLocation(Context context, String absolutePath) {
		SharedPreferences prefs = context.getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
        prefs.edit().putString(LAST_LOCATION_KEY, absolutePath).commit();
	}
}
