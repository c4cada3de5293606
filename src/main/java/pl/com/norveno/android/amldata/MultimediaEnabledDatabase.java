/*
 * Opens a Spatialite-backed database file, brings its schema up to the current version, and stores
 * and reads images for map features. The constructor either upgrades an existing file or creates a
 * new one, then opens it in the mode the caller asked for. The old version comes from shared
 * preferences or, failing that, from the file's user_version. Opening and closing go through
 * openDb and closeDb under openCloseLock, which keep the opened flag and current mode. Image
 * queries are serialized on imageDbLock, log engine errors and return an empty, null, -1 or false
 * result instead of throwing.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.TableResult;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseSeeder;

public class MultimediaEnabledDatabase extends GeneralAttributesDatabase {
	private static final boolean DEBUG = false;
	private static final String TAG = MultimediaEnabledDatabase.class.getSimpleName();

	/**
	 * Every image-table method synchronizes on this object; it is separate from openCloseLock, so
	 * those methods do not wait on openDb or closeDb.
	 */
	protected final Object imageDbLock = new Object();

	public final static String TempDirName = "temp";
	public final static String TempShapeDirName = "shapes";

	/**
	 * Set by openDb only after open succeeds; it keeps the last mode after closeDb.
	 */
	protected int openMode;
	public static final int OPEN_MODE_READONLY = 1;
	public static final int OPEN_MODE_READWRITE = 2;
	protected static final int OPEN_MODE_CREATE = 6;
	protected static final int OPEN_MODE_SHAREDCACHE = 0x00020000;

	protected boolean opened = false;
	protected final Object openCloseLock = new Object();

	/**
	 * Target of the constructor's upgrade and the value written to user_version after an upgrade
	 * or creation.
	 */
	public static final int CURRENT_DATABASE_VERSION = 19;

	protected final String dbPath;

	protected MultimediaEnabledDatabase(Context context, String path, int openMode) {
		super();
		dbPath = path;

        // An existing file is first opened read-write so the upgrade can write, whatever mode the
        // caller asked for.
        if(new File(path).exists()) {
			this.openDb(MultimediaEnabledDatabase.OPEN_MODE_READWRITE);
			// A persisted version of 0 means none is stored; the file's user_version is then used
			// if it is above 1, otherwise 5 is assumed. For example, nothing persisted and
			// user_version 0 gives 5, so the upgrade runs from 5 to 19.
			int oldDatabaseVersion = DatabaseVersionPersister.getOldDatabaseVersion(context) == 0 ?
					databaseVersion() > 1 ? databaseVersion() : 5 : DatabaseVersionPersister.getOldDatabaseVersion(context);
			if(oldDatabaseVersion < CURRENT_DATABASE_VERSION) {
				Log.i(TAG, "Upgrading database from version " + oldDatabaseVersion + " to " + CURRENT_DATABASE_VERSION);
				try {
					DatabaseSeeder.upgadeDatabase(this, context.getAssets(), oldDatabaseVersion, CURRENT_DATABASE_VERSION);
					setDatabaseVersion(CURRENT_DATABASE_VERSION);
					DatabaseVersionPersister.removeCurrentDatabaseVersionFromSharedPreferences(context);
				} catch (SQLException e) {
					// A failed upgrade aborts construction with an unchecked exception carrying
					// the SQL error as cause.
					throw new IllegalStateException(e);
				}
			}
			// Closing first means the final openDb makes a new connection in the caller's mode,
			// even when that mode is read-write too.
			this.closeDb();
			this.openDb(openMode);
		} else {
			// A missing file is created and given its schema before anything opens it in the
			// caller's mode.
			this.createDbIfNotExist(context);
			setDatabaseVersion(CURRENT_DATABASE_VERSION);
			DatabaseVersionPersister.removeCurrentDatabaseVersionFromSharedPreferences(context);
			this.openDb(openMode);
		}
	}

	public Integer databaseVersion(){
		TableResult tableResult = new TableResult(1);
		try {
			this.exec("PRAGMA user_version", tableResult);
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
		return Integer.valueOf(((String[]) tableResult.rows.firstElement())[0]);
	}

	public void setDatabaseVersion(int version){
		try {
			this.exec("PRAGMA user_version = " + version + ";", null);
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a database with the Spatialite schema when the file is missing or zero bytes long,
	 * and leaves a non-empty file as it is. It must be called while the database is closed, or it
	 * throws IllegalStateException.
	 */
	public void createDbIfNotExist(Context context){
		synchronized (openCloseLock){
			File file = new File(dbPath);
			if(file.exists() && file.length() != 0) {
				return;
			}

			if(isOpened()) {
				throw new IllegalStateException("Create DB cannot be called on opened database.");
			}

			// Removes a zero-length leftover so the create-mode open starts from nothing; when the
			// file is missing this has no effect.
			file.delete();

			//create db, enable spatialite and write tables
			try {
				// Calls open directly rather than openDb, because openDb refuses to run while the
				// file does not exist.
				this.open(dbPath, OPEN_MODE_CREATE);
				try {
					this.spatialite_create();
				} finally {
					this.closeDb();
				}

				return;
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();

				// Engine errors become IllegalStateException with the original exception as cause.
				throw new IllegalStateException("DorvoZa error on create db: " + e.getMessage(), e);
			}
		}
	}

	public boolean dbFileExist(){
		return new File(dbPath).exists();
	}

	public String getDbPath() {
		return dbPath;
	}

	public int getOpenMode() {
		return openMode;
	}

	public boolean isOpened() {
		return opened;
	}

	/** Reopen db in the same file with other mode */
	public void reopenDb(int openMode) {
		// Unlike openDb, which switches modes on an open connection, this requires the database to
		// be closed first.
		if(isOpened()) {
			throw new IllegalStateException("Opened database cannot be reopened.");
		}
		openDb(openMode);
	}

	/**
	 * Returns at once if the database is already open in this mode, and closes then reopens it if
	 * it is open in another mode. The file must exist; that check runs before the lock is taken.
	 * If open fails, opened stays false and IllegalStateException is thrown.
	 */
	public void openDb(int openMode) {
		if(!new File(dbPath).exists()) {
			throw new IllegalStateException("Cannot open database when its file doesn't exist.");
		}
		synchronized (openCloseLock) {
			if(isOpened()) {
				if(this.openMode == openMode) {
					return;
				} else {
					closeDb();
				}
			}

			try {
				this.open(dbPath, openMode);
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
			}

			// Both fields change only after open succeeds, so a failed open leaves the object
			// marked closed.
			opened = true;
			this.openMode = openMode;
		}
	}

	/**
	 * Does nothing when not opened. The flag is cleared only after close succeeds; a failure
	 * throws IllegalStateException and leaves opened true.
	 */
	public void closeDb() {
		synchronized (openCloseLock) {
			if(!isOpened()) return;
			try {
				this.close();
				opened = false;
			} catch (dorvoza.Exception e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();

				throw new IllegalStateException("DorvoZa error on close: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Table-related constants 
	 */
	
	private static final String KEY_IMAGE_ID = "image_id";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_THUMBNAIL = "thumbnail";
	
	/**
	 * Collects the ids of the images attached to this feature guid in the given layer, in the
	 * order SQLite returns them; on an engine error it logs and returns the ids read so far.
	 */
	public ArrayList<Integer> getImagesIds(String tableName, String feautreGuid) {
		ArrayList<Integer> resultsList = new ArrayList<Integer>();
		String sql = String.format("SELECT %1$s FROM images WHERE layer=? AND geometry_guid=?;", KEY_IMAGE_ID);
		Stmt st = null;
		synchronized (imageDbLock) {
			try {
				st = this.prepare(sql);
				st.bind(1, tableName);
				st.bind(2, feautreGuid);
				while (st.step()) {
					resultsList.add(st.column_int(0));
				}
	
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sql);
			} finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sql);
				}
			}
		}
		return resultsList;
	}

	/**
	 * Returns the image blob, or null when no row matches or an error occurs; if several rows
	 * matched, the loop would keep the last one.
	 */
	public byte[] getImage(int imageId) {
		byte[] bytes = null;
		Stmt st = null;
		String sql = String.format("SELECT %1$s FROM images WHERE %2$s=?;", KEY_IMAGE, KEY_IMAGE_ID);
		synchronized (imageDbLock) {
			try {
				st = this.prepare(sql);
				st.bind(1, imageId);
				while (st.step()) {
					bytes = st.column_bytes(0);
				}
	
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sql);
			} finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sql);
				}
			}
		}
		return bytes;
	}

	/**
	 * Only the first matching row is read; with no match or an engine error the result is null.
	 */
	public String getImageDescription(int imageId) {
		String description = null;
		Stmt st = null;
		String sql = String.format("SELECT %1$s FROM images WHERE %2$s=?;", KEY_DESCRIPTION, KEY_IMAGE_ID);
		synchronized (imageDbLock) {
			try {
				st = this.prepare(sql);
				st.bind(1, imageId);
				if (st.step()) {
					description = st.column_string(0);
				}
	
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sql);
			} finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sql);
				}
			}
		}
		return description;
	}

	/**
	 * Returns thumbnails keyed by image_id. Ids that are not in the table, and rows whose
	 * thumbnail is null or empty, are left out.
	 */
	public SparseArray<byte[]> getThumbnails(ArrayList<Integer> imagesIds) {
		String sql = String.format("SELECT %1$s, %2$s FROM images WHERE %2$s IN (?)", KEY_THUMBNAIL, KEY_IMAGE_ID);
		SparseArray<byte[]> sparseArray = new SparseArray<byte[]>();
		Stmt st = null;
		StringBuilder builder = new StringBuilder();
		// Builds a quoted, comma-separated list for the IN clause: ids 3 and 7 give '3','7' once
		// the trailing comma is cut below. An empty list leaves the string empty.
		for( Integer i : imagesIds) {
			builder.append("'");
			builder.append(i);
			builder.append("',");
		}
		String ids = builder.toString();
		if(ids.length() > 0)
			ids = ids.substring(0, ids.length() - 1);

		synchronized (imageDbLock) {
			try {
				st = this.prepare("SELECT thumbnail, image_id FROM images WHERE image_id IN (" + ids + ")");
			while (st.step()) {
				byte[] blob = st.column_bytes(0);
				if(blob != null && blob.length > 0)
					sparseArray.put(st.column_int(1), blob);
				}
			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + sql);
			} finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + sql);
				}
			}
		}
		return sparseArray;
	}
	
	/**
	 * Inserts an image for a feature and returns its image_id, looked up through the rowid of the
	 * insert, or -1 on an engine error. The thumbnail column is filled later by addThumbnail.
	 */
	public int addImage(String tableName, String featureId, String description, byte[] binBuffer) {
		synchronized (imageDbLock) {
			Stmt st = null;
			try {
				String sql = "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)";
				st = this.prepare(sql);
				st.bind(1, tableName);
				st.bind(2, featureId);
				st.bind(3, description);
				st.bind(4, binBuffer);
				st.step();
				// last_insert_rowid belongs to this connection, and holding imageDbLock keeps this
				// class's other image writes from running between the insert and this lookup.
				Stmt idSt = this.prepare("SELECT image_id FROM images WHERE ROWID=" + this.last_insert_rowid());
				try {
					idSt.step();
					return idSt.column_int(0);
				} finally {
					idSt.close();
				}

			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)");
			} finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)");
				}
			}
		}
		return -1;
	}

	/**
	 * Returns true when the UPDATE ran, including when no row has that id, and false on an engine
	 * error.
	 */
	public boolean addThumbnail(int imageId, byte[] thumbnailBlob) {
		synchronized (imageDbLock) {
			Stmt st = null;
			try {
				st = this.prepare("UPDATE images SET thumbnail=? WHERE image_id=?");
				st.bind(1, thumbnailBlob);
				st.bind(2, imageId);
				// An UPDATE produces no row, so success means step ran without an exception.
				st.step();
				return true;

			} catch (dorvoza.Exception e) {
				Log.e(TAG, "Exception " + e.toString() + " at " + "UPDATE images SET thumbnail=? WHERE image_id=?");
			}  finally {
				try {
					if(st != null) {
						st.close();
					}
				} catch (dorvoza.Exception e) {
					Log.e(TAG, "Exception " + e.toString() + " at " + "UPDATE images SET thumbnail=? WHERE image_id=?");
				}
			}
			return false;
		}
	}

	/**
	 * Reads one column of the row with the given guid, trims it and splits it on semicolons. The
	 * table and column names go into the SQL text; only the guid is bound. With no matching row or
	 * an error, the empty string is split instead. Unlike the image methods, this takes no lock.
	 */
	public ArrayList<String> getMultimediaItems(String tableName, String guid, String multimediaColumn) {
		String result = "";
		String sql = String.format(Locale.ENGLISH, "SELECT trim(%1$s) FROM %2$s WHERE %3$s=?", multimediaColumn, tableName, "guid");
		Stmt st = null;
		try{
			st = this.prepare(sql);
			st.bind(1, guid);
			if(st.step()){
				result = st.column_string(0);
			}
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(st != null) {
					st.close();
				}
			} catch (dorvoza.Exception e) {
				e.printStackTrace();
			}
		}

		return StringUtils.splitStringByChar(result, ';');
	}

	/**
	 * Returns the guid of every row in the table, or only of rows matching the filter's WHERE text
	 * when parameters are given. Engine errors reach the caller, and the finally block still
	 * closes the statement.
	 */
	public List<String> getSurveyGuids(String tableName, ExportFilterParameters exportFilterParameters) throws dorvoza.Exception {
		List<String> results = new ArrayList<>();
		Stmt st = null;
		try {
			String sql = "SELECT guid FROM " + tableName;
			if (exportFilterParameters!=null){
				sql += " WHERE "+ exportFilterParameters.getFilter();
			}
			st = this.prepare(sql);
			while (st.step()) {
				results.add(st.column_string(0));
			}
		} finally {
			if(st!=null){
				st.close();
			}
		}

		return  results;
	}
}
