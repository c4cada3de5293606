/*
 * OrmLite open helper for a project's metadata SQLite file at an explicit path; it declares schema
 * version 23 and loads table configuration from a raw resource. onCreate and onUpgrade do nothing,
 * so this helper neither creates nor migrates tables. Callers obtain DAOs through the synchronized
 * getDaoFor.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.R;

public class ProjectMetaOpenHelper extends OrmLiteSqliteOpenHelper {
	private static final int DATABASE_VERSION = 23;
	
	ProjectMetaOpenHelper(Context context, File databasePath) {
		super(context, databasePath.getAbsolutePath(), null, DATABASE_VERSION, R.raw.ormlite_config);
	}

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}
	
	public synchronized <T> Dao<T, Integer> getDaoFor(Class<T> clazz) throws SQLException {
		return getDao(clazz);
	}

}
