package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.libs.mapdata.db.cache.VectorCacheWorker;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The tile providers' memory cache: rendered tiles are kept (through JniBitmapHolder) and copied
 * into the map's target bitmap; tiles known to be empty are remembered as such; a target of the
 * wrong size gets nothing. A rendered vector tile queued for the database cache is saved as it
 * was, though the memory cache frees its holder before the save runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTilesAndEmptyMarkers() {
        LayerCache cache = new LayerCache(4 * 1024 * 1024, 0);
        TileUrl drawn = new TileUrl(10, 3, 4);
        TileUrl empty = new TileUrl(10, 3, 5);
        TileUrl unknown = new TileUrl(10, 3, 6);

        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        tile.setPixel(10, 20, Color.RED);
        cache.putBitmap(drawn, tile);
        tile.eraseColor(Color.BLUE); // the cache holds its own copy
        cache.putEmptyBitmap(empty);

        Bitmap target = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        assertSame(target, cache.getToTarget(drawn, target));
        assertEquals(Color.RED, target.getPixel(10, 20));
        assertEquals(Color.GREEN, target.getPixel(100, 100));

        assertTrue(cache.isTileInCache(empty));
        assertTrue(cache.isTileEmpty(empty));
        assertFalse(cache.isTileToDraw(empty));
        assertNull(cache.getToTarget(empty, target));
        assertTrue(cache.isTileToDraw(unknown));
        assertFalse(cache.isTileEmpty(unknown));

        assertNull(cache.getToTarget(drawn, Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));

        cache.clear();
        assertFalse(cache.isTileInCache(drawn));
    }

    @Test
    public void aQueuedVectorTileIsSavedAsRenderedWhenItsHolderIsFreedFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the open project's tile cache, as opening a project sets it
        app.getSharedPreferences("mLas-android", Context.MODE_PRIVATE).edit()
                .putString("cachePath", new File(tmp.getRoot(), "cache").getAbsolutePath()).commit();
        Field instance = AppProperties.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object previous = instance.get(null);
        instance.set(null, null);
        AppProperties.initInstance(app, "mLas-android");
        TileUrl url = new TileUrl(10, 3, 4);
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.GREEN);
        JniBitmapHolder holder = new JniBitmapHolder(tile);
        try {
            // the save waits for the cache, as behind a busy worker, while the memory cache drops the tile
            synchronized (VectorDatabaseCache.class) {
                VectorCacheWorker.saveToDatabase(7, url, holder);
                holder.freeBitmap();
            }
            for (int i = 0; i < 500 && !VectorDatabaseCache.getInstance().isTileInDB(url, 7); i++) {
                Thread.sleep(10);
            }
            JniBitmapHolder saved = VectorDatabaseCache.getInstance().getTileFromDB(url, 7);
            assertFalse(saved.isEmpty());
            assertEquals(Color.GREEN, saved.getBitmap().getPixel(100, 100));
        } finally {
            VectorDatabaseCache.closeDbInstance();
            instance.set(null, previous);
        }
    }
}
