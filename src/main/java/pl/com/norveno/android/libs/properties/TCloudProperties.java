/*
 * Looks up the OSM preview map's id in the metadata database by a name taken from string
 * resources, and writes a map id into a private preferences file.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.SQLException;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;

public class TCloudProperties {

	/**
	 * Returns the map's id, or -1 when no map has that name or the query fails with SQLException.
	 */
	public static int getOSMMapId(Context ctx) {
		try {
			MetaDatabaseHelper dbHelper = new MetaDatabaseHelper(ctx);
			Map mapa = PrivateMapHelper.getPrivateMapWithName(dbHelper, ctx.getString(R.string.tcloud_osm_preview_map_name));
			if(mapa != null) {
				return mapa.getId();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/* Preferences */

	private static final String PKG_NAME = "pl.com.norveno.android.libs.properties.tcloud";

	/**
	 * Key of the int entry written by setOSMMapId.
	 */
	private static final String OSM_MAP_ID = "osmMapId";

	
	public static void setOSMMapId(Context ctx, int id) {
		// apply() writes to disk asynchronously.
		SharedPreferences pref = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		pref.edit().putInt(OSM_MAP_ID, id).apply();
	}
	
}
