/*
 * Upgrades the meta database to version 18. convert first deletes cached tiles stored under "2180"
 * folders of the WMS and WMTS caches, then deletes the vector cache file. Next it commits the
 * transaction open on entry, runs the metabase_seventeen_to_eighteen script, and reopens a
 * transaction for the caller. The cache walk is cacheDir/<map folder>/2180, found through
 * getMapDirs and get2180Dirs.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mlasextension.R;

public class MLasSeventeenToEighteen extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        return oldVersion < 18;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase metaDb,
                        File oldDbFile, Context context) throws SQLException {
        // Cache cleanup errors are only printed, so a failed delete does not stop the schema
        // script.
        try {
            clearCacheFor2180(WMSDatabaseCache.getCacheDir());
            clearCacheFor2180(WMTSDatabaseCache.getCacheDir());
            VectorDatabaseCache.deleteDbFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // The open transaction is committed and closed before the script runs, and a new one
            // is started afterwards so the caller can still end it.
            metaDb.setTransactionSuccessful();
            metaDb.endTransaction();

            SQLRawResourcesTextReader reader = new SQLRawResourcesTextReader(context.getResources(), "UTF-8");

            List<String> readLines = reader.readLines(R.raw.metabase_seventeen_to_eighteen);
            for (String line : readLines){
                metaDb.execSQL(line.replace("\n", " "));
            }

            metaDb.beginTransaction();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void clearCacheFor2180(File cacheDir) {
        // Does nothing if the cache directory is missing or is a plain file.
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] mapDirs = getMapDirs(cacheDir);
            List<File> dirs2180 = new ArrayList<>();
            // getMapDirs returns null both when listing fails and when there are no subfolders.
            if (mapDirs != null) {
                for (File dir: mapDirs) {
                    dirs2180.addAll(get2180Dirs(dir));
                }
            }
            for (File file2180 : dirs2180) {
                FileHelper.deleteDirectoryWithContent(file2180);
            }
        }
    }

    private List<File> get2180Dirs(File parent) {
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The name is trimmed before comparing, so a folder named "2180 " also matches.
                return pathname.getName().trim().equals("2180");
            }
        });
        // Returns a fixed-size view over the array. Callers only read it through addAll.
        return (files != null && files.length > 0) ? Arrays.asList(files) : new ArrayList<File>();
    }

    private File[] getMapDirs(File cacheDir) {
        File[] mapDirs = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        return (mapDirs != null && mapDirs.length > 0) ? mapDirs : null;
    }

}
