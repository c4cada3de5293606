/*
 * Replaces the raster database file at the path from AppProperties with a copy of the file at
 * sourceRasterDbPath. The current file is deleted first, and a failed delete is only logged. When
 * the source file does not exist, no copy is made. Any deleted target is then simply gone.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RasterLayerSynchronizer {

    private static final String TAG = RasterLayerSynchronizer.class.getSimpleName();

    public static void sync(SourceMetaDatabaseHelper sourceDbHelper,
                            MetaDatabaseHelper targetDbHelper, String sourceRasterDbPath) throws SQLException {

        File currentRasterDbFile = new File(AppProperties.getInstance().getRasterDbPath());
        if (currentRasterDbFile.exists()) {
            if (!currentRasterDbFile.delete()) {
                Log.w(TAG, "Current raster db file not deleted, ignoring");
            }
        }
        File newRasterDbFile = new File(sourceRasterDbPath);
        if (newRasterDbFile.exists()) {
            try {
                FileHelper.copy(newRasterDbFile, currentRasterDbFile);
            } catch (IOException e) {
                // Wraps the copy failure as SQLException, so callers handle a single exception
                // type.
                throw new SQLException(e);
            }
        }
    }
}
