/*
 * Reads raster bookkeeping from the LayerRaster table: the highest db_index in use, the next free
 * one, and how many rasters share an index. Each query returns one raw row, and a missing or
 * non-numeric value falls back to 0.
 */
package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;

public class RasterQueryHelper {

    public static int getNextDbIndex(MetaDatabaseHelper databaseHelper) throws SQLException {
        // If indexes up to 3 are in use this returns 4, and on an empty table the current index
        // falls back to 0, giving 1.
        return getCurrentDbIndex(databaseHelper) + 1;
    }

    public static int getLayersInDb(MetaDatabaseHelper databaseHelper, int dbIndex)  throws SQLException {
        // Counts the rows with the given db_index; for example, three rasters at index 2 give the
        // string "3", parsed to 3.
        String[] result = databaseHelper.getDaoFor(LayerRaster.class).queryBuilder().selectRaw("COUNT(id)").where().eq("db_index", dbIndex).queryRawFirst();
        if(result == null || result.length == 0) {
            return 0;
        } else {
            try {
                return Integer.valueOf(result[0]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public static int getCurrentDbIndex(MetaDatabaseHelper databaseHelper) throws SQLException {
        // MAX over an empty table yields a null column. Integer.valueOf(null) then throws
        // NumberFormatException, and the method returns 0.
        String[] result = databaseHelper.getDaoFor(LayerRaster.class).queryBuilder().selectRaw("MAX(db_index)").queryRawFirst();
        if(result == null || result.length == 0) {
            return 0;
        } else {
            try {
                return Integer.valueOf(result[0]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
