/*
 * Upgrades the meta database to version 20. It first deletes the WMS cache folders of the layers
 * served from one fixed orthophoto WMS URL. It then commits the open transaction, runs the
 * metabase_nineteen_to_twenty script and begins a new transaction. clearCacheForOrto2180 also ends
 * and reopens the transaction, so a transaction is open again when convert reaches its own commit.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.R;

public class NineteenToTwentyMetaConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 20;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase metaDb,
                        File oldDbFile, Context context) throws SQLException {

        try {
            // Cleanup errors are only printed, so the schema script still runs.
            clearCacheForOrto2180(metaDb,WMSDatabaseCache.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            metaDb.setTransactionSuccessful();
            metaDb.endTransaction();

            SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");

            List<String> readLines = reader.readLines(R.raw.metabase_nineteen_to_twenty);
            for (String line : readLines) {
                metaDb.execSQL(line.replace("\n", " "));
            }

            metaDb.beginTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void clearCacheForOrto2180(SQLiteDatabase metaDb, File cacheDir) {
        // Commits the transaction open on entry so the query runs outside it. The transaction
        // begun afterwards is the one convert later commits.
        metaDb.setTransactionSuccessful();
        metaDb.endTransaction();
        List<Integer> wmsLayer_2180_Orto_id = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Collects the ids of WMS layers whose server URL equals this address.
            cursor = metaDb.rawQuery("SELECT l.id FROM layer l " +
                    "JOIN layer_wms lw ON l.layer_data_id = lw.id AND l.type = 'WMS' " +
                    "JOIN wms_servers ws ON lw.wms_server_id = ws.id " +
                    "WHERE url = 'http://mapy.geoportal.gov.pl/wss/service/img/guest/ORTO/MapServer/WMSServer'", null);
            while (cursor.moveToNext()) {
                wmsLayer_2180_Orto_id.add(cursor.getInt(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        metaDb.beginTransaction();

        // Folders are removed only after the cursor is closed and the transaction is reopened.
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            for (Integer layerId : wmsLayer_2180_Orto_id) {
                if (layerId == null) {
                    continue;
                }
                // Each layer caches under a folder named by its id, for example cacheDir/42 for
                // layer 42.
                File cacheLayerDir = new File(cacheDir, layerId.toString());
                if (cacheLayerDir.exists() && cacheLayerDir.isDirectory()) {
                    FileHelper.deleteDirectoryWithContent(cacheLayerDir);
                }
            }
        }
    }

}
