package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.R;

public enum InitConfigType {
	TYPE_TMAP, TYPE_MLAS, TYPE_TMAP_GRID, TYPE_TMAP_DEMO, TYPE_WAMBAF;

	/**
	 * Reads the configuration type named by the init_config_type string resource.
	 */
	public static InitConfigType getCurrentConfig(Context context) {
		// Throws IllegalArgumentException if the resource value does not exactly match a constant
		// name, for example "TYPE_MLAS".
		return InitConfigType.valueOf(context.getString(R.string.init_config_type));
	}
}
