/*
 * Measures cache sizes on a background thread and publishes one CacheSizeItem for each requested
 * kind. The feedback receives each item on the UI thread, then a final callback once the loop
 * finishes. WMS and WMTS are measured as directory trees; every other kind is measured as the
 * single file at the base path plus its suffix.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

import java.io.File;

/**
 * Class for task computing cache types size.
 */
public class CalcCacheSizeTask extends AsyncTask<CacheDbExtensions, CacheSizeItem, Void> {

    private final String cachePatch;
    private CacheSizeCalculation feedback;;
    
    /**
     * Default constructor for task
     * @param cachePatch base path of the cache database files
     * @param feedback callback for task
     */
    public CalcCacheSizeTask(String cachePatch, CacheSizeCalculation feedback) {
        super();
        this.cachePatch = cachePatch;
        this.feedback = feedback;
    }
    
    public static interface CacheSizeCalculation {
        /**
         * Called when new size is calculated
         */
        public void onNewCacheSizeItem(CacheSizeItem item);
        /**
         * Called when all sizes are calculated
         */
        public void onCacheSizeCalculate();
    }
    
    @Override
    protected Void doInBackground(CacheDbExtensions... extensionTypes) {
        for (CacheDbExtensions type: extensionTypes){
            // Cancelling stops the loop. AsyncTask then calls onCancelled instead of
            // onPostExecute, so onCacheSizeCalculate is not reported.
            if(isCancelled()) {
                break;
            } else {
                if (type.equals(CacheDbExtensions.WMS)) { // wms cache is a directory
                    CacheSizeItem item = new CacheSizeItem(type, calculateDirSize(WMSDatabaseCache.getCacheDir()));
                    publishProgress(new CacheSizeItem[]{item});
                } else if (type.equals(CacheDbExtensions.WMTS)) { // wmts cache is a directory
                    CacheSizeItem item = new CacheSizeItem(type, calculateDirSize(WMTSDatabaseCache.getCacheDir()));
                    publishProgress(new CacheSizeItem[]{item});
            	} else {
                    // File.length returns 0 for a missing file, and the -journal file is not
                    // counted.
                    File file = new File(cachePatch + type.dbExtension);
                    CacheSizeItem item = new CacheSizeItem(type, file.length());
                    publishProgress(new CacheSizeItem[]{item});
                }
            }
        }
        return null;
    }
    
    /**
     * Sums file lengths recursively: a directory holding a 100-byte file and a subdirectory with a
     * 50-byte file gives 150. A missing path gives 0, and a listFiles result of null counts as
     * empty.
     */
    private long calculateDirSize(File dir) {
        if (!dir.exists()) {
            return 0L;
        }
        if (dir.isDirectory()) {
            long result = 0;
            if (dir.listFiles() != null && dir.listFiles().length > 0)
            {
	            for (File subItem : dir.listFiles()) {
	                // On cancellation, the partial sum gathered so far is returned.
	                if (this.isCancelled()) {
	                    break;
	                }
	                result += calculateDirSize(subItem);
	            }
            }
            return result;
        } else {
            return dir.length();
        }
    }

    protected void onProgressUpdate(CacheSizeItem... values) {
        if (feedback != null) {
            // Only the first value is forwarded, since doInBackground publishes one item per call.
            feedback.onNewCacheSizeItem(values[0]);
        }
        super.onProgressUpdate(values);
    }
    
    protected void onPostExecute(Void result) {
        if(feedback != null){
            feedback.onCacheSizeCalculate();
        }
        super.onPostExecute(result);
    }
    
}
