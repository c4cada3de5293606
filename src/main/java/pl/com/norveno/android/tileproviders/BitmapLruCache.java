/*
 * Keeps decoded tile bitmaps in memory, keyed by a tile's id and bounded by the total byte count
 * of the stored bitmaps. initInstance builds one shared instance from a memory-percentage
 * resource, and getInstance returns null until that has run. Each entry is a CachedBitmap that
 * carries a draw status and a claim counter; get claims the entry it returns, and the caller is
 * expected to release it. When an entry leaves the cache through eviction, remove, replacement or
 * clear, its bitmap goes to TemporaryBitmapPool only if no claim is held on it.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

public final class BitmapLruCache {
    private static final String TAG = BitmapLruCache.class.getSimpleName();

    /**
     * Pairs a bitmap with its draw status. claimCount is atomic, so a get on one thread and a
     * release on another can change it without the cache lock.
     */
    public static class CachedBitmap {

        /**
         * DO_NOT_UPDATE is the only status for which isToDraw is false, and only COMPLETE makes
         * isComplete true, so INCOMPLETE entries are drawn but are not complete.
         */
        public static final int DO_NOT_UPDATE = 0;
        public static final int INCOMPLETE = 1;
        public static final int COMPLETE = 2;
        private Bitmap bitmap;
        private int status;
        private AtomicInteger claimCount = new AtomicInteger(0);

        public CachedBitmap(Bitmap bitmap, int status) {
            super();
            this.bitmap = bitmap;
            this.status = status;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getStatus() {
            return status;
        }

        public void release() {
            claimCount.decrementAndGet();
        }

        public void claim() {
            claimCount.incrementAndGet();
        }

        /**
         * A count above zero stops entryRemoved from handing this bitmap to the pool. Each claim
         * needs a matching release, or the bitmap is not pooled when its entry is removed.
         */
        public boolean isClaimed() {
            return (claimCount.get() > 0);
        }

        public boolean isComplete() {
            return status == COMPLETE;
        }

        public boolean isToDraw() {
            return status != DO_NOT_UPDATE;
        }

        public boolean isRecycled() {
            return (bitmap == null || bitmap.isRecycled());
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            CachedBitmap other = (CachedBitmap) o;

            // Two entries are equal when their statuses match and both bitmaps are null or equal
            // by Bitmap.equals; claim counts play no part.
            if (other.status == status && (bitmap == null && other.bitmap == null
                            || bitmap != null && other.bitmap != null && bitmap.equals(other.bitmap)))
                return true;

            return false;
        }

    }

    private static BitmapLruCache instance;

    public static BitmapLruCache getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two concurrent calls cannot both build an instance. The old instance is
     * emptied first, which sends its unclaimed bitmaps to the pool.
     */
    public static synchronized void initInstance(final Context ctx) {
        if (instance != null) {
            Log.d(TAG, "Reloading bitmap lru cache");
            instance.recycle();
        }

        final int systemMemoryPercentage = ctx.getResources().getInteger(R.integer.aml_main_bmp_cache_memory_class_percent);
        final int rasterBitmapsCacheSize = DeviceMemoryClass.getInstance().getPercentageCacheSize(systemMemoryPercentage);

        instance = new BitmapLruCache(rasterBitmapsCacheSize);
    }

    private final LruCache<Long, CachedBitmap> bitmapCache;

    public BitmapLruCache(int sizeLimit) {
        // sizeLimit is counted in the unit that sizeOf returns, bytes of bitmap data. For example,
        // a limit of 8388608 holds 32 ARGB_8888 tiles of 256x256, which take 262144 bytes each.
        bitmapCache = new LruCache<Long, CachedBitmap>(sizeLimit) {

            @Override
            protected int sizeOf(Long key, CachedBitmap cachedBitmap) {

                final Bitmap bitmap = cachedBitmap.bitmap;
                // Entries without a bitmap cost nothing, so they never push other entries out.
                if (bitmap == null) {
                    return 0;
                }
                return bitmap.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Long key, CachedBitmap oldValue, CachedBitmap newValue) {
                // Bitmaps still in use are not returned to the pool
                if (!oldValue.isClaimed()) {
                    TemporaryBitmapPool.getInstance().pushBitmap(oldValue.bitmap);
                }

                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };

    }

    public void clear() {
        bitmapCache.evictAll();
    }

    public CachedBitmap get(TileUrl tileUrl) {
        final long key = tileUrl.getTileId();
        CachedBitmap cachedBitmap;
        // The lookup and the claim run in one block synchronized on the cache object, so no other
        // get on this cache runs between them.
        synchronized (bitmapCache) {

            cachedBitmap = bitmapCache.get(key);
            if (cachedBitmap != null) {
                cachedBitmap.claim();
            }

        }
        return cachedBitmap;

    }

    public String getCacheInformation() {
        StringBuffer buff = new StringBuffer();
        buff.append(String.format("Cache parameters: %n"));
        buff.append(String.format("evictionCount=%d %n", bitmapCache.evictionCount()));
        buff.append(String.format("hitCount=%d %n", bitmapCache.hitCount()));
        buff.append(String.format("missCount=%d %n", bitmapCache.missCount()));
        // allCount is the total number of lookups, hits plus misses.
        buff.append(String.format("allCount=%d %n", bitmapCache.hitCount() + bitmapCache.missCount()));
        buff.append(String.format("putCount=%d %n", bitmapCache.putCount()));
        buff.append(String.format("size=%d %n", bitmapCache.size()));
        return buff.toString();
    }

    /**
     * Putting under an id that is already stored replaces the old entry, and the old bitmap then
     * passes through entryRemoved just like an evicted one.
     */
    public void put(TileUrl tileUrl, Bitmap bitmap, int drawState) {
        final Long key = tileUrl.getTileId();
        bitmapCache.put(key, new CachedBitmap(bitmap, drawState));
    }

    public boolean recycle() {
        clear();
        return false;
    }

    public void remove(TileUrl tileUrl) {
        bitmapCache.remove(tileUrl.getTileId());
    }
}
