/*
 * Caches WMTS tiles as PNG files at <base>/wms_cache's sibling
 * wmts_cache/<layer>/<set>/<zoom>/<tileId>.png, with no geopackage variant. Writes go through a
 * temp_<tileId>.png file from getTempCacheFile, which setTempCacheFilePersistent either deletes if
 * empty or renames over any existing final file. getTileFromDB decodes into a caller-supplied
 * Bitmap and deletes files it cannot decode. getBlobFileFromDB returns raw bytes, or null on any
 * failure. The singleton holds no state beyond having created the root directory, and
 * closeDbInstance only drops it.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class WMTSDatabaseCache {

    static final String TAG = WMTSDatabaseCache.class.getSimpleName();
    private static WMTSDatabaseCache mInstance = null;

    /**
     * The prefix keeps a temp file apart from the final file in the same zoom directory, so
     * persisting it is a rename within one directory.
     */
    private static final String TEMP_FILE_PREFIX = "temp_";

    public synchronized static WMTSDatabaseCache getInstance() {
        if (mInstance == null) {
            mInstance = new WMTSDatabaseCache();
        }

        return mInstance;
    }

    /**
     * Creates the missing directories as a side effect, for example wmts_cache/3/1/12 for layer 3,
     * set 1, zoom 12.
     */
    private static File prepareCacheDir(int layerId, int setId, TileUrl tileUrl) {
        String dirPathRelative = layerId + File.separator + setId + File.separator + tileUrl.getZoom();
        File cacheFile = new File(getCacheDirPath(), dirPathRelative);

        if(!cacheFile.exists()){
            cacheFile.mkdirs();
        }

        return cacheFile;
    }

    private static File prepareTempFile(File dir, TileUrl tileUrl) {
        return new File(dir, TEMP_FILE_PREFIX + String.valueOf(tileUrl.getTileId()) + ".png");
    }

    private static File prepareCacheFile(File dir, TileUrl tileUrl) {
        return new File(dir, String.valueOf(tileUrl.getTileId()) + ".png");
    }

    /**
     * Builds the same path as the (dir, tileUrl) overload but creates no directories, so reads do
     * not leave empty folders.
     */
    private static File prepareCacheFile(int layerId, int setId, TileUrl tile_url) {
        String filePathRelative = layerId + File.separator + setId + File.separator + tile_url.getZoom() + File.separator + String.valueOf(tile_url.getTileId()) + ".png";
        return new File(getCacheDirPath(), filePathRelative);
    }

    /**
     * Averages the size of the non-directory files directly inside each zoom folder, temp files
     * included. For example, 500 and 1500 bytes give 1000.0. A missing directory or no files gives
     * 0.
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
     * Unlike the WMS variant, this is an instance method.
     */
    public File getTempCacheFile(int layerId, int setId, TileUrl tile_url) {
        File dir = prepareCacheDir(layerId, setId, tile_url);
        return prepareTempFile(dir, tile_url);
    }

    public static long getCacheSize() {
        File dir = getCacheDir();
        return calculateSizeRec(dir);
    }

    /**
     * Returns 0 for a missing path, the length for a file, and otherwise the sum over the
     * directory's children.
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

    /**
     * An empty file is deleted instead of being kept. Otherwise any existing final file is deleted
     * first, then the temp file is renamed over it, and the rename result is not checked.
     */
    public void setTempCacheFilePersistent(int layerId, int setId, TileUrl tile_url, File f) {
        if (f.length() == 0) {
            f.delete();
        } else {
            File dir = prepareCacheDir(layerId, setId, tile_url);
            File cacheFile = prepareCacheFile(dir, tile_url);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            f.renameTo(cacheFile);
        }

    }

    /**
     * Only creates the root directory; per-tile directories come from prepareCacheDir.
     */
    private WMTSDatabaseCache() {

        File cacheDir = getCacheDir();

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

    }

    private static String getCacheDirPath() {
        StringBuilder builder = new StringBuilder(AppProperties.getInstance().getBaseFilePath()).append(File.separator).append("wmts_cache");
        return builder.toString();
    }

    public static File getCacheDir(){
        return new File(getCacheDirPath());
    }


    /**
     * The parameters are set id then layer id, which is the reverse of the order prepareCacheFile
     * takes.
     */
    public boolean isTileInDB(TileUrl tile_url, int set_id, int layer_id) {

        File file = prepareCacheFile(layer_id, set_id, tile_url);

        return file.exists();
    }

    /**
     * Depth-first, so directories are empty before they are deleted. listFiles returns null for a
     * missing path, and then nothing happens.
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
     * The layer directory is removed only if no other set remains in it.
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
     * Removes the wmts_cache root itself. prepareCacheDir recreates the directories on the next
     * write.
     */
    public void clearCache() {
        File cacheDir = getCacheDir();
        clearDirRec(cacheDir);
    }

    /**
     * inbitmap must be non-null, because its config is read. The result is null for a missing file
     * or for a decode failure.
     */
    public Bitmap getTileFromDB(TileUrl tile_url, int layer_id, int set_id, Bitmap inbitmap) {
        File file = prepareCacheFile(layer_id, set_id, tile_url);

        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inBitmap = inbitmap;
            options.inSampleSize = 1;
            options.inPreferredConfig = inbitmap.getConfig();
            Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // a file that cannot be decoded is removed from the cache
            if(bitmap == null) {

                file.delete();
            }
            return bitmap;
        } else {
            return null;
        }
    }


    /**
     * Catches every exception, including IOException, logs it and returns null, so a missing or
     * unreadable tile gives null rather than an exception.
     */
    public static byte[] getBlobFileFromDB(int layer_id, int set_id, TileUrl tile_url) throws IOException {
        byte[] img = null;
        try {
            File tile_file = prepareCacheFile(layer_id, set_id, tile_url);
            img = convertFileContentToBlob(tile_file.getAbsolutePath());
        }catch (Exception e){
            e.printStackTrace();
            Log.d("WMTSCache","cant retrieve tile from cache " + tile_url.toString());
        }
        return img;
    }

    private static byte[] convertFileContentToBlob(String path) throws IOException {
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
     * wmts_cache tree.
     */
    public static synchronized void deleteDbFile() {
        WMTSDatabaseCache mCache = getInstance();
        mCache.clearCache();
    }

}
