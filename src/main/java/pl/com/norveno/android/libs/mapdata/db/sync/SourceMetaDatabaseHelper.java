/*
 * Opens a meta database at a given path through MetaDatabaseHelper, with its schema creation and
 * upgrade callbacks turned into no-ops.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class SourceMetaDatabaseHelper extends MetaDatabaseHelper {

    public SourceMetaDatabaseHelper(Context context, String databasePath) {
        super(context, databasePath);
    }

    // The source database is only read from, so no schema is created here.
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
    }

    /**
     * Version changes are ignored, so the source file's tables are read as they stand.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion){
    }
}
