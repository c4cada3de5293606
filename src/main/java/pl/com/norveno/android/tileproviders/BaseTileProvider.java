/*
 * Turns lists of tile URLs into draw callbacks and background worker tasks, on top of a
 * ThreadPoolExecutor. requestMissingTiles hands each list to a MissingTilesTask on a single-thread
 * executor. That task sends a callback for tiles it can draw from the layer cache or an optional
 * database cache, and passes the rest to the subclass's addWorkerTask. taskUrls holds the tile ids
 * of pending tasks under taskUrlsLock, and the callback handler is told when an id is added and
 * when the set becomes empty. Worker threads block in beforeExecute while paused. recycle tears
 * everything down once, and after that callbacks and new tasks are dropped.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 *
 * Base class for all tile providers -- processes tasks on background
 * threads and passes them to next receiver.
 *
 */
public abstract class BaseTileProvider extends ThreadPoolExecutor implements Recyclable {
	protected static final String tag  = "BaseTileProvider";
	protected static final byte[] EMPTY_TILE_DATA = new byte[] {0};
	static final boolean DEBUG = false;


	protected final Context appContext;
	/**
	 * Not assigned in this class; vector drawing reads style rules from it.
	 */
	protected MapLayerStyleHolder styleHolder;

	private boolean recycled = false;


	public interface OnTimeoutListener {
		void onServerTimeout(String provider, String type);

		void onServerUnreachable(String provider, String type);
	}

	protected final MapViewSettings mapViewSettings;
	protected final MapReferenceSystem mapRefSys;
	protected final int tileSize;
	protected final float xdpi;

	/**
	 * Guards taskUrls only, so adding tasks does not contend with getSynchronizationLock.
	 */
	protected final Object taskUrlsLock = new Object();


	private final Object missingTilesTaskLock = new Object();

	/**
	 * Guards recycled, the offline state and workQueue clearing; subclasses may return a different
	 * object.
	 */
	protected Object getSynchronizationLock() {
		return this; // Default behaviour is to use current instance as lock
	}

	/**
	 * Stays null when the constructor gets a cache size of 0; every cache method below then does
	 * nothing or returns false, null or -1.
	 */
	private LayerCache layerCache;
	/**
	 * A single thread, so MissingTilesTasks run one at a time in submit order.
	 */
	private final ExecutorService missingTaskExecutorService;
	/**
	 * Holds only the future from the latest submission, and recycleProvider cancels this one.
	 */
	private Future<?> missingTilesTask;

	/**
	 * The same queue object given to the superclass, kept so it can be cleared directly.
	 */
	private BlockingQueue<Runnable> workQueue;

	// Offline mode handling
	private boolean offlineModeFlag;
	/**
	 * Counts tries only while offline mode is on; reset whenever the mode actually changes.
	 */
	private int offlineConnectionTriesCounter;

	private ReentrantLock pauseLock;
	private Condition unpaused;
	private boolean pausedFlag;

	public TileProviderCallbackHandler callbackHandler;
	/**
	 * Tile ids (from getTileId) of tasks queued or running, used to refuse duplicates.
	 */
	private Set<Long> taskUrls;

	protected BaseTileProvider(Context appContext,
			int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler rejectedExecutionHandler,
			MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler,
			int layerCacheSize) {

		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, rejectedExecutionHandler);
		this.appContext = appContext;
		this.callbackHandler = callbackHandler;

		this.workQueue = workQueue;

		this.mapViewSettings = mapViewSettings;
		this.tileSize = mapViewSettings.tileSize;
		this.mapRefSys = mapViewSettings.getMapReferenceSystem();
		this.xdpi = mapViewSettings.xdpi;

		this.missingTaskExecutorService = Executors.newSingleThreadExecutor();

		if (layerCacheSize!=0) {
			this.layerCache = new LayerCache(layerCacheSize, mapViewSettings.tileSize);
		}

		this.offlineModeFlag = false;

		pauseLock = new ReentrantLock();
		unpaused = pauseLock.newCondition();
		pausedFlag = false;

		taskUrls = new HashSet<Long>();
	}

	/**
	 * Forgets all pending ids but leaves runnables in the executor queue; LAST_TASK_REMOVED is
	 * sent only when the set was not already empty.
	 */
	public void clearTasks() {
		boolean queueEmpty = false;
		synchronized (taskUrlsLock) {
			if(!taskUrls.isEmpty() ) {
				this.taskUrls.clear();
				queueEmpty = taskUrls.isEmpty();
			}
		}
		if(queueEmpty) {
			sendCallbackEmptyMessage(TileProviderCallbackHandler.What.LAST_TASK_REMOVED);
		}
	}

	public void clearWorkQueue() {
		synchronized (getSynchronizationLock()) {
			workQueue.clear();
		}
	}

	public int getAllTasksSize() {
		return getTasksSize();
	}

	public int getTasksSize() {
		// Read without taskUrlsLock, so the value may be stale under concurrency.
		return taskUrls.size();
	}

	/**
	 * Counts executor work (queued plus active threads), unlike getTasksSize, which counts tracked
	 * tile ids.
	 */
	public int getRealTasksSize() {
		return getQueue().size() + getActiveCount();
	}

	/**
	 * Splits a list of wanted tiles into tiles ready to draw and tiles that must be rendered or
	 * fetched by a worker.
	 */
	protected class MissingTilesTask implements Runnable {

		private List<TileUrl> tileUrls;

		public MissingTilesTask(List<TileUrl> tileUrls) {
			this.tileUrls = tileUrls;
		}

		@Override
		public void run() {
			List<TileUrl> urls = tileUrls;
			ArrayList<TileUrl> noHolderUrls = new ArrayList<TileUrl>(); // tiles that should be requested when there is no holder in a memory cache
			for (TileUrl url : urls) {
				// Example: for A, B, C with only A in the layer cache, noHolderUrls becomes B, C.
				if (!isTileInLayerCache(url)) {
					noHolderUrls.add(url);
				}
			}
			ArrayList<TileUrl> tilesToDraw = new ArrayList<TileUrl>(urls); // All tiles, that must be shown on map at current time
			ArrayList<TileUrl> tilesToRequest = new ArrayList<TileUrl>(noHolderUrls);// tiles that should be requested in general

			// Get from db cache
			TreeMap<TileUrl, JniBitmapHolder> dbHolders = getTilesFromDbCache(noHolderUrls);
			if(dbHolders!=null && !dbHolders.isEmpty()) {
				for (TileUrl url : dbHolders.keySet()) {
					JniBitmapHolder loadedHolder = dbHolders.get(url);
					// A key with a null holder marks a tile known to be empty; it is cached as
					// empty, not requested.
					if (loadedHolder == null) {
						putEmptyTileInCache(url);
					} else {
						putHolderInCache(url, loadedHolder);  // take loaded holders and put them into cache
					}
					// Tiles found in the database need no worker request.
					tilesToRequest.remove(url);
				}
			}
			// Example: with B found in the database and C not, tilesToRequest is C and tilesToDraw
			// is A, B.
			tilesToDraw.removeAll(tilesToRequest);  // Get rid of all tiles that will be requested from a server
			// The interrupt check lets recycleProvider's cancel(true) stop the task between
			// phases.
			if (!recycled && !Thread.currentThread().isInterrupted()){
				for (TileUrl url : tilesToDraw){
					sendCallbackUrlMessage(url);
				}
				// Request missing tiles
				if (!recycled && !Thread.currentThread().isInterrupted()){
					for (TileUrl url : tilesToRequest){
						addWorkerTask(url);
					}
				}
			}
		}
	}

	/**
	 * Hook for providers with a database cache; it gets only tiles missing from the layer cache.
	 */
	protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> noHolderUrls) {
		return null;  // if no db cache
	}

	/**
	 * Expected to queue work for one tile and return whether a new task was created.
	 */
	protected  abstract boolean addWorkerTask(TileUrl url);

	/**
	 * Each call submits a new task; earlier ones are not cancelled and still run in turn.
	 */
	public void requestMissingTiles(List<TileUrl> tileUrls) {
		synchronized (missingTilesTaskLock) {
			missingTilesTask = missingTaskExecutorService.submit(new MissingTilesTask(tileUrls));
		}
	}

	/** ---------- Layer Cache ---------- **/
	public boolean isTileInLayerCache(TileUrl url) {
		if (layerCache != null) {
			return layerCache.isTileInCache(url);
		} else {
			return false;
		}
	}


	public Bitmap getTileFromLayerCacheToTarget(TileUrl url, Bitmap target) {
		if (layerCache != null) {
			return layerCache.getToTarget(url, target);
		} else {
			return null;
		}
	}

	public boolean isTileInCacheAndEmpty(TileUrl url) {
		if (layerCache!=null) {
			return layerCache.isTileEmpty(url);
		} else {
			return false;
		}
	}

	public boolean isTileToDraw(TileUrl url) {
		if (layerCache!=null) {
			return layerCache.isTileToDraw(url);
		} else {
			return false;
		}
	}

	public void putBitmapInCache(TileUrl url, Bitmap bitmap) {
		if (layerCache != null) {
			layerCache.putBitmap(url, bitmap);
		}
	}

	public void putHolderInCache(TileUrl url, JniBitmapHolder holder) {
		if (layerCache != null) {
			layerCache.putHolder(url, holder);
		}
	}


	public void putEmptyTileInCache(TileUrl tileUrl) {
		if(layerCache!=null) {
			layerCache.putEmptyBitmap(tileUrl);
		}
	}

	/**
	 * Returns -1 when there is no layer cache.
	 */
	public double getLayerCacheSize() {
		return layerCache != null ? layerCache.getSize() : -1;
	}

	public void clearLayerCache() {
		if (layerCache != null) {
			layerCache.clear();
		}
	}
	/** --------------------------------- **/

	public void incrementOfflineConnectionTries() {
		synchronized (getSynchronizationLock()) {
			if (offlineModeFlag) {
				offlineConnectionTriesCounter++;
			}
		}
	}

	public boolean isOfflineMode() {
		return offlineModeFlag;
	}

	public boolean isPaused() {
		return pausedFlag;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	public boolean isTaskInQueue(TileUrl url) {
		// Read without taskUrlsLock.
		return taskUrls.contains(url.getTileId());
	}


	/**
	 * Returns true only when the id was newly added; the callback is sent outside the lock to keep
	 * it short.
	 */
	protected boolean putTaskIfNotInQueue(TileUrl url) {
		Long urlId = url.getTileId();
		/*
		 * Lock is used to avoid adding same task twice. Setting global
		 * synchronization lock object every time we add a task is not
		 * recommended. Following lock avoid unwanted blocking.
		 */
		synchronized (taskUrlsLock) {
			if (recycled || taskUrls.contains(urlId)) {
				return false;
			}
			taskUrls.add(urlId);
		}
		sendCallbackEmptyMessage(TileProviderCallbackHandler.What.NEW_TASK_ADDED);
		return true;
	}

	@Override
	public final void recycle() {
		boolean recycledAlready = true;
		// Reading and setting the flag under one lock makes recycleProvider run at most once, even
		// with concurrent calls.
		synchronized (getSynchronizationLock()) {
			recycledAlready = recycled;
			recycled = true;
		}
		if (!recycledAlready) {
			recycleProvider();
		}
	}

	/**
	 * shutdownNow interrupts workers and drains the queue, the handler is dropped so later
	 * callbacks are skipped, then the pending MissingTilesTask is cancelled with interrupt and its
	 * executor stopped.
	 */
	protected void recycleProvider() {
		clearLayerCache();
		this.shutdownNow();
		this.callbackHandler = null;
		synchronized (missingTilesTaskLock) {
			if (missingTilesTask != null) {
				if (!missingTilesTask.isDone())
					missingTilesTask.cancel(true);
				missingTilesTask = null;
			}
			if (missingTaskExecutorService != null) {
				missingTaskExecutorService.shutdown();
			}
		}

		synchronized (taskUrlsLock) {
			this.taskUrls.clear();
		}
		this.workQueue.clear();
	}

	public void removeTasksFromWorkQueue() {
		getQueue().removeAll(workQueue);
		clearTasks();
	}

	public abstract String getProviderType();
	protected abstract String getUrlMapType();

	/**
	 * The unlocked contains check avoids taking the lock for unknown ids; the recheck inside the
	 * lock handles a concurrent removal. LAST_TASK_REMOVED is sent only when this removal empties
	 * the set.
	 */
	public void removeTask(TileUrl tileUrl) {
		Long tileId = tileUrl.getTileId();
		boolean queueEmpty = false;
		if (taskUrls.contains(tileId)) {
			synchronized (taskUrlsLock) {
				if (taskUrls.contains(tileId)) {
					taskUrls.remove(tileId);
					queueEmpty = getAllTasksSize() == 0;
				}
			}
		}
		if (queueEmpty) {
			sendCallbackEmptyMessage(TileProviderCallbackHandler.What.LAST_TASK_REMOVED);
		}
	}

	public void setOfflineMode(boolean offlineModeFlag) {
		synchronized (getSynchronizationLock()) {
			// Resetting the counter only on a real change keeps repeated calls from wiping it.
			if (this.offlineModeFlag != offlineModeFlag) {
				offlineConnectionTriesCounter = 0;
				this.offlineModeFlag = offlineModeFlag;
			}
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			while(pausedFlag) {
				unpaused.await();
			}
		} catch (InterruptedException e) {
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * Running tasks are not stopped; only tasks that have not yet started wait.
	 */
	public void pause() {
		pauseLock.lock();
		try {
			pausedFlag = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			pausedFlag = false;
			// Wakes every worker blocked in beforeExecute.
			unpaused.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	protected void sendCallbackUrlMessage(TileUrl tileUrl) {
		if (callbackHandler != null && !isRecycled()) {
			// Every ready tile is announced with TILE_UPDATED_IN_DB_CACHE and the provider type,
			// including tiles taken from the layer cache.
			callbackHandler.sendMessage(getProviderType(), TileProviderCallbackHandler.What.TILE_UPDATED_IN_DB_CACHE,tileUrl);
		}
	}

	protected void sendCallbackEmptyMessage(int message) {
		if (callbackHandler != null && !isRecycled()) {
			// Empty and payload messages are labelled with the shared tag, not the provider type.
			callbackHandler.sendEmptyMessage(tag, message);
		}
	}

	protected void sendCallbackMessageWithPayload(int message, Object payload) {
		if (callbackHandler != null && !isRecycled()) {
			callbackHandler.sendMessageWithPayload(tag, message, payload);
		}
	}

	public boolean wereAnyOfflineConnectionTries() {
		return offlineConnectionTriesCounter > 0;
	}

	protected static int convertAlphaValue(int layerAlpha) {
		// Maps a percentage to 0–255: 50 gives 0.5 * 255 = 127.5, truncated to 127, and 100 gives
		// 255.
		return (int) ((layerAlpha / 100f) * 255);
	}
}
