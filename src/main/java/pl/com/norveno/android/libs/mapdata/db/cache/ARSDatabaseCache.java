/*
 * Keeps a tile image cache in an Android SQLite file at the app cache path plus ".ars", with one
 * table per map kind (tiles_orto, tiles_topo, tiles_skan), each holding an integer id and an image
 * blob. A lazily built singleton owns the open database. Reads take the table name as their type
 * argument and map rows back to TileUrl through the tile id. closeDbInstance and deleteDbFile drop
 * the singleton, so the next getInstance reopens or recreates the file.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ARSDatabaseCache {
	
	private static final String CREATE_CACHE_TABLE_ORTO = "CREATE TABLE tiles_orto (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
	private static final String CREATE_CACHE_TABLE_TOPO = "CREATE TABLE tiles_topo (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
	private static final String CREATE_CACHE_TABLE_SKAN = "CREATE TABLE tiles_skan (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
	
	private static final String ID_COLUMN_NAME = "id";
    private static final String IMAGE_COLUMN_NAME = "image";
    
	private static final String CACHE_TABLE_ORTO = "tiles_orto";
	private static final String CACHE_TABLE_TOPO = "tiles_topo";
	private static final String CACHE_TABLE_SKAN = "tiles_skan";
	
    final static String TAG = ARSDatabaseCache.class.getSimpleName();
    
    private static ARSDatabaseCache mInstance = null;
    
    /**
     * closeDbInstance holds this monitor while closing. The query methods do not take it
     * themselves, so code that must not see the database closed mid-use can synchronize on it
     * through getCacheDbLock.
     */
    private final Object cacheDbLock = new Object();
    private SQLiteDatabase cacheDb;
    
	
	private ARSDatabaseCache() {
		super();
		String cachePath = getCachePath();
        // The existence check must run before openOrCreateDatabase, which creates the file; only a
        // freshly created file gets the three tables.
        if (new File(cachePath).exists()) {
            cacheDb = SQLiteDatabase.openOrCreateDatabase(cachePath, null);
        } else {
            cacheDb = SQLiteDatabase.openOrCreateDatabase(cachePath, null);
            cacheDb.execSQL(CREATE_CACHE_TABLE_ORTO);
            cacheDb.execSQL(CREATE_CACHE_TABLE_TOPO);
            cacheDb.execSQL(CREATE_CACHE_TABLE_SKAN);
		    
        }
	}
	
	public synchronized static ARSDatabaseCache getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ARSDatabaseCache();
		}
		return mInstance;
	}
	
	public Object getCacheDbLock()
	{
		return cacheDbLock;
	}
	
	public synchronized static void closeDbInstance()
	{
	    if (mInstance != null)
        {
            // Closing under the lock waits for any caller already synchronized on it. Clearing
            // mInstance afterwards makes the next getInstance open a new connection.
            synchronized(mInstance.getCacheDbLock())
            {
                mInstance.cacheDb.close();
            }
            mInstance = null;
        }
	}
	
	private static String getCachePath()
	{
		return AppProperties.getInstance().getCachePath() + CacheDbExtensions.ARS.dbExtension;
	}
	
	public void addTileToDB(TileUrl tileUrl, Bitmap bitmap, String type)
	{
		long key = tileUrl.getTileId();

		try
		{
            ContentValues cv = new ContentValues();
            cv.put(ID_COLUMN_NAME, key);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // The bitmap is encoded as lossless PNG, for which the quality value of 100 is
                // ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                cv.put(IMAGE_COLUMN_NAME, bos.toByteArray());
            } finally {
                bos.close();
            }
		}
		catch (IOException e) {
		    throw new IllegalStateException("IOException: " + e.getMessage(), e);
		}
		catch (SQLException e)
		{
	    	String str = "SQLException: tileId=%d, url=%s %n%s";
	    	str = String.format(str, key, tileUrl, e.getMessage()) ;
	    	Log.e(TAG, str);
	    	throw e;
		}
	}
	
	public boolean isTileInDB(TileUrl tileUrl, String type)
	{
        // type is used as the table name, for example tiles_topo, and the id is bound as a
        // parameter; the result is true only when a row matches.
        Cursor cursor = cacheDb.query(type, new String[]{ID_COLUMN_NAME}, ID_COLUMN_NAME + "=?",
                new String[]{String.valueOf(tileUrl.getTileId())}, null, null, null);
		try
		{
		    return cursor.moveToFirst();
		} finally {
		    cursor.close();
		}
	}
	
	public TreeMap<TileUrl, byte[]> getTilesArray(List<TileUrl> keys, String type)
	{
		// Null or empty input returns null, not an empty map.
		if (keys == null || keys.size() == 0)
			return null;
		
		
		TreeMap<TileUrl, byte[]> tileMap = new TreeMap<TileUrl, byte[]>();
		
		String queryKeys = "";
		
		// Builds a quoted, comma-separated id list. Ids 5 and 7 give "'5', '7'" and the query
		// SELECT id, image FROM 'tiles_orto' WHERE id IN ('5', '7').
		for (int i = 0; i < keys.size(); i++)
		{
			queryKeys += "'" + keys.get(i).getTileId() + "'";
			if (i < keys.size() - 1)
				queryKeys += ", ";
		}
		
		String sql = "SELECT %1$s, %2$s FROM '%3$s' WHERE %1$s IN (%4$s)";
		sql = String.format(sql, ID_COLUMN_NAME, IMAGE_COLUMN_NAME, type, queryKeys);
		
		
		Cursor cur = cacheDb.rawQuery(sql,
				new String[]{});
		
	
		try {
			// Ids with no stored row are left out of the result. Each row is keyed by a TileUrl
			// rebuilt from its id.
			while(cur.moveToNext()) {
				byte imageRaw[] = cur.getBlob(cur.getColumnIndex(IMAGE_COLUMN_NAME));
                long id = cur.getLong(cur.getColumnIndex(ID_COLUMN_NAME));
               	tileMap.put(TileUrl.getFromId(id), imageRaw);	
			}
		} finally {
			cur.close();
		}
		
		
		return tileMap;
	}
	
	public Bitmap getTileFromDB(TileUrl tileUrl, String type)
	{
		Cursor cur = cacheDb.query(type, new String[]{IMAGE_COLUMN_NAME}, ID_COLUMN_NAME + "=?",
				new String[]{String.valueOf(tileUrl.getTileId())}, null, null, null);
		try
		{
			// Precondition: a row for this tile id exists in the type table, because the blob is
			// read right after moveToFirst without checking its result.
			cur.moveToFirst();
			byte image[] = cur.getBlob(cur.getColumnIndex(IMAGE_COLUMN_NAME));
			
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		} finally {
		    cur.close();
		}
	}
	
    public static synchronized boolean deleteDbFile() {
    	// The instance is closed first so the file is not held open while it is deleted.
    	closeDbInstance();
    	String path = getCachePath();
        boolean removeDb = new File(path).delete();
        boolean removeJournalDb = new File(path + "-journal").delete();
        // Returns true if either file was removed; a deleted database with no journal present
        // still gives true.
        return removeJournalDb || removeDb;
    }
}
