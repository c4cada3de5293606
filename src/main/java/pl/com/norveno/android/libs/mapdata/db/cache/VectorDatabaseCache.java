/*
 * Keeps tiles in one database file, in the table vector_tiles, keyed by tile id together with map
 * id, with the image stored as a blob. The single instance is built lazily by getInstance and
 * reaches the file only through methods inherited from CacheDatabase. Each of those calls is made
 * while holding the static dbLock, and closeDbInstance takes the same lock before closing.
 * Database errors are logged and turned into false, null or nothing, so callers never see them;
 * only construction throws. deleteDbFile closes the instance before removing the file, so the next
 * getInstance reopens and recreates it.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import dorvoza.CacheDatabase;
import dorvoza.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseCache extends CacheDatabase {

	private final static String TAG = VectorDatabaseCache.class.getSimpleName();

	private static final String CACHE_TABLE_NAME = "vector_tiles";
	private static final String KEY_ID = "id";
	private static final String KEY_IMG = "image";
	private static final String KEY_MAP_ID = "map_id";
	/**
	 * The composite primary key lets one tile id be stored once per map, and the INSERT OR REPLACE
	 * statements below overwrite on it rather than adding a duplicate. The image column is
	 * nullable, which addEmptyTileToDB depends on.
	 */
	private static final String CREATE_CACHE_TABLE = "CREATE TABLE " + CACHE_TABLE_NAME + " (" + KEY_ID
			+ " INTEGER NOT NULL," + KEY_IMG + " BLOB," + KEY_MAP_ID + " INTEGER NOT NULL, PRIMARY KEY (" + KEY_ID + ", "+KEY_MAP_ID+"));";
	/**
	 * Passed as the size argument to every inherited store and retrieve call in this class.
	 */
	private static final int CACHE_IMG_SIZE = 256;

	/**
	 * mInstance is guarded by the class monitor of the static synchronized methods, while dbLock
	 * serialises work on the open database.
	 */
	private static VectorDatabaseCache mInstance = null;
	private final static Object dbLock = new Object();
	
	public synchronized static VectorDatabaseCache getInstance() {
		if (mInstance == null) {
			mInstance = new VectorDatabaseCache();
		}
		return mInstance;
	}
	
	/**
	 * 
	 * @return true if cache file exists, false otherwise
	 */
	public synchronized static boolean cacheExists(){
		File cacheFile = new File(getCachePath());
		return cacheFile.exists();
	}

	/**
	 * Existence is checked before open, because open may create the file. Only a file that did not
	 * exist before gets the table. A failure becomes an IllegalStateException out of getInstance,
	 * leaving mInstance null so a later call tries again.
	 */
	private VectorDatabaseCache() {

		String filePath = getCachePath();

		boolean dbExists = (new File(filePath)).exists();

		try {
			open(filePath);

			if (!dbExists) {
				execSQL(CREATE_CACHE_TABLE);
			}

		} catch (dorvoza.Exception e) {
			throw new IllegalStateException("Cannot initialize vector cache");
		}

	}

	/**
	 * Close current db instance
	 */
	public static synchronized void closeDbInstance() {
		// Closing under dbLock keeps it from overlapping a query that another thread is running
		// under the same lock.
		if (mInstance != null) {
			synchronized (dbLock) {
				mInstance.close();
			}
			mInstance = null;
		}
	}

	private static String getCachePath() {
		// The extension is appended straight onto the configured cache path, with no separator
		// added.
		StringBuilder builder = new StringBuilder(AppProperties.getInstance().getCachePath());
		builder.append(CacheDbExtensions.VECTOR.dbExtension);
		return builder.toString();
	}

	/**
	 * Tile id and map id are bound to the two placeholders in that order. An error is logged and
	 * reported as false, so it looks the same as a missing tile.
	 */
	public boolean isTileInDB(TileUrl tileUrl, int mapId) {
		long[] selectionValues = {tileUrl.getTileId(), mapId };
		boolean result;
		try {
			synchronized (dbLock) {
				result = isTileInDb("SELECT 1 FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_ID + "= ? AND " + KEY_MAP_ID + "= ?", selectionValues);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error while checking the cache: " + e.getMessage());
			result = false;
		}
		return result;
	}

	public void addTileToDB(TileUrl tileUrl, int mapId, Bitmap image) {
		long[] bindValues = {tileUrl.getTileId(), mapId };

		try {
			synchronized (dbLock) {
				storeRow("INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID + ", " + KEY_MAP_ID + ", "
						+ KEY_IMG + ") VALUES (?, ?, ?)", image, bindValues, CACHE_IMG_SIZE);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Cannot add tile to cache");
		}
	}
	
	public void addHolderToDB(TileUrl tileUrl, int mapId, JniBitmapHolder bitmapHolder) {
		long bindValues[] = {tileUrl.getTileId(), mapId};
		
		try{
			synchronized (dbLock) {
				storeBitmapHolder("INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID + ", " + KEY_MAP_ID + ", "
						+ KEY_IMG + ") VALUES (?, ?, ?)", bitmapHolder, bindValues);
			}
		}catch(dorvoza.Exception e){
			Log.e(TAG, "Cannot add bitmap holder to cache");
		}
	}

	/**
	 * Stores a row whose image is null, so the tile still counts as present for isTileInDB.
	 */
	public void addEmptyTileToDB(TileUrl tileUrl, int mapId) {
		addTileToDB(tileUrl, mapId, null);
	}

	public JniBitmapHolder getTileFromDB(TileUrl tileUrl, int mapId) {
		long[] selectionValues = {tileUrl.getTileId(), mapId };
		JniBitmapHolder tile = null;
		try {
			synchronized (dbLock) {
				tile = retrieveRow("SELECT " + KEY_IMG + " FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_ID + "= ?"
						+ " AND " + KEY_MAP_ID + "= ?", selectionValues, CACHE_IMG_SIZE);
			}
		} catch (dorvoza.Exception e) {
			// On error tile stays null, which is what the caller receives.
			Log.e(TAG, "Error retrieving tile, returning empty tile");
		}
		return tile;
	}

	public void clearCacheForMap(int mapId) {
		// mapId is an int, so concatenating it puts only an optional minus sign and digits into
		// the SQL.
		String query = "DELETE FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_MAP_ID + "=" + String.valueOf(mapId);
		try {
			synchronized (dbLock) {
				execSQL(query);
			}
			Log.d(TAG, "Vector cache for map " + mapId + " cleared");
		} catch (dorvoza.Exception e) {
			Log.w(TAG, "Did not clear cache for map " + mapId);
		}

	}
	
	/**
	 * Builds a count query and an image query that share one WHERE clause. The ids are inlined
	 * into the IN list and map id is the single bound value; for example, ids 5 and 9 with map 2
	 * give "map_id=? AND id IN (5,9)" bound with {2}. A null or empty list, an error or a null
	 * result all return null. Otherwise the TreeMap is ordered by TileUrl, and ids with no row are
	 * simply absent.
	 */
	public TreeMap<TileUrl, JniBitmapHolder> getTilesArray(List<TileUrl> tileIds, int mapId){
		
		if(tileIds == null || tileIds.isEmpty()){
			return null;
		}
		StringBuilder imagesQuery = new StringBuilder();
		StringBuilder countQuery = new StringBuilder();
		
		imagesQuery.append("SELECT " + KEY_ID + ", " + KEY_IMG + " FROM " + CACHE_TABLE_NAME + " WHERE " + 
				KEY_MAP_ID + "=? AND " + KEY_ID + " IN (");
		
		countQuery.append("SELECT COUNT(" + KEY_ID + ") FROM " + CACHE_TABLE_NAME + " WHERE " + 
				KEY_MAP_ID + "=? AND " + KEY_ID + " IN (");
		
		for(int i = 0; i < tileIds.size(); i++){
			if(i > 0){
				imagesQuery.append(",");
				countQuery.append(",");
			}
			long id = tileIds.get(i).getTileId();
			imagesQuery.append(id);
			countQuery.append(id);
		}
		
		imagesQuery.append(")");
		countQuery.append(")");
		
		JniTileWrapper[] wrappers = null;
		
		long[] selectionValues = {mapId};
		try{
			synchronized (dbLock) {
				wrappers = retrieveRows(countQuery.toString(), imagesQuery.toString(), selectionValues, CACHE_IMG_SIZE);
			}
		}catch(dorvoza.Exception e){
			Log.e(TAG, "Error retrieving tile array: " + e.getMessage());
			return null;
		}
		
		if(wrappers != null){
			TreeMap<TileUrl, JniBitmapHolder> tileHolders = new TreeMap<TileUrl, JniBitmapHolder>();
			TileUrl tmpId ;
			JniTileWrapper tmpWrapper ;
			
			for(int i = 0, cnt = wrappers.length; i < cnt; i++){
				tmpWrapper = wrappers[i];
				// Each key is rebuilt from the stored id, so it is a new TileUrl rather than the
				// caller's object.
				tmpId = TileUrl.getFromId(tmpWrapper.getTileId());
				tileHolders.put(tmpId, tmpWrapper.getHolder());
			}
			
			return tileHolders;
		}else{
			Log.w(TAG, "Retrieving tile array resulted in null");
			return null;
		}
	}
	
	/**
	 * Closes db instance and tries to remove db file and associated -journal file
	 * @return true if the db file or the -journal file was deleted
	 */
	public static synchronized boolean deleteDbFile(){
		closeDbInstance();
		String cacheDbPath = getCachePath();
		boolean deleted = (new File(cacheDbPath)).delete();
		return (new File(cacheDbPath+"-journal")).delete() || deleted;
	}
}
