/*
 * Reads and clears a database version stored as an int in a private SharedPreferences file. A
 * missing entry reads as 0, and removal uses commit, so it is written synchronously before the
 * method returns.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.SharedPreferences;

public class DatabaseVersionPersister {
	
	private static final String PKG_NAME = "pl.com.norveno.android.amldb";
	
	private static final String DB_VERSION_KEY = "dbVersion";
	
	public static final int getOldDatabaseVersion(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(DB_VERSION_KEY, 0);
	}
	
	public static final void removeCurrentDatabaseVersionFromSharedPreferences(Context ctx){
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		prefs.edit().remove(DB_VERSION_KEY).commit();
	}

}
