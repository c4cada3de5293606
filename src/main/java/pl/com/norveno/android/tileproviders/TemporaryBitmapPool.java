/*
 * Keeps idle bitmaps for reuse in two lists of soft references, one for 256x256 tiles and one for
 * meta tiles of MapViewSettings.getMetaTileSize(), so the garbage collector can still reclaim them
 * under memory pressure. initInstance must run before getInstance, which otherwise throws.
 * pullOrCreateBitmap removes and returns a usable pooled bitmap of the matching size or creates a
 * new ARGB_8888 one, clearing it to transparent either way; pushBitmap hands a bitmap back,
 * keeping it only if it has one of the two pooled sizes. Each list is locked on itself, so worker
 * threads can pull and push concurrently.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Maintains soft references to re-usable bitmaps used for various purposes - fetching layer tiles from various providers and transformations on map;
 * returned bitmaps are fully transparent.
 * Only two sizes are pooled - regular tile size (256x256) and meta tile size.
 */
public class TemporaryBitmapPool implements Recyclable {

    /**
     * Set only by initInstance; calling it again replaces the pool, and the previous pool's
     * bitmaps are no longer reachable through getInstance.
     */
    private static TemporaryBitmapPool instance;
    /**
     * Set by recycle and reported by isRecycled; pull and push do not check it, so a recycled pool
     * still creates and accepts bitmaps.
     */
    private boolean recycled = false;
    private final List<SoftReference<Bitmap>> reusableRegularTiles = new LinkedList<>();
    private final List<SoftReference<Bitmap>> reusableMetaTiles = new LinkedList<>();

    private TemporaryBitmapPool () {
    }

    /**
     * Must be called before {@link #getInstance()}
     */
    public static void initInstance() {
        instance = new TemporaryBitmapPool();
    }

    public static TemporaryBitmapPool getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TemporaryBitmapPool is not initialized");
        }
        return instance;
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        // Every still-reachable pooled bitmap is recycled and every entry removed, cleared
        // references included, with each list emptied under its own lock.
        recycled = true;
        synchronized(reusableRegularTiles) {
            Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();
            Bitmap bitmap;
            while(iterator.hasNext()) {
                bitmap = iterator.next().get();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                iterator.remove();
            }
        }
        synchronized(reusableMetaTiles) {
            Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();
            Bitmap bitmap;
            while(iterator.hasNext()) {
                bitmap = iterator.next().get();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                iterator.remove();
            }
        }

    }

    /**
     * Gets a Bitmap of given size from pool if available (and then its reference is removed from pool), if not creates a new one <br/>
     * Cleared or immutable pooled bitmaps are dropped from the pool on the way.
     */
    public Bitmap pullOrCreateBitmap(int width, int height) {
        Bitmap bitmap = null;
        // The regular size is fixed at 256 whatever the caller's tile size; any size other than
        // 256x256 or the meta size is never pooled and always gets a new bitmap.
        if (width == 256 && height == 256) {
            synchronized (reusableRegularTiles) {
                if (!reusableRegularTiles.isEmpty()) {
                    Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();
                    while (iterator.hasNext()) {
                        Bitmap candidate = iterator.next().get();
                        // Cleared or immutable entries are removed as the scan passes them; the
                        // first match ends the scan, so stale entries after it stay until a later
                        // pull.
                        if (candidate == null || !candidate.isMutable()) {
                            iterator.remove();
                            continue;
                        }
                        if (candidate.getWidth() == width && candidate.getHeight() == height) {
                            iterator.remove();
                            bitmap = candidate;
                            break;
                        }
                    }
                }
            }
        }
        else if (width == MapViewSettings.getMetaTileSize() && height == MapViewSettings.getMetaTileSize()) {
            synchronized (reusableMetaTiles) {
                if (!reusableMetaTiles.isEmpty()) {
                    Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();
                    while (iterator.hasNext()) {
                        Bitmap candidate = iterator.next().get();
                        if (candidate == null || !candidate.isMutable()) {
                            iterator.remove();
                            continue;
                        }
                        if (candidate.getWidth() == width && candidate.getHeight() == height) {
                            iterator.remove();
                            bitmap = candidate;
                            break;
                        }
                     }
                }
            }

        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Pooled and new bitmaps alike leave here with alpha enabled and every pixel fully
        // transparent.
        bitmap.setHasAlpha(true);
        bitmap.eraseColor(0x00000000);
        return bitmap;
    }

    /**
     * Marks bitmap as available and back in a pool
     * @param bitmap may not be <b>null</b>
     */
    public void pushBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A pushed bitmap may be handed out by the next pull of the same size; bitmaps of other
        // sizes are not kept, so the pool holds no reference to them.
        if (width == 256 && height == 256) {
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
            synchronized (reusableRegularTiles) {
                reusableRegularTiles.add(bitmapRef);
            }
        }
        else if (width == MapViewSettings.getMetaTileSize() && height == MapViewSettings.getMetaTileSize()) {
            SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
            synchronized (reusableMetaTiles) {
                reusableMetaTiles.add(bitmapRef);
            }
        }
    }
}
