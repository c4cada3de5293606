package pl.com.norveno.android.libs.mlas.measuremanagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import pl.com.norveno.android.libs.mlas.R;

/**
 * A {@code MeasureCopyMetaOpenHelper} is an {@link OrmLiteSqliteOpenHelper}
 * opening an existing meta database file at its stored version. It neither
 * creates nor upgrades the database.
 */
class MeasureCopyMetaOpenHelper extends OrmLiteSqliteOpenHelper {
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// not used
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// not used
	}

	/**
	 * Returns database version
	 * @param databaseFile
	 *            database file, opened read-only
	 * @return version stored in the database file
	 */
	private static int getDbVersion(File databaseFile){
		// The file is opened read-only only to read its stored version. It is closed before the
		// helper opens it, so both never hold it at once.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS|SQLiteDatabase.OPEN_READONLY);
		try {
			return database.getVersion();
		} finally {
			database.close();
		}
	}
	
	MeasureCopyMetaOpenHelper(Context context, File databaseFile) {
		// Passing the file's own version keeps onCreate and onUpgrade from running, because the
		// requested version always equals the stored one.
		super(context, databaseFile.getAbsolutePath(), null, getDbVersion(databaseFile), R.raw.ormlite_config);
	}

}
