/*
 * Clears map caches. clearVectorCacheForMap empties one map's vector entries through
 * VectorDatabaseCache. clearCache shuts the matching cache down, then deletes its database file
 * and journal.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

public class CacheManager {

	private static final String TAG = CacheManager.class.getSimpleName();
	private static final String JOURNAL_SUFFIX = "-journal";

	/**
	 * Asynchronously removes vector cache for the selected map
	 */
	public static class ClearVectorCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The map id is read when the task runs, not when it is created.
			clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
			return null;
		}
	}

	public static void clearVectorCacheForMap(int mapId) {
		if (VectorDatabaseCache.cacheExists()) {
			final VectorDatabaseCache instance = VectorDatabaseCache.getInstance();
			instance.clearCacheForMap(mapId);
		} else {
			Log.w(TAG, "Vector cache does not exist");
		}
	}

	public static void clearCache(CacheDbExtensions extension) {
		String cachePath = AppProperties.getInstance().getCachePath();
		// File-backed caches are closed first so their file is not open while being deleted. OSM
		// and TMS both close the TMS instance, while WMS and WMTS are cleared through their own
		// instances.
		switch (extension) {
		case VECTOR:
			VectorDatabaseCache.closeDbInstance();
			break;
		case OSM:
			TMSDatabaseCache.closeDbInstance();
			break;
		case ARS:
			ARSDatabaseCache.closeDbInstance();
			break;
		case WMS:
			WMSDatabaseCache instance = WMSDatabaseCache.getInstance();
			instance.clearCache();
			break;
		case WMTS:
			WMTSDatabaseCache in = WMTSDatabaseCache.getInstance();
			in.clearCache();
			break;
		case TMS:
			TMSDatabaseCache.closeDbInstance();
			break;
		default:
			throw new IllegalArgumentException("Unsupported cache extension: " + extension);
		}
		// Runs for every supported kind. The delete results are ignored, so a missing file is not
		// an error.
		new File(cachePath + extension.dbExtension).delete();
		new File(cachePath + extension.dbExtension + JOURNAL_SUFFIX).delete();
	}
}
