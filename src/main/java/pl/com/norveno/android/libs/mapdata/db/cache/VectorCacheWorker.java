/*
 * Saves vector tiles into VectorDatabaseCache off the caller's thread through one shared executor,
 * skipping tiles already stored for that layer.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class VectorCacheWorker {
	
	private static final String TAG = VectorCacheWorker.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * One worker thread and room for 40 waiting tasks. When the queue is full, a new save evicts
	 * the oldest waiting one, so under load older saves are dropped without notice.
	 */
	private static final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, 
			new LinkedBlockingQueue<Runnable>(40), new ThreadPoolExecutor.DiscardOldestPolicy());
	
	private static class SaveToDatabaseTask implements Runnable {
		private final int layerId;
		private final TileUrl tileUrl;
		private final JniBitmapHolder holder;
		
		public SaveToDatabaseTask(int layerId, TileUrl tileUrl, JniBitmapHolder holder) {
			this.layerId = layerId;
			this.tileUrl = tileUrl;
			this.holder = holder;
		}

		@Override
		public void run() {
			// holder is the copy made when the save was queued, so the caller may free or reuse the
			// original; the copy is always freed here, even when the save fails.
			if (holder != null) {
				try {
					// The check and the insert both run on the single worker thread, so two saves
					// of the same tile queued here store it once.
					if (!VectorDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
						VectorDatabaseCache.getInstance().addHolderToDB(tileUrl, layerId, holder);
					}
				} finally {
					holder.freeBitmap();
				}
			}
		}
		
	}
	
	private static class SaveEmptyToDatabaseTask implements Runnable {
		private final int layerId;
		private final TileUrl tileUrl;
		
		public SaveEmptyToDatabaseTask(int layerId, TileUrl tileUrl) {
			this.layerId = layerId;
			this.tileUrl = tileUrl;
		}
		
		@Override
		public void run() {
			// Calls addEmptyTileToDB only when no entry exists yet for this tile and layer.
			if (!VectorDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
				VectorDatabaseCache.getInstance().addEmptyTileToDB(tileUrl, layerId);
			}
		}
		
	}
	
	public synchronized static void saveToDatabase(int layerId, TileUrl tileUrl, JniBitmapHolder holder) {
		// The clone is taken on the caller's thread before queueing, so it reflects the bitmap at
		// call time; a null holder fails here rather than in the worker.
		executor.execute(new SaveToDatabaseTask(layerId, tileUrl, holder.clone()));
	}
	
	public synchronized static void saveEmptyTileToDatabase(int layerId, TileUrl tileUrl) {
		executor.execute(new SaveEmptyToDatabaseTask(layerId, tileUrl));
	}

}
