/*
 * Turns native tile rows into a HashMap from TileUrl, rebuilt from each row id, to the row's
 * bitmap holder. Null input gives null, and a repeated id keeps the last row.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.HashMap;
import java.util.Map;

import dorvoza.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class TileMapHelper {
	public static Map<TileUrl, JniBitmapHolder> getTileMapFromArray(JniTileWrapper[] rest) {
		if (rest == null) {
			return null;
		}
		Map<TileUrl, JniBitmapHolder> result = new HashMap<TileUrl, JniBitmapHolder>(rest.length);
		for (JniTileWrapper row : rest) {
			result.put(TileUrl.getFromId(row.getTileId()), row.getHolder());
        }
		return result;
	}
}
