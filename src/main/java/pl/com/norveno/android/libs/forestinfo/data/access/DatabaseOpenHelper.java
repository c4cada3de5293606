/*
 * Opens an SQLite database at a given path and mode on first use and wraps it in an ORMLite
 * AndroidConnectionSource. getDao and getRuntimeExceptionDao build DAOs from that source. Later
 * calls reuse the same source. close shuts the source and marks the helper closed. A later
 * getConnectionSource then only logs a warning and still returns the closed source.
 */
package pl.com.norveno.android.libs.forestinfo.data.access;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

/**
 * Android database open helper to assist in opening and tracking the database connection.
 * 
 */
public class DatabaseOpenHelper
{
	
	protected static Logger logger = LoggerFactory.getLogger(DatabaseOpenHelper.class);
	/**
	 * Stays null until an open succeeds; a failed open leaves it null, so the next call tries
	 * again.
	 */
	protected AndroidConnectionSource connectionSource = null;
	private SQLiteDatabase database;
	/**
	 * Starts true before anything has been opened; only close sets it to false.
	 */
	private volatile boolean isOpen = true;
	private String dbPath;
	private int openMode;

	/**
	 * Open helper
	 * @param dbPath
	 *        database path + name
	 * @param openMode
	 *        open parameters like (SQLiteDatabase.OPEN_READWRITE)
	 */
	public DatabaseOpenHelper(String dbPath, int openMode)
	{
		super();
		this.dbPath = dbPath;
		this.openMode = openMode;
	}

	public String getPath()
	{
		return dbPath;
	}

	public void setPath(String path)
	{
		// Has effect only before the first connection is made, because an existing source is
		// reused.
		this.dbPath = path;
	}

	public int getOpenMode()
	{
		return openMode;
	}

	public void setOpenMode(int openMode)
	{
		this.openMode = openMode;
	}

	public SQLiteDatabase getSQLiteDatabase()
	{
		// Null until getConnectionSource has opened the database.
		return database;
	}

	/**
	 * Returns the ConnectionSource for the database.
	 */
	public ConnectionSource getConnectionSource()
	{
		// Only logs; execution goes on to return the existing source.
		if (!isOpen)
		{
			logger.warn(new IllegalStateException(), "Getting connectionSource was called after closed");
		}

		if (connectionSource == null)
		{
			try
			{
				// Failures surface as android.database.SQLException, a runtime exception, and are
				// caught below.
				database = SQLiteDatabase.openDatabase(dbPath, null, this.openMode);
				connectionSource = new AndroidConnectionSource(database);
			}
			catch (SQLException e)
			{
				// Logs a new exception without the original cause and falls through to return
				// null.
				logger.error(new java.sql.SQLException(), "Getting database " + dbPath + " failed");
			}
		}
		return connectionSource;
	}

	public void close()
	{
		if (connectionSource != null)
		{
			// connectionSource is not cleared, so later calls do not reopen the database.
			connectionSource.close();
		}
		isOpen = false;
	}

	/**
	 * True if this helper is open.
	 */
	public boolean isOpen()
	{
		return isOpen;
	}

	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws java.sql.SQLException
	{
		// Passes on whatever getConnectionSource returns, including null after a failed open.
		return DaoManager.createDao(getConnectionSource(), clazz);
	}

	public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> clazz)
	{
		try
		{
			Dao<T, ?> dao = getDao(clazz);
			// Unchecked casts wrap the DAO so its methods throw runtime exceptions instead of
			// checked ones.
			return (D) new RuntimeExceptionDao<T, Object>((Dao<T, Object>) dao);
		}
		catch (java.sql.SQLException e)
		{
			throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + clazz, e);
		}
	}

}
