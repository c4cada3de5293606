/*
 * Disk-backed bitmap cache built on DiskLruCache, storing each entry as one JPEG stream at quality
 * 50 in a thumbnails folder under the app's external cache directory. The constructor opens the
 * cache, and reinitCache closes it and opens it again with a new size. put, getBitmap,
 * containsKey, removeItem, clearCache and reinitCache all lock the same sync object, so these
 * operations run one at a time. IO failures are caught inside each method, so callers see null,
 * false or a skipped write rather than an exception.
 */
package pl.com.norveno.android.libs.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MultimediaCache {

    private static final boolean DEBUG=false;

    private static final String TAG = "MultimediaCache";
    private DiskLruCache mDiskCache;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Quality is on the 0 to 100 scale of Bitmap.compress and is ignored by lossless formats such
     * as PNG.
     */
    private int mCompressQuality = 50;
    /**
     * Passed to DiskLruCache.open, which discards an existing cache whose journal was written with
     * a different app version.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, so every write and read below uses stream index 0.
     */
    private static final int VALUE_COUNT = 1;
    private Object sync = new Object();

    public MultimediaCache(Context context, int sizeInMB){
        openDiskLruCache(context, sizeInMB);
    }

    /**
     * reinit cache, change the size
     */
    public void reinitCache(Context context, int sizeInMB){

        // Holding the lock keeps put and getBitmap from using the instance while it is being
        // closed and replaced.
        synchronized (sync) {

            //close cache
            if(mDiskCache != null){
                try {
                    mDiskCache.close();
                    // If close throws, the field keeps the old instance until the open below
                    // replaces it.
                    mDiskCache=null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //open with new size
            openDiskLruCache(context, sizeInMB);

        }

    }

    /**
     * Open DiskLRUCache instance
     */
    private void openDiskLruCache(Context context, int sizeInMB){
        try {
            // getDiskCacheDir also deletes the old thumbnails folder, so this check runs on every
            // open, including each reinitCache.
            File cacheDir = getDiskCacheDir(context);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // On IOException the stack trace is printed and mDiskCache keeps whatever value it had
            // before.
            mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, sizeInMB);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write bitmap to local file on disk
     */
    private boolean writeBitmapToFile(Bitmap bm,
                                      DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0),
                    4096);
            // compress returns false if the bitmap cannot be encoded. The finally block closes the
            // stream either way, so it is released before put commits or aborts.
            return bm.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Get directory for file saving
     */
    private File getDiskCacheDir(Context context) {

        // remove the old thumbnails folder kept under the multimedia directory
        File folder = new File(new File(
                AppProperties.getInstance().getBaseFilePath(),
                context.getString(R.string.multimedia_dir)),
                context.getString(R.string.thumbnails_dir));

        if(folder.exists() && folder.isDirectory()){
            FileHelper.justDeleteItProperly(folder);
        }

        // thumbnails folder inside the external cache dir
        return new File(context.getExternalCacheDir(), context.getString(R.string.thumbnails_dir));
    }

    /**
     * Add bitmap to the disk LRU cache
     */
    public void put(String key, Bitmap data) {

        synchronized (sync) {
            DiskLruCache.Editor editor = null;
            try {
                // DiskLruCache returns null while another edit of the same key is open; the write
                // is then dropped, though the bitmap is still recycled below.
                editor = mDiskCache.edit(key);
                if (editor == null) {
                    return;
                }
                if (writeBitmapToFile(data, editor)) {
                    mDiskCache.flush();
                    editor.commit();
                } else {
                    // Aborting on a failed compress keeps a partly written value from being
                    // published under the key.
                    editor.abort();
                }
            } catch (IOException e) {
                try {
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException ignored) {
                }
            } finally {
                // put recycles the bitmap in every outcome, including an early return, so callers
                // must not draw or reuse it after handing it in.
                if (data != null) {
                    data.recycle();
                }
            }
        }

    }

    /**
     * Get bitmap by key name
     */
    public Bitmap getBitmap(String key) {

        synchronized (sync) {


            Bitmap bitmap = null;
            DiskLruCache.Snapshot snapshot = null;

            try {

                snapshot = mDiskCache.get(key);
                if (snapshot == null) {
                    return null;
                }

                final InputStream in = snapshot.getInputStream(0);

                if (in != null) {
                    final BufferedInputStream buffIn =
                            new BufferedInputStream(in, 4096);
                    // decodeStream returns null for data it cannot decode, so getBitmap can return
                    // null even when containsKey reported the key present.
                    bitmap = BitmapFactory.decodeStream(buffIn);
                    if(buffIn != null) {
                        buffIn.close();
                    }
                }

                if(in != null)
                    in.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }

            return bitmap;


        }
    }

    /**
     * Check if the key is present in the cache
     */
    public boolean containsKey(String key) {

        synchronized (sync) {

            boolean contained = false;
            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = mDiskCache.get(key);
                // The lock is released after this returns, so a true result can be stale by the
                // time a following getBitmap runs.
                contained = snapshot != null;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
            return contained;

        }
    }


    /**
     * Remove cached item by key
     */
    public void removeItem(String key){
        synchronized (sync) {
            try {
                mDiskCache.remove(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * remove ALL items from the cache
     */
    public void clearCache(){

        synchronized (sync) {

            try {
                // DiskLruCache.delete closes the cache as well as deleting its files, so
                // reinitCache must reopen it before further put or get calls.
                mDiskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns thumbnails folder
     */
    public File getCacheFolder() {
        // This is the directory given to DiskLruCache.open, the thumbnails folder under the
        // external cache directory.
        return mDiskCache.getDirectory();
    }

}
