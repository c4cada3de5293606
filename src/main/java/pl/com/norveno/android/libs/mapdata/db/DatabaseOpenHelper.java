/*
 * Opens an SQLite file lazily on the first connection-source request and hands out ORMLite DAOs
 * bound to that single source. The path and open mode are read only by that first open, so
 * changing them afterwards does not reopen the database. close releases the source and marks the
 * helper closed.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

public class DatabaseOpenHelper {

	protected static Logger logger = LoggerFactory.getLogger(DatabaseOpenHelper.class);

	/**
	 * Flags passed unchanged to SQLiteDatabase.openDatabase.
	 */
	private int openMode;
	private String dbPath;
	private SQLiteDatabase database;

	protected AndroidConnectionSource connectionSource = null;
	/**
	 * Starts as true before anything is opened; only close clears it.
	 */
	private volatile boolean isOpen = true;

	public DatabaseOpenHelper(String dbPath, int openMode) {
		super();
		this.dbPath = dbPath;
		this.openMode = openMode;
	}

	public String getPath() {
		return dbPath;
	}

	public void setPath(String dbPath) {
		this.dbPath = dbPath;
	}

	public int getOpenMode() {
		return openMode;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	/**
	 * Get a connection source for our SQLite database.
	 * 
	 * @return ConnectionSource for connecting to our SQLite database.
	 */
	public ConnectionSource getConnectionSource() {
		// A call after close only logs a warning; the same source is still returned and nothing is
		// reopened.
		if (!isOpen) {
			logger.warn(new IllegalStateException(), "Getting connectionSource was called after closed");
		}
		if (connectionSource == null) {
			try {
				database = SQLiteDatabase.openDatabase(dbPath, null, openMode);
				connectionSource = new AndroidConnectionSource(database);
			} catch (SQLException e) {
				// On failure the source stays null, so this call returns null and the next call
				// tries to open the database again.
				logger.error(new java.sql.SQLException(), "Getting database " + dbPath + " failed");
			}
		}
		return connectionSource;
	}

	/**
	 * Close any connections open to underlying SQLite database.
	 */
	public void close() {
		if (connectionSource != null) {
			connectionSource.close();
		}
		isOpen = false;
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Return a DAO object for the class.
	 */
	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws java.sql.SQLException {
		// Each call asks DaoManager for a DAO on the source from getConnectionSource, which can be
		// null.
		return (D) DaoManager.createDao(getConnectionSource(), clazz);
	}

	/**
	 * Return a RuntimeExceptionDao object for the class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <D extends com.j256.ormlite.dao.RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz) {
		try {
			Dao<T, ?> dao = getDao(clazz);
			// The wrapper rethrows the DAO's SQLExceptions as runtime exceptions, and a failure to
			// create the DAO is rethrown here in the same way.
			return (D) new com.j256.ormlite.dao.RuntimeExceptionDao(dao);
		} catch (java.sql.SQLException e) {
			throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
		}
	}
}
