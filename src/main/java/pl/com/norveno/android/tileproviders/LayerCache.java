/*
 * Keeps per-tile layer raster data in an LruCache keyed by tile id, where each value holds native
 * bitmap memory that is freed whenever the cache drops or replaces an entry. A holder with no
 * bitmap is a marker that the tile has nothing to draw, which is kept distinct from a tile that is
 * not cached. Lookups take the read lock, and every put or clear takes the write lock, so native
 * memory is never freed while a reader is copying pixels out of it.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import dorvoza.InvalidBitmap;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Class with Bitmap cache for rasters layers
 * Cache bitmap in binary format
 *
 */
public class LayerCache {
    private static final String TAG = LayerCache.class.getSimpleName();
    private static final int EMPTY_BITMAP_SIZE = 8;
    /**
     * Entry weight comes from sizeOf, so the capacity is in those units: whatever getBitmapBytes
     * reports for a loaded tile, and a flat 8 for an empty marker.
     */
    private final LruCache<Long, JniBitmapHolder> bitmapCache;
    private final ReentrantReadWriteLock cacheLock;

    public LayerCache(int maxSizeMb, int maxSizeDb) {
        cacheLock = new ReentrantReadWriteLock();
        bitmapCache = new LruCache<Long, JniBitmapHolder>(maxSizeMb) {
            @Override
            protected int sizeOf(Long key, JniBitmapHolder value) {
                int size = 0;
                if (value.isEmpty()) {
                    // Empty markers get a small fixed weight, so they still count toward the limit
                    // and can push out older entries.
                    size = EMPTY_BITMAP_SIZE;
                } else {
                    size = value.getBitmapBytes();
                }
                return size;
            }

            @Override
            protected void entryRemoved(boolean evicted, Long key, JniBitmapHolder oldValue, JniBitmapHolder newValue) {
                // LruCache calls this on eviction, on evictAll and when put replaces an existing
                // key, so each of those paths releases the old holder's native memory; all of them
                // run under the write lock.
                oldValue.freeBitmap();//Free C++ memory held in oldValue
                super.entryRemoved(evicted, key, oldValue, newValue);
            }
        };
    }

    public double getSize() {
        return bitmapCache.size();
    }

    public int getMaxSize() {
        return bitmapCache.maxSize();
    }

    public void clear() {
        cacheLock.writeLock().lock();
        bitmapCache.evictAll();
        cacheLock.writeLock().unlock();
    }

    /**
     * Copies the cached tile into the target bitmap.
     * @return the target bitmap, or null when the tile is missing, empty or could not be copied
     */
    public Bitmap getToTarget(TileUrl tileUrl, Bitmap targetBitmap) {
        final long key = tileUrl.getTileId();
        cacheLock.readLock().lock();
        try {
            JniBitmapHolder h = bitmapCache.get(key);
            // A missing tile and an empty marker both lead to null here; isTileEmpty is what tells
            // them apart.
            if (h != null && !h.isEmpty()) {
                h.populateBitmap(targetBitmap);
                return targetBitmap;
            }
        } catch (InvalidBitmap e) {
            Log.e(TAG, "Cannot populate to target bitmap");
        } finally {
            cacheLock.readLock().unlock();
        }
        return null;
    }

    public boolean isTileToDraw(TileUrl tileUrl) {
        final long key = tileUrl.getTileId();
        cacheLock.readLock().lock();
        JniBitmapHolder h = bitmapCache.get(key);
        cacheLock.readLock().unlock();
        // Returns true for an absent tile as well as for one with pixels, so only tiles known to
        // be blank are reported as nothing to draw.
        return h == null ? true : !h.isEmpty();
    }

    public boolean isTileInCache(TileUrl tileUrl) {
        final long key = tileUrl.getTileId();
        cacheLock.readLock().lock();
        boolean r = bitmapCache.get(key) != null;
        cacheLock.readLock().unlock();
        return r;
    }

    public boolean isTileEmpty(TileUrl tileUrl) {
        final long key = tileUrl.getTileId();
        cacheLock.readLock().lock();
        JniBitmapHolder h = bitmapCache.get(key);
        boolean r = h != null && h.isEmpty();
        cacheLock.readLock().unlock();
        return r;
    }

    public void putEmptyBitmap(TileUrl tile) {
        if (tile != null) {
            final long key = tile.getTileId();
            JniBitmapHolder value = new JniBitmapHolder();
            cacheLock.writeLock().lock();
            bitmapCache.put(key, value);
            cacheLock.writeLock().unlock();
        }
    }

    public void putHolder(TileUrl tile, JniBitmapHolder h) {
        if(tile != null && h != null) {
            final long key = tile.getTileId();
            cacheLock.writeLock().lock();
            bitmapCache.put(key, h);
            cacheLock.writeLock().unlock();
        }
    }

    public void putBitmap(final TileUrl tile, Bitmap b) {
        if (tile != null && b != null) {
            final Long key = tile.getTileId();
            // The holder is built from the bitmap before the lock is taken, so that work does not
            // block readers.
            JniBitmapHolder h = new JniBitmapHolder(b);
            cacheLock.writeLock().lock();
            bitmapCache.put(key, h);
            cacheLock.writeLock().unlock();
        }
    }
}
