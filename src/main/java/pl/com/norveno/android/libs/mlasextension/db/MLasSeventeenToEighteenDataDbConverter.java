/*
 * Upgrades the spatial data database to version 18 by converting multimedia structures with
 * MultimediaStructConverter. It reads the meta database through a separate read-only connection
 * opened from the AppProperties path. No script file is used.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import dorvoza.Database;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mlasextension.multimedia.converter.MultimediaStructConverter;
import pl.com.norveno.android.libs.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MLasSeventeenToEighteenDataDbConverter extends DataDbConverter{

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 18;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets) throws IOException {
        return null;
    }

    @Override
    public void advancedConverter(Database spatialite) {

        File metaDb = new File(AppProperties.getInstance().getMetaDbPath());

        SQLiteDatabase RODb = null;
        try {
            // The read-only open with NO_LOCALIZED_COLLATORS skips the localized collator setup,
            // which a read-only connection could not write.
            RODb = SQLiteDatabase.openDatabase(String.valueOf(metaDb), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            MultimediaStructConverter multimediaStructConverter = new MultimediaStructConverter();
            // spatialite must be a VectorDatabase; any other type makes the cast throw, and that
            // exception is not caught here.
            multimediaStructConverter.doTheJob((VectorDatabase) spatialite, RODb, MultimediaStorage.getInstance().getMultimediaDir());
        } catch (SQLException | dorvoza.Exception e) {
            // Conversion errors are only printed, and the upgrade carries on.
            e.printStackTrace();
        } finally {
            // The finally block closes the read-only connection on success and on failure alike.
            if (RODb != null) {
                RODb.close();
            }
        }
    }
}
