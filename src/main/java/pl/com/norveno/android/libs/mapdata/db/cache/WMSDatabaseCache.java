/*
 * Caches raster tiles as PNG files on disk, not in a database. A tile lives at
 * <base>/wms_cache/<layer>/<set>/<zoom>/<tileId>.png, or under geopackage_cache with the same
 * layout when the geoPackage flag is set. Writing is a two-step process. getTempCacheFile returns
 * temp_<tileId>.png in the zoom directory and creates the directories, and
 * setTempCacheFilePersistent then renames that file to its final name, or deletes it if it is
 * empty. Reads either decode into a reusable Bitmap or return the raw bytes. The singleton holds
 * no state, its constructor only creates the root directory, and most operations are static.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class WMSDatabaseCache {

    static final String TAG = WMSDatabaseCache.class.getSimpleName();
    private static WMSDatabaseCache mInstance = null;

    /**
     * The prefix keeps a temp file apart from the final file in the same zoom directory, so
     * persisting it is a rename within one directory. getAvgTileSize also counts temp files.
     */
    private static final String TEMP_FILE_PREFIX = "temp_";

    public synchronized static WMSDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new WMSDatabaseCache();
        }

        return mInstance;
    }

    /**
     * Creates the missing layer/set/zoom directories as a side effect, ignoring the mkdirs result.
     * For example, layer 3, set 1, zoom 12 gives <base>/wms_cache/3/1/12.
     */
    private static File prepareCacheDir(int layerId, int setId, TileUrl tileUrl, boolean isGeoPackage) {
        String dirPathRelative = layerId + File.separator + setId + File.separator + tileUrl.getZoom();
        String basePath = isGeoPackage ? getGeoPackageCacheDirPath() : getCacheDirPath();
        File cacheFile = new File(basePath, dirPathRelative);
        if(!cacheFile.exists()){
            cacheFile.mkdirs();
        }
        return cacheFile;
    }

    private static File prepareTempFile(File dir, TileUrl tileUrl) {
        return new File(dir, TEMP_FILE_PREFIX + String.valueOf(tileUrl.getTileId()) + ".png");
    }

    /**
     * Needs a directory from prepareCacheDir. The two overloads below build the same path without
     * creating any directories, which suits reads.
     */
    private static File prepareCacheFile(File dir, TileUrl tileUrl) {
        return new File(dir, String.valueOf(tileUrl.getTileId()) + ".png");
    }

    /**
     * Always resolves under wms_cache and never under geopackage_cache.
     */
    private static File prepareCacheFile(int layerId, int setId, TileUrl tile_url) {
        String filePathRelative = layerId + File.separator + setId + File.separator + tile_url.getZoom() + File.separator + String.valueOf(tile_url.getTileId()) + ".png";
        return new File(getCacheDirPath(), filePathRelative);
    }

    private static File prepareCacheFile(int layerId, int setId, TileUrl tile_url, boolean isGeoPackageCache) {
        String filePathRelative = layerId + File.separator + setId + File.separator + tile_url.getZoom() + File.separator + tile_url.getTileId() + ".png";
        String basePath = isGeoPackageCache ? getGeoPackageCacheDirPath() : getCacheDirPath();
        return new File(basePath, filePathRelative);
    }

    /**
     * Averages the size of the non-directory files that sit directly in the zoom folders of
     * wms_cache/<layer>/<set>. For example, files of 1000 and 3000 bytes give 2000.0. A missing
     * directory or no files gives 0.
     */
    public double getAvgTileSize(int layerId, int setId){
        String dirPathRelative = layerId + File.separator + setId;
        File currentDirectory = new File(getCacheDirPath(), dirPathRelative);

        double totalSize = 0;
        int totalTiles = 0;
        if (currentDirectory.exists()) {
            for (File zoomLevelDirectory : currentDirectory.listFiles()) {
                if (zoomLevelDirectory.isDirectory()) {
                    for (File file : zoomLevelDirectory.listFiles()) {
                        if (!file.isDirectory()) {
                            totalSize += file.length();
                            totalTiles++;
                        }
                    }
                }
            }
        }
        if (totalTiles > 0) {
            return totalSize/totalTiles;
        } else {
            return 0;
        }
    }

    /**
     * Static, so it works without getInstance, and it creates the directories for the tile.
     */
    public static File getTempCacheFile(int layerId, int setId, TileUrl tile_url, boolean isGeoPackageCache) {
        File dir = prepareCacheDir(layerId, setId, tile_url, isGeoPackageCache);
        return prepareTempFile(dir, tile_url);
    }

    public static File getCacheFile(int layerId, int setId, TileUrl tile_url){
        return getCacheFile(layerId, setId, tile_url, false);
    }

    public static File getCacheFile(int layerId, int setId, TileUrl tile_url,  boolean isGeoPackageCache){
        File dir = prepareCacheDir(layerId, setId, tile_url, isGeoPackageCache);

        return prepareCacheFile(dir, tile_url);
    }

    /**
     * Counts only the wms_cache tree; geopackage_cache is not included.
     */
    public static long getCacheSize() {
        File dir = getCacheDir();
        return calculateSizeRec(dir);
    }

    /**
     * Returns 0 for a missing path, the length for a file, and otherwise the recursive sum over
     * the directory's children.
     */
    private static long calculateSizeRec(File file) {
        if (!file.exists()) {
            return 0;
        }

        if (!file.isDirectory()) {
            return file.length();
        }

        long result = 0;
        for (File subfile : file.listFiles()) {
            result += calculateSizeRec(subfile);
        }
        return result;
    }

    public void setTempCacheFilePersistent(int layerId, int setId, TileUrl tile_url, boolean isGeoPackageCache, File f) {
        // An empty file is deleted instead of being kept as a tile.
        if (f.length() == 0) {
            f.delete();
        } else {
            File dir = prepareCacheDir(layerId, setId, tile_url, isGeoPackageCache);
            File cacheFile = prepareCacheFile(dir, tile_url);
            if (!cacheFile.exists()) {
                cacheFile.delete();
            }
            // The boolean result of renameTo is not checked.
            f.renameTo(cacheFile);
        }

    }

    /**
     * Only creates the root wms_cache directory. Static methods that write call prepareCacheDir
     * themselves, so they do not depend on this having run.
     */
    private WMSDatabaseCache() {

        File cacheDir = getCacheDir();

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    private static String getCacheDirPath() {
        StringBuilder builder = new StringBuilder(AppProperties.getInstance().getBaseFilePath()).append(File.separator).append("wms_cache");
        return builder.toString();
    }

    public static String getGeoPackageCacheDirPath(){
        StringBuilder builder = new StringBuilder(AppProperties.getInstance().getBaseFilePath()).append(File.separator).append("geopackage_cache");
        return builder.toString();

    }

    public static File getCacheDir(){
        return new File(getCacheDirPath());
    }

    /**
     * Checks only the wms_cache tree. Note the parameter order: set id before layer id.
     */
    public boolean isTileInDB(TileUrl tile_url, int set_id, int layer_id) {
        File file = prepareCacheFile(layer_id, set_id, tile_url);
        return file.exists();
    }

    /**
     * Children are removed before their parent, since File.delete cannot remove a non-empty
     * directory. listFiles returns null for a missing path or a plain file, and then nothing is
     * deleted.
     */
    private void clearDirRec(File dir) {
        File[] files = dir.listFiles();

        if (files == null) {
            return;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                clearDirRec(f);
            }
            f.delete();
        }

        dir.delete();
    }

    /**
     * The layer directory is removed only if removing the set left it empty. A missing layer
     * directory gives null and is left alone.
     */
    public void clearCacheForLayer(int layer_id, int set_id) {
        File layerDir = new File(getCacheDir(), String.valueOf(layer_id));
        File setDir = new File(layerDir, String.valueOf(set_id));
        clearDirRec(setDir);

        File[] layerDirChildren = layerDir.listFiles();
        if (layerDirChildren != null && layerDirChildren.length == 0) {
            // no children left, get rid of layer dir too
            clearDirRec(layerDir);
        }
    }

    /**
     * Removes the wms_cache root itself, leaving geopackage_cache untouched. The next write
     * recreates the path through prepareCacheDir.
     */
    public void clearCache() {
        File cacheDir = getCacheDir();
        clearDirRec(cacheDir);
    }

    /**
     * Decodes into inbitmap so its memory is reused. inbitmap must be non-null, because its config
     * is read. Returns null when the file is absent, and decodeFile can also return null for
     * content it cannot decode.
     */
    public static Bitmap getTileFromDB(TileUrl tile_url, int layer_id, int set_id, Bitmap inbitmap, boolean isGeoPackageCache) {
        File file = prepareCacheFile(layer_id, set_id, tile_url, isGeoPackageCache);
        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inBitmap = inbitmap;
            options.inSampleSize = 1;
            options.inPreferredConfig = inbitmap.getConfig();
            Bitmap bitmap;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Returns the path without checking that the file exists and without creating any directories.
     */
    public static File getTileFileFromDB(TileUrl tile_url, int layer_id, int set_id) {
        return prepareCacheFile(layer_id, set_id, tile_url);
    }

    public static byte[] getBlobFileFromDB(TileUrl tile_url, int layer_id, int set_id, boolean isGeoPackageCache) throws IOException {
        // getCacheFile creates the directories even for this read. A missing file makes the stream
        // open fail, which surfaces as the IOException below.
        File tile_file = getCacheFile(layer_id, set_id, tile_url, isGeoPackageCache);
        return convertFileContentToBlob(tile_file.getAbsolutePath());
    }

    public static byte[] convertFileContentToBlob(String path) throws IOException {
        FileInputStream fis = null;
        File f = new File(path);
        // The buffer is sized from the file length cast to int, and the bytes are read with one
        // read call.
        byte[] buffer = new byte[(int) f.length()];
        try {
            fis = new FileInputStream(f);
            fis.read(buffer);
        } catch (IOException ioe) {
            throw new IOException("Unable to convert file to byte array. "
                    + ioe.getMessage());
        } finally {
            if (fis != null)
                fis.close();
        }
        return buffer;
    }

    /**
     * Only drops the singleton instance; there is no database to close.
     */
    public static synchronized void closeDbInstance() {
        mInstance = null;
    }

    /**
     * There is no database file; this creates the instance if needed and removes the whole
     * wms_cache tree.
     */
    public static synchronized void deleteDbFile() {
        WMSDatabaseCache mCache = getInstance();
        mCache.clearCache();
    }

}
