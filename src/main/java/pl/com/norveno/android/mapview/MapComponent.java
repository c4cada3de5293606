/*
 * Keeps a single shared map engine that draws map tiles into an off-screen ARGB buffer bitmap and
 * copies that buffer onto view canvases. setMapView stores the view's callback and builds
 * MapViewSettings and the buffer from the view's size and dpi. startMap then rebinds the settings
 * to a reference system, builds a MainTileProvider, starts the sub-components and applies an
 * initial extent. Navigation calls change the settings and raise mapBufferNeedsRefresh.
 * drawMapOnMapView then redraws the buffer from cached tiles and asks the provider for the missing
 * ones. The provider reports back through providerCallbackHandler, which raises the flag again and
 * forwards progress, invalidate and message events to the current MapComponentCallbackEvent.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.mapview.components.MapViewComponentContainer;
import pl.com.norveno.android.mapview.maptools.SpiralTileComparator;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;

/**
 * Registers GPS, rangefinder and goto-object components as startable children, so they are started
 * together with this component by startComponent.
 */
public class MapComponent extends StartableComponentBase {
    /**
     * Receives the int that refreshViews is given, once per registered listener.
     */
    public static interface OnMapChangeListener {
        void onMapChange(int changeType);
    }

    /**
     * Receives the view passed to setMapView, and only when that call has refreshView set.
     */
    public static interface OnMapViewChangeListener {
        void onMapViewChange(MapViewBase mapViewBase);
    }
    public static final String CREATE_OFFLINE_MAP_ACTION = "createOfflineMap";
    static final boolean DEBUG = false;
    /**
     * As an ARGB int, -1 has every bit set, which is opaque white; it is used both for
     * canvas.drawColor and for mapBackFillPaint.
     */
    private static final int MAP_BACK_COLOR = -1;

    static final String TAG;
    /**
     * Written once by initInstance; getInstance returns null until then.
     */
    private static MapComponent instance = null;

    static {
        TAG = "MapComponent";
    }
    private final Context appContext;

    private final LocalBroadcastManager localBroadcastManager;
    private final GotoObjectMapComponent gotoPointComponent;
    /**
     * Kept so that a provider created later by initializeMainTileProvider receives the same
     * listener.
     */
    private BaseTileProvider.OnTimeoutListener onTimeoutListener;
    private final GpsMapComponent gpsComponent;
    private final MapViewComponentContainer mapViewComponents;

    private final RangefinderComponent rangefinderComponent;
    /**
     * Null until setMapView supplies a view, and reset to null when the view is removed;
     * isInitialized tests exactly this, and most navigation methods dereference it unchecked, so
     * they must run after setMapView.
     */
    private MapViewSettings mapViewSettings;
    private MapComponentCallbackEvent mapCallbackEvent;
    /**
     * When true, providerCallbackHandler ignores every message.
     */
    private boolean recycled;
    private Bitmap mapBufferBmp;
    /**
     * Set whenever the buffer content no longer matches the settings or cache; drawMapOnMapView
     * consumes it.
     */
    private boolean mapBufferNeedsRefresh;
    /**
     * Guards mapBufferBmp while it is replaced or drawn; the refresh flag is also written in
     * places that do not hold it.
     */
    private final ReentrantLock mapBufferLock;
    private MainTileProvider mainTileProvider;
    /**
     * Tasks held back until the map has settings and a provider; pendingTasksLock serializes both
     * adding and running them.
     */
    private final List<Runnable> pendingTasks;
    private final Object pendingTasksLock;
    private final Paint mapBackFillPaint;
    private final ArrayList<OnMapChangeListener> onMapChangeListeners;
    private final ArrayList<OnMapViewChangeListener> onMapViewChangeListeners;
    private final SelectionLayerManager selectionLayerManager;
    private final SpiralTileComparator spiralTileComparator;
    /**
     * Overwritten for each tile while drawing the buffer.
     */
    private Point tilePositionOnScreen;
    private TileProviderCallbackHandler providerCallbackHandler;
    private boolean offlineMode;
    /**
     * Reused for every drawMapOnMapView call to receive the canvas clip bounds.
     */
    private final Rect mapViewClipRect;

    private MapComponent(Context context) {
        mapViewSettings = null;
        mapCallbackEvent = null;


        mapViewClipRect = new Rect();
        recycled = false;
        mapBufferBmp = null;
        mapBufferNeedsRefresh = false;
        mapBufferLock = new ReentrantLock();
        pendingTasks = new ArrayList();
        pendingTasksLock = new Object();
        // Every message, unless recycled, marks the buffer stale before the callback is checked,
        // so the next draw picks up new tiles even when no view callback is attached.
        providerCallbackHandler = new TileProviderCallbackHandler() {
            @Override
            public void handleMessage(String providerTag, int code, TileUrl tileUrl, Object value) {
                if (recycled) {
                    return;
                }
                mapBufferNeedsRefresh = true;
                // Read into a local once, so setMapView replacing the field between the null check
                // and the calls below cannot change which object is used.
                final MapComponentCallbackEvent callbackEvent = mapCallbackEvent;
                if (callbackEvent == null) {
                    return;
                }
                // The last task removed invalidates and hides progress, a new task shows progress,
                // a tile updated in cache only invalidates and a message to the user forwards value;
                // other codes do nothing more.
                switch (code) {
                    case TileProviderCallbackHandler.What.LAST_TASK_REMOVED:
                        callbackEvent.onMapInvalidateNeeded();
                        callbackEvent.onMapProgressUpdate(false);
                        return;
                    case TileProviderCallbackHandler.What.NEW_TASK_ADDED:
                        callbackEvent.onMapProgressUpdate(true);
                        return;
                    case TileProviderCallbackHandler.What.TILE_UPDATED_IN_CACHE:
                        callbackEvent.onMapInvalidateNeeded();
                        return;
                    case TileProviderCallbackHandler.What.MESSAGE_FROM_PROVIDER_TO_USER:
                        callbackEvent.onMessageShow(value);
                        return;
                    default:
                        return;
                }
            }
        };
        appContext = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        mainTileProvider = null;
        // The initial offline mode comes from the persisted application properties; setOfflineMode
        // writes it back.
        offlineMode = AppProperties.getInstance().getOfflineMode();
        mapBackFillPaint = new Paint();
        mapBackFillPaint.setStyle(Paint.Style.FILL);
        mapBackFillPaint.setColor(MAP_BACK_COLOR);
        tilePositionOnScreen = new Point();
        mapViewComponents = new MapViewComponentContainer();
        onMapChangeListeners = new ArrayList();
        onMapViewChangeListeners = new ArrayList();
        selectionLayerManager = new SelectionLayerManager();
        spiralTileComparator = new SpiralTileComparator();
        gpsComponent = new GpsMapComponent(this);
        addStartableComponent(gpsComponent);
        rangefinderComponent = new RangefinderComponent(context);
        addStartableComponent(rangefinderComponent);
        // The goto-object component is also added to mapViewComponents, so it is reachable through
        // getMapViewComponents as well as started with the others.
        gotoPointComponent = GotoObjectMapComponentFactory.getInstance().create(this);
        mapViewComponents.addComponent(gotoPointComponent);
        addStartableComponent(gotoPointComponent);
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
        if (mainTileProvider != null) {
            mainTileProvider.setOnTimeoutListener(onTimeoutListener);
        }
    }

    public RangefinderComponent getRangefinderComponent() {
        return rangefinderComponent;
    }

    /**
     * Runs queued tasks in insertion order while holding the lock, removing each only after it
     * returns; if a task throws, it and every later task stay queued for the next call.
     */
    public void runPendingTasks() {
        synchronized (pendingTasksLock) {
            Iterator<Runnable> iter = pendingTasks.iterator();
            while (iter.hasNext()) {
                iter.next().run();
                iter.remove();
            }
        }
    }

    /**
     * Runs the task at once on the caller's thread when both settings and provider exist;
     * otherwise it waits for runPendingTasks, which this class does not call by itself.
     */
    public void runOnInitializedMap(Runnable task) {
        synchronized (pendingTasksLock) {
            if (isInitialized() && mainTileProvider != null) {
                task.run();
            } else {
                pendingTasks.add(task);
            }
        }
    }

    /**
     * Requires settings from setMapView and an existing AMLDatabase instance, or throws
     * IllegalStateException.
     */
    public void initializeMainTileProvider(MetaDatabaseHelper database) {
        if (mapViewSettings == null) {
            throw new IllegalStateException("MapViewSettings were not initialized.");
        } else if (AMLDatabase.getInstance() == null) {
            throw new IllegalStateException("AMLDatabase should have been initialized by now");
        } else {
            // The old provider is recycled only after its replacement is stored, so
            // mainTileProvider never passes through null here.
            MainTileProvider oldProvider = mainTileProvider;
            if (isInitialized()) {
                mainTileProvider = new MainTileProvider(this.appContext, database, selectionLayerManager, 1, 2, 1L, TimeUnit.MILLISECONDS, mapViewSettings, providerCallbackHandler);

                // A new provider gets the current offline mode and any stored timeout listener,
                // matching what the setters pushed to the old one.
                mainTileProvider.setOfflineMode(offlineMode);
                if (onTimeoutListener != null) {
                    mainTileProvider.setOnTimeoutListener(onTimeoutListener);
                }
            }
            if (oldProvider != null) {
                oldProvider.recycle();
            }
        }
    }

    /**
     * Returns null before initInstance has run.
     */
    public static synchronized MapComponent getInstance() {
        MapComponent mapComponent;
        synchronized (MapComponent.class) {
            mapComponent = instance;
        }
        return mapComponent;
    }

    /**
     * A second call throws instead of replacing the existing instance, so every caller of
     * getInstance sees the same object.
     */
    public static synchronized void initInstance(Context context) {
        synchronized (MapComponent.class) {
            if (instance != null) {
                throw new IllegalStateException("Map component cannot be initialized twice.");
            }
            instance = new MapComponent(context);
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    public GpsMapComponent getGpsComponent() {
        return gpsComponent;
    }

    public GotoObjectMapComponent getGotoPointComponent() {
        return gotoPointComponent;
    }

    public MapViewComponentContainer getMapViewComponents() {
        return mapViewComponents;
    }

    public boolean invalidateMapView() {
        // Sends a local broadcast instead of touching a view directly; the result is always true.
        localBroadcastManager.sendBroadcast(new Intent("mapView:refreshView"));
        return true;
    }

    /**
     * Pauses the provider queue before cancelling its tasks and does not resume it;
     * resumeTasksFromQueue is the matching call.
     */
    public void cancelTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.pauseQueue();
            mainTileProvider.cancelTasks();
        }
    }

    public SelectionLayerManager getSelectionLayerManager() {
        return selectionLayerManager;
    }

    public MainTileProvider getMainTileProvider() {
        return mainTileProvider;
    }

    public boolean isInitialized() {
        return mapViewSettings != null;
    }

    public void pauseTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.pauseQueue();
        }
    }

    public void resumeTasksFromQueue() {
        if (mainTileProvider != null) {
            mainTileProvider.resumeQueue();
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * Does nothing when the mode is unchanged; otherwise persists it, passes it to the provider
     * and drops all in-memory tiles, so tiles cached under the previous mode are not reused.
     */
    public void setOfflineMode(boolean offlineMode) {
        if (this.offlineMode != offlineMode) {
            this.offlineMode = offlineMode;
            AppProperties.getInstance().setOfflineMode(offlineMode);
            if (mainTileProvider != null) {
                mainTileProvider.setOfflineMode(offlineMode);
            }
            clearMemoryCache(true);
            if (mapCallbackEvent != null) {
                mapCallbackEvent.onMapInvalidateNeeded();
            }
        }
    }

    /**
     * The lock is held only to read the buffer size, and again to draw; between those steps the
     * buffer may have been dropped, so it is checked for null a second time.
     */
    public void drawMapBufferOnCanvas(Canvas canvas, Rect sourceRect, Rect dRect, Paint paint) {
        int bw;
        int bh;
        mapBufferLock.lock();
        if (mapBufferBmp == null) {
            Log.w(TAG, "drawMapBufferOnCanvas(...): mapBufferBmp==null");
            mapBufferLock.unlock();
            return;
        }
        bw = mapBufferBmp.getWidth();
        bh = mapBufferBmp.getHeight();
        mapBufferLock.unlock();
        // When the source reaches outside the buffer, the whole destination is filled with the
        // background first, so the parts no buffer pixel covers show the background colour.
        if (sourceRect.left < 0 || sourceRect.right > bw || sourceRect.top < 0 || sourceRect.bottom > bh) {
            canvas.drawRect(dRect, mapBackFillPaint);
            // Clamp the source to the buffer and shrink the destination by the clipped proportion
            Rect origRect = sourceRect;
            sourceRect = new Rect(Math.max(origRect.left, 0), Math.max(origRect.top, 0), Math.min(origRect.right, bw), Math.min(origRect.bottom, bh));
            // Example: buffer width 1000, source left -100 and right 1100 (width 1200),
            // destination 0..600. Left becomes 0 + 1 - (int)(600 * -100 / 1200) = 51, and right
            // becomes 600 + 1 - (int)(600 * 100 / 1200) = 551.
            dRect = new Rect(//
                    origRect.left >= 0 ? dRect.left : dRect.left + 1 - ((int) (((double) dRect.width()) * (((double) origRect.left) / ((double) origRect.width())))),//
                    origRect.top >= 0 ? dRect.top : dRect.top + 1 - ((int) (((double) dRect.height()) * (((double) origRect.top) / ((double) origRect.height())))),//
                    origRect.right <= bw ? dRect.right : dRect.right + 1 - ((int) (((double) dRect.width()) * (((double) (origRect.right - bw)) / ((double) origRect.width())))),//
                    origRect.bottom <= bh ? dRect.bottom : dRect.bottom + 1 - ((int) (((double) dRect.height()) * (((double) (origRect.bottom - bh)) / ((double) origRect.height())))));
        }
        mapBufferLock.lock();
        if (mapBufferBmp != null) {
            canvas.drawBitmap(mapBufferBmp, sourceRect, dRect, paint);
        }
        mapBufferLock.unlock();
    }

    /**
     * The caller must hold mapBufferLock. Draws each tile of the current extent and scale from the
     * provider cache at its screen position relative to the map center, then requests the tiles
     * that were not cached, then draws inactiveLayers on top.
     */
    private void drawMapOnBitmapUnlocked(Bitmap src, TemporalMapLayerCollection inactiveLayers, boolean active, boolean withBackground) {
        if (mainTileProvider != null && mapViewSettings.isInitialized()) {
            Canvas canvas = new Canvas(src);
            if (withBackground) {
                drawBackgroundOnCanvas(canvas);
            }
            MapPoint center = mapViewSettings.getMapCenter();
            List<TileUrl> newTileUrlList = mapViewSettings.calculateTileUrlsForExtentAndScale(mapViewSettings.getMapExtent(), mapViewSettings.getScaleIndex());
            TileUrl middleImg = mapViewSettings.getCenterTile();
            spiralTileComparator.setCenter(middleImg);
            // The initial capacity is half the tile count; for example, 20 tiles reserve room for
            // 10.
            List<TileUrl> missingTileUrlList = new ArrayList((int) (((double) newTileUrlList.size()) * 0.5d));
            for (TileUrl tileUrl : newTileUrlList) {
                tilePositionOnScreen = mapViewSettings.screenCoordsOfTile(tileUrl.getTileX(), tileUrl.getTileY(), center.x, center.y);
                // Checked for each tile; if the provider is gone, the method stops without
                // requesting missing tiles or drawing the layers.
                if (mainTileProvider == null) {
                    return;
                }
                if (!mainTileProvider.drawFromCache(canvas, tileUrl, tilePositionOnScreen.x, tilePositionOnScreen.y)) {
                    missingTileUrlList.add(tileUrl);
                }
            }
            // The missing tiles are ordered by spiralTileComparator, which was centered on the
            // center tile, before they are handed to the provider.
            Collections.sort(missingTileUrlList, spiralTileComparator);
            mainTileProvider.requestMissingTiles(missingTileUrlList);
            inactiveLayers.draw(canvas, mapViewSettings);
        }
    }

    /**
     * Drops the buffer; drawMapBufferOnCanvas then only logs a warning until a new buffer is set.
     */
    private void setEmptyBufferBmp() {
        mapBufferLock.lock();
        mapBufferBmp = null;
        mapBufferNeedsRefresh = true;
        mapBufferLock.unlock();
    }

    /**
     * Keeps the current bitmap when its size already matches. Otherwise it recycles the bitmap,
     * clears the provider's main cache and allocates a new ARGB_8888 bitmap; in both cases a
     * redraw is requested.
     */
    private void setMapBufferBmp(int width, int height) {
        mapBufferLock.lock();
        try {
            if (!(mapBufferBmp != null && width == mapBufferBmp.getWidth() && height == mapBufferBmp.getHeight())) {
                if (mapBufferBmp != null) {
                    mapBufferBmp.recycle();
                    mapBufferBmp = null;
                }
                if (mainTileProvider != null) {
                    mainTileProvider.clearMainCache();
                }
                mapBufferBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }

    public void drawBackgroundOnCanvas(Canvas canvas) {
        canvas.drawColor(MAP_BACK_COLOR);
    }

    /**
     * Needs an existing buffer; it wipes the buffer to the background colour and marks it for
     * redraw.
     */
    private void drawBackgroundOnMapBuffer() {
        mapBufferLock.lock();
        try {
            Canvas canvas = new Canvas(mapBufferBmp);
            drawBackgroundOnCanvas(canvas);
            mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * The caller's canvas receives the buffer's pixels for its clip area at the same coordinates,
     * so the buffer is expected to match the view's pixel layout.
     */
    public void drawMapOnMapView(Canvas canvas, Paint paint, TemporalMapLayerCollection inactiveLayers, boolean active, boolean withBackground) {
        mapBufferLock.lock();
        try {
            if (mapBufferNeedsRefresh) {
                drawMapOnBitmapUnlocked(mapBufferBmp, inactiveLayers, active, withBackground);
                // While active, the flag stays set, so every following call redraws the buffer
                // again; only a draw with active false clears it.
                if (!active) {
                    mapBufferNeedsRefresh = false;
                }
            }
            canvas.getClipBounds(mapViewClipRect);
            canvas.drawBitmap(mapBufferBmp, mapViewClipRect, mapViewClipRect, paint);
        } finally {
            mapBufferLock.unlock();
        }
    }


    /**
     * Replaces the whole buffer content with the background and then the given bitmap placed
     * through the matrix, and marks the buffer for redraw.
     */
    public void drawBitmapOnMapBuffer(Bitmap bitmap, Matrix matrix) {
        mapBufferLock.lock();
        try {
            Canvas canvas = new Canvas(this.mapBufferBmp);
            drawBackgroundOnCanvas(canvas);
            canvas.drawBitmap(bitmap, matrix, null);
            this.mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Shifts or scales the current buffer content in place. A copy is drawn because the buffer
     * cannot serve as the source while it is cleared and redrawn; if the copy returns null, the
     * buffer is left unchanged.
     */
    public void drawTransformed(Matrix transform) {
        mapBufferLock.lock();
        try {
            Bitmap oldBitmap = mapBufferBmp.copy(Bitmap.Config.ARGB_8888, false);
            if (oldBitmap != null) {
                Canvas canvas = new Canvas(mapBufferBmp);
                drawBackgroundOnCanvas(canvas);
                canvas.drawBitmap(oldBitmap, transform, null);
                mapBufferNeedsRefresh = true;
                oldBitmap.recycle();
            }
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Draws the buffer onto another canvas through the transform; the buffer itself is not
     * changed.
     */
    public void drawTransformedOnCanvas(Canvas canvas, Matrix transform, Paint paint) {
        mapBufferLock.lock();
        try {
            canvas.drawBitmap(mapBufferBmp, transform, paint);
        } finally {
            mapBufferLock.unlock();
        }
    }

    /**
     * Clears the provider's caches and the shared BitmapLruCache when each exists; the refresh
     * flag is only raised, never cleared, here.
     */
    public void clearMemoryCache(boolean refreshMapBuffer) {
        if (mainTileProvider != null) {
            mainTileProvider.clearProvidersCache();
        }
        if (BitmapLruCache.getInstance() != null) {
            BitmapLruCache.getInstance().clear();
        }
        if (refreshMapBuffer) {
            mapBufferNeedsRefresh = true;
        }
    }

    /**
     * The refresh request is raised only when a provider exists, because otherwise nothing was
     * cleared.
     */
    public void clearMeasurementCache(boolean refreshMapBuffer) {
        if (mainTileProvider != null) {
            mainTileProvider.clearMeasurementCache();
            if (refreshMapBuffer) {
                mapBufferNeedsRefresh = true;
            }
        }
    }

    /**
     * Needs a provider, since mainTileProvider is used without a null check.
     */
    public void updateMapLayers() {
        mainTileProvider.layersUpdated();
        clearMeasurementCache(true);
        clearMemoryCache(true);
    }

    /**
     * A scale of -1 picks the scale index that fits the extent; any other value picks the index
     * for that scale value. Only the extent's center is applied, not its corners.
     */
    public void setMapExtent(MapExtent extent, double scale) {
        if (extent == null) {
            throw new IllegalArgumentException("Extent cannot be a null value.");
        }
        int scaleIndex;
        if (scale == -1.0d) {
            scaleIndex = mapViewSettings.getScaleIndexForExtent(extent);
        } else {
            scaleIndex = mapViewSettings.getScaleIndexForScaleValue(scale);
        }
        // The buffer is wiped only when the settings report a change, so that old content is not
        // shown at the new position before tiles arrive; the invalidate below is sent either way.
        if (mapViewSettings.setMapCenterAndScaleIndex(extent.getCenter().x, extent.getCenter().y, scaleIndex)) {
            drawBackgroundOnMapBuffer();
            mapBufferNeedsRefresh = true;
        }
        if (mapCallbackEvent != null) {
            mapCallbackEvent.onMapInvalidateNeeded();
        }
    }

    /**
     * Deltas are in map units and are added to the current center.
     */
    public boolean moveMap(double deltaX, double deltaY) {
        MapPoint mapCenter = mapViewSettings.getMapCenter();
        return centerMapTo(mapCenter.x + deltaX, mapCenter.y + deltaY);
    }

    public boolean moveMapOnScreen(int deltaX, int deltaY) {
        // The Y offset is negated, so a downward screen delta moves the center the opposite way
        // along map Y.
        return moveMap(mapViewSettings.mapOffsetFromScreenOffset(deltaX), -mapViewSettings.mapOffsetFromScreenOffset(deltaY));
    }

    public int getMaxScaleIndex() {
        return mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
    }

    public int getMinLevelToDrawScaleBar() {
        return mapViewSettings.getMapReferenceSystem().getMinScaleDrawing();
    }

    public int getScaleIndex() {
        return mapViewSettings.getScaleIndex();
    }

    /**
     * Clamps to 0..max index; for example, -3 becomes 0, and with a maximum of 18 a request for 25
     * becomes 18. A redraw is marked only when the index actually changes.
     */
    public void setScaleIndex(int scaleIndex) {
        if (scaleIndex < 0) {
            scaleIndex = 0;
        } else if (scaleIndex > mapViewSettings.getMapReferenceSystem().getMaxScaleIndex()) {
            scaleIndex = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
        }
        if (mapViewSettings.getScaleIndex() != scaleIndex) {
            mapViewSettings.setScaleIndex(scaleIndex);
            mapBufferNeedsRefresh = true;
        }
    }

    public MapPoint getMapCenter() {
        return mapViewSettings.getMapCenter();
    }

    public void setMapBufferNeedsRefresh(boolean mapBufferNeedsRefresh) {
        this.mapBufferNeedsRefresh = mapBufferNeedsRefresh;
    }

    /**
     * When the settings reject the new center, false is returned and the refresh flag is left
     * alone.
     */
    public boolean centerMapTo(double x, double y) {
        if (!this.mapViewSettings.setMapCenter(x, y)) {
            return false;
        }
        this.mapBufferNeedsRefresh = true;
        return true;
    }

    public boolean setMapCenter(MapPoint mapPoint) {
        return centerMapTo(mapPoint.x, mapPoint.y);
    }

    /**
     * Converts the screen pixel to map coordinates and centers the map there.
     */
    public boolean setScreenCenter(int screenX, int screenY) {
        return setMapCenter(this.mapViewSettings.mapCoordsFromScreenCoords(screenX, screenY));
    }

    public MapViewSettings getMapViewSettings() {
        return mapViewSettings;
    }

    public void reloadTopVectorLayers(MetaDatabaseHelper database) {
        mainTileProvider.reloadTopVectorLayers(database, selectionLayerManager);
    }

    public boolean isMainTileProviderInitialized() {
        return mainTileProvider != null;
    }

    /**
     * Requires setMapView to have created settings first. It copies them onto the chosen reference
     * system, stops queued tile tasks, and clears caches without requesting a refresh, because
     * setMapExtent below handles that.
     */
    public void startMap(Context context, MetaDatabaseHelper database, MapExtent extent, double scale, int mapReferenceSystemIndex) {
        if (mapViewSettings == null) {
            throw new IllegalStateException("MapViewSettings were not initialized.");
        }
        mapViewSettings = new MapViewSettings(mapViewSettings, MapViewSettings.getMapReferenceSystem(mapReferenceSystemIndex));
        cancelTasksFromQueue();
        clearMeasurementCache(false);
        clearMemoryCache(false);
        initializeMainTileProvider(database);
        // Sub-components are started only on the first startMap; later calls only rebuild settings
        // and the provider.
        if (!isStartedComponent()) {
            startComponent(context);
        }
        // A null extent means the whole extent of the selected reference system.
        if (extent == null) {
            extent = mapViewSettings.getMapReferenceSystem().getMapExtent();
        }
        setMapExtent(extent, scale);
    }

    public void refreshViews(int layersType) {
        raiseOnMapChange(layersType);
        invalidateMapView();
    }

    /**
     * Returns false and does nothing when the same callback object is passed again, even if the
     * view differs.
     */
    public boolean setMapView(MapViewBase mapView, MapComponentCallbackEvent mapCallbackEvent, boolean refreshView) {
        if (MapComponent.this.mapCallbackEvent == mapCallbackEvent) {
            return false;
        }
        MapComponent.this.mapCallbackEvent = mapCallbackEvent;
        if (mapView != null) {
            float xdpi = mapView.getResources().getDisplayMetrics().xdpi;
            // An xdpi strictly between 0 and 1 is multiplied by 1000; for example, 0.16 becomes
            // 160.
            if (xdpi > 0.0f && xdpi < 1.0f) {
                xdpi *= 1000.0f;
            }
            // The buffer is reallocated only when width, height or dpi changed, yet it is wiped to
            // the background on every accepted call.
            if (setMapViewParameters(mapView.getWidth(), mapView.getHeight(), xdpi, appContext.getResources().getDisplayMetrics())) {
               setMapBufferBmp(mapViewSettings.canvasWidth, mapViewSettings.canvasHeight);
            }
            drawBackgroundOnMapBuffer();
        } else {
            // Removing the view makes isInitialized false, so runOnInitializedMap queues tasks
            // again and the buffer is dropped.
            mapViewSettings = null;
            setEmptyBufferBmp();
        }
        if (refreshView) {
            raiseOnMapViewChange(mapView);
        }
        return true;
    }

    /**
     * Returns true when settings were created or rebuilt. A rebuild goes through the copy
     * constructor, so existing state is carried over; identical size and dpi, compared exactly,
     * return false.
     */
    private boolean setMapViewParameters(int canvasWidth, int canvasHeight, float xDpi, DisplayMetrics displayMetrics) {
        if (mapViewSettings == null) {
            mapViewSettings = new MapViewSettings(xDpi, displayMetrics, canvasWidth, canvasHeight);
            return true;
        } else if (mapViewSettings.canvasHeight == canvasHeight && mapViewSettings.canvasWidth == canvasWidth && mapViewSettings.xdpi == xDpi) {
            return false;
        } else {
            mapViewSettings = new MapViewSettings(mapViewSettings, xDpi, displayMetrics, canvasWidth, canvasHeight);
            return true;
        }
    }

    private void raiseOnMapChange(int layersType) {
        for (OnMapChangeListener onMapChangeListener : onMapChangeListeners) {
            onMapChangeListener.onMapChange(layersType);
        }
    }

    private void raiseOnMapViewChange(MapViewBase mapView) {
        for (OnMapViewChangeListener onMapViewChangeListener : onMapViewChangeListeners) {
            onMapViewChangeListener.onMapViewChange(mapView);
        }
    }

    /**
     * The same listener can be added more than once and is then called once per entry;
     * unregistering removes a single entry.
     */
    public void registerOnMapChangeListener(OnMapChangeListener listener) {
        onMapChangeListeners.add(listener);
    }

    public void registerOnMapViewChangeListener(OnMapViewChangeListener listener) {
        onMapViewChangeListeners.add(listener);
    }

    public void unregisterOnMapChangeListener(OnMapChangeListener listener) {
        onMapChangeListeners.remove(listener);
    }

    public void unregisterOnMapViewChangeListener(OnMapViewChangeListener listener) {
        onMapViewChangeListeners.remove(listener);
    }

    /**
     * Returns false before setMapView. It throws InvalidExtentException when the reference
     * system's full extent does not contain the extent; with no reference system, that check is
     * skipped.
     */
    public boolean zoomToExtent(MapExtent extent) throws InvalidExtentException {
        if (!isInitialized()) {
            return false;
        }
        if (!(mapViewSettings.getMapReferenceSystem() == null || MapExtent.contains(mapViewSettings.getMapReferenceSystem().getFullExtent(), extent))) {
            throw new InvalidExtentException(extent);
        }
        setMapExtent(extent, -1.0d);
        if (mapCallbackEvent != null) {
            mapCallbackEvent.onMapInvalidateNeeded();
        }
        return true;
    }

    /**
     * With the MLAS config the forest data extent is used; otherwise the extent of the map data in
     * the database is used. A null or all-zero result falls back to the reference system's map
     * extent, and only the second branch reads the database.
     */
    public boolean zoomToFullExtent(MetaDatabaseHelper database) throws InvalidExtentException, SQLException {
        MapExtent mapExtent;
        if (isInitialized()) {
            if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext))) {
                mapExtent = LayerUtils.getForestDataExtent();
                if (mapExtent == null || mapExtent.isEqualZero()) {
                    mapExtent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
                }
            } else {
                mapExtent = LayerUtils.getMapDataExtent(database);
                if (mapExtent == null || mapExtent.isEqualZero()) {
                    mapExtent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
                }
            }
            return zoomToExtent(mapExtent);
        }
        return false;
    }
}
