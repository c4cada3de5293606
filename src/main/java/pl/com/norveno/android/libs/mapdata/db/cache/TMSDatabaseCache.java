/*
 * Tile cache for TMS layers, stored through the dorvoza CacheDatabase base class in the file at
 * the cache path plus ".tms" and keyed by tile id and layer id together. A lazily created
 * singleton opens the file and creates the table on first use. Every read and write runs under the
 * static dbLock, and closeDbInstance takes the same lock before closing so it cannot cut into a
 * query. Database errors are logged and turned into null, false or 0 instead of being thrown.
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

public class TMSDatabaseCache extends CacheDatabase {
	
    private static final int TILE_SIZE = 256;
	
    private static final String CACHE_TABLE_NAME = "tms_tiles";

    private final static String KEY_ID = "id";
    private final static String KEY_LAYER_ID = "layer_id";
    private final static String KEY_IMG = "image";

	/**
	 * The composite key lets the same tile id be stored once per layer.
	 */
	private static final String CREATE_CACHE_TABLE = "CREATE TABLE " + CACHE_TABLE_NAME + 
    " (" + KEY_ID + " INTEGER NOT NULL, "+
    KEY_IMG + " BLOB, "+
    KEY_LAYER_ID + " INTEGER NOT NULL, "+
    "PRIMARY KEY ("+ KEY_ID+", "+KEY_LAYER_ID+")"
    + ");";
    
    /** The tag. */
    private final static String TAG = TMSDatabaseCache.class.getSimpleName();
    
    /**
     * Static, so it outlives closeDbInstance and also guards the next instance.
     */
    private final static Object dbLock = new Object();

    /** The instance. */
    private static TMSDatabaseCache mInstance = null;
    

    public synchronized static TMSDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new TMSDatabaseCache();
        }
        return mInstance;
    }
    
    private TMSDatabaseCache()
    {
    	boolean addTable = false;
    	
    	String cachePath = getCachePath();
    	File osmCache = new File(cachePath);
    	// Checked before open, which creates the file, so the table is created only for a new
    	// file.
    	if (!osmCache.exists())
    		addTable = true;
    	
    	try {
    		open(cachePath);
    		if (addTable)
    			execSQL(CREATE_CACHE_TABLE);
		} catch (dorvoza.Exception e) {
			// Throwing here leaves mInstance null, so the next getInstance tries again.
			throw new IllegalStateException("Cannot initialize TMS cache");
		}
    }
    
	public synchronized static void closeDbInstance()
	{
	    if (mInstance != null)
        {
	    	synchronized(dbLock)
	    	{
	    		mInstance.close();
	    	}
            mInstance = null;
        }
	}
	
	public JniBitmapHolder getHolderFromDB(TileUrl tileURL, int layerId)
	{
		final long[] params = new long[]{tileURL.getTileId(), layerId};
		
		final String sql = "SELECT "+KEY_IMG+" FROM "+CACHE_TABLE_NAME+" WHERE "+
			KEY_ID+"=? AND "+KEY_LAYER_ID+"=?";

		try {
			synchronized (dbLock) {
				// TILE_SIZE (256) is passed through to retrieveRow; a dorvoza exception yields
				// null.
				return retrieveRow(sql, params, TILE_SIZE);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG,"Cannot retrieve tile from cache: "+e.getMessage());
				return null;
			}
	}

	public void addTileToDB(TileUrl tileURL, int layerId, Bitmap bitmap)
	{
		final long[] params = new long[]{ tileURL.getTileId(), layerId};
		try {
			synchronized (dbLock) {
				// INSERT OR REPLACE overwrites any stored image for the same tile and layer. A
				// failure is only logged, so callers cannot tell whether the tile was saved.
				storeRow("INSERT OR REPLACE INTO "+CACHE_TABLE_NAME+
						" ("+KEY_ID+", "+KEY_LAYER_ID+", "+KEY_IMG+") VALUES (?, ?, ?)",
					bitmap, params, TILE_SIZE);
				}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Tile not put in cache: "+e.getMessage());
		}
	}
	
	public void addTileDataToDB(TileUrl tileURL, int layerId, byte[] data)
	{
		long[] params = new long[]{ tileURL.getTileId(), layerId};
		try {
			synchronized (dbLock) {
				// Stores already encoded bytes as given, without a tile size.
				storeRow("INSERT OR REPLACE INTO "+CACHE_TABLE_NAME+
						" ("+KEY_ID+", "+KEY_LAYER_ID+", "+KEY_IMG+") VALUES (?, ?, ?)",
					data, params);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Tile not put in cache: "+e.getMessage());
		}
	}
	
	public boolean isTileInDB(TileUrl tileURL, int layerId)
	{
		// Parameters go layer first, then id, to match the order of the placeholders in the WHERE
		// clause.
		long[] params = new long[]{ layerId, tileURL.getTileId() };
		
		try {
			synchronized (dbLock) {
				return isTileInDb("SELECT 1 FROM "+CACHE_TABLE_NAME+
							" WHERE "+KEY_LAYER_ID+"=? AND "+KEY_ID+"=?", params);
			}
		} catch (dorvoza.Exception e) {
			Log.e(TAG,"Error checking for tile in db: "+e.getMessage()+" assuming false");
			return false;
		}
	}

	/**
	 * Returns 0 on error, which is indistinguishable from an empty layer; this runs while holding
	 * dbLock.
	 */
	public double getAvgTileSize(int layerId)
	{
		// layerId is an int concatenated straight into the SQL, giving for example WHERE
		// layer_id=3.
		String sql = "SELECT avg(length("+KEY_IMG+")) FROM "+CACHE_TABLE_NAME+" WHERE "+
					KEY_LAYER_ID+"="+layerId;

		try {
			synchronized (dbLock) {
				return doubleResultQuery(sql);
			}
		} catch (dorvoza.Exception e) {
			return 0;
		}
	}
	
	public TreeMap<TileUrl, JniBitmapHolder> getTilesArray(List<TileUrl> tiles, int layerId)
	{
		if (tiles == null || tiles.isEmpty())
			return null;
		
		// The COUNT query and the row query share one WHERE clause: ids are inlined and only the
		// layer is bound. Tiles 12 and 13 on layer 3 give WHERE layer_id=? AND id IN (12,13) with
		// params {3}.
		StringBuilder total = new StringBuilder(
			"SELECT COUNT("+KEY_ID+") FROM "+CACHE_TABLE_NAME+" WHERE "+KEY_LAYER_ID+"=? AND "+ 
				KEY_ID+" IN (");
		
		for (int i=0; i<tiles.size(); i++)
		{
			if (i > 0)
				total.append(",");
			total.append(tiles.get(i).getTileId());
		}
		total.append(")");
		

		StringBuilder sql = new StringBuilder(
			"SELECT "+KEY_ID+", "+KEY_IMG+" FROM "+CACHE_TABLE_NAME+" WHERE "+KEY_LAYER_ID+"=? AND "+ 
															KEY_ID+" IN (");
		
		for (int i=0; i<tiles.size(); i++)
		{
			if (i > 0)
				sql.append(",");
			sql.append(tiles.get(i).getTileId());
		}
		sql.append(")");

		long[] params = new long[] {layerId};
		
		JniTileWrapper[] tilesArr = null;
		try {
			synchronized (dbLock) {
				tilesArr = retrieveRows(total.toString(),
						sql.toString(), params, TILE_SIZE);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG,"Error retrieving tile array: "+e.getMessage());
				return null;
			}
		
		// Each row is keyed by a TileUrl rebuilt from its id, so tiles that are not cached are
		// absent from the map.
		if (tilesArr != null)
		{
			TreeMap<TileUrl, JniBitmapHolder> result = new TreeMap<TileUrl, JniBitmapHolder>();
			
			for (JniTileWrapper row : tilesArr)
			{
				result.put(TileUrl.getFromId(row.getTileId()), row.getHolder());
			}
			return result;
		}
		else
		{
			Log.w(TAG, "Retrieving tile array resulted in null");
			return null;
		}
	}
	
	private static String getCachePath()
	{
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.TMS.dbExtension;
	}
	
    public synchronized static boolean deleteDbFile() {
    	// The file is released before deletion; the result is true if the database or its journal
    	// was removed.
    	closeDbInstance();
    	String path = getCachePath();
        boolean removeDb = new File(path).delete();
        boolean removeJournalDb = new File(path + "-journal").delete();
        return removeJournalDb || removeDb;
    }
}
