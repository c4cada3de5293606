/*
 * Tile provider for the visible vector layers of one map that are not editable, reporting AML as
 * its URL map type. The constructor loads each visible vector layer's data from the meta database,
 * keeps the non-editable ones and builds the style holder from them; the static check runs the
 * same query so callers can skip creating a provider with nothing to draw. Rendered tiles and
 * empty-tile markers go to the base class cache and also to a database cache keyed by the current
 * map id, from which tiles are later read back.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorCacheWorker;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class AMLProvider extends BaseVectorTileProvider {
    static final boolean DEBUG = false;
    private static final String TAG = "AMLProvider";
    private final List<MapLayer> amlLayers = new ArrayList<MapLayer>();

    /**
     * Returns true as soon as one visible vector layer is non-editable, and false when all are
     * editable, none exist or the query fails; each layer's data is loaded with getLayerData
     * before getData is cast to LayerVector.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper metaDatabase, int mapId) {
        try {
            for (MapLayer layer : QueryHelper.getVisibleMapLayersByType(metaDatabase, mapId, Layer.LayerType.VECTOR)) {
                QueryHelper.getLayerData(metaDatabase, layer.getLayer());
                if (!((LayerVector) layer.getLayer().getData()).isEditable()) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            Log.e(TAG, "Cannot check if AMLProvider is needed: " + e.getMessage());
            return false;
        }
    }

    public AMLProvider(Context context, MetaDatabaseHelper metaDatabase, int corePoolSize, int maximumPoolSize, long keepAliveTime,
                       TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapViewSettings mapViewSettings,
                       TileProviderCallbackHandler parentsCallbackHandler, int mapId, int markerWidth) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler,
                mapViewSettings, parentsCallbackHandler, markerWidth);

        try {
            for (MapLayer layer : QueryHelper.getVisibleMapLayersByType(metaDatabase, mapId, Layer.LayerType.VECTOR)) {
                QueryHelper.getLayerData(metaDatabase, layer.getLayer());
                if (!((LayerVector) layer.getLayer().getData()).isEditable()) {
                    amlLayers.add(layer);
                    Log.d(TAG, "Adding layer " + layer.getName());
                }
            }
            // The style holder is built only from the kept layers, so editable layers get no
            // styles from this provider.
            this.styleHolder = new MapLayerStyleHolder(context, metaDatabase, amlLayers, mapViewSettings.metrics);
        } catch (SQLException e) {
            // A query failure is rethrown unchecked, so construction fails instead of yielding a
            // provider without layers or styles.
            throw new IllegalStateException("Cannot instantiate AMLProvider due to layer list error: " + e.getMessage());
        }
    }

    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> tileUrls) {
        // Batch lookup in the database cache for the current map; keying by map id keeps tiles of
        // different maps apart.
        return VectorDatabaseCache.getInstance().getTilesArray(tileUrls, this.currentMapId);
    }

    @Override
    public void putBitmapInCache(TileUrl tileUrl, Bitmap bitmap) {
        // One holder is shared by the base cache and the database save.
        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder(bitmap);
        super.putHolderInCache(tileUrl, jniBitmapHolder);
        VectorCacheWorker.saveToDatabase(currentMapId, tileUrl, jniBitmapHolder);
    }

    @Override
    public void putEmptyTileInCache(TileUrl tileUrl) {
        super.putEmptyTileInCache(tileUrl);
        VectorCacheWorker.saveEmptyTileToDatabase(currentMapId, tileUrl);
    }

    @Override
    protected List<MapLayer> getMapLayers() {
        return amlLayers;
    }

    @Override
    protected boolean isTileInDbCache(TileUrl tileUrl) {
        return VectorDatabaseCache.getInstance().isTileInDB(tileUrl, currentMapId);
    }

    @Override
    protected JniBitmapHolder getTileDataFromDbCache(TileUrl tileUrl) {
        return VectorDatabaseCache.getInstance().getTileFromDB(tileUrl, currentMapId);
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    protected String getUrlMapType() {
        return "AML";
    }

    @Override
    protected boolean hasDBCache() {
        return true;
    }
}
