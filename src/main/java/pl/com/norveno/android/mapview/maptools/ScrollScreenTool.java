/*
 * Scrolls the map by a fixed screen distance as a short animation. executeTool cancels queued map
 * tasks, creates a Scroller and starts a worker thread. The thread starts the scroll, wakes every
 * 30 ms and moves the map by the change since the last step, then applies any remainder and always
 * calls finish(). The tool's own monitor guards scroller and scrollTask, which cancelTool and
 * recycleTool change from other threads.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Realizuje scrollowanie podgladu mapy
 * 
 */
public class ScrollScreenTool extends NavigationMapToolBase {
	private static final boolean DEBUG = false;
	private static final int durationMillisDefault = 240;
	private static final int scrollStepTime = 30;

	private final Point distanceOnScreen;

	private Scroller scroller = null;
	private ScrollAnimationTask scrollTask = null;

	public ScrollScreenTool(float x, float y) {
		super(MapToolType.SCROLL_TOUCH);
		// The cast truncates, so a 10.7 by -3.9 distance scrolls 10 by -3 pixels.
		distanceOnScreen = new Point((int) x, (int) y);
	}

	protected void cancelTool() {
		synchronized (this) {
			if (scroller != null && !scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}
	}

	@Override
	protected void recycleTool() {
		cancelTool();
		synchronized (this) {
			if (scroller != null) {
				scroller = null;
				if (scrollTask != null) {
					if (scrollTask.isAlive() && !scrollTask.isInterrupted()) {
						// Interrupting wakes the worker from its sleep, which makes it return;
						// finish() still runs from its finally block.
						scrollTask.interrupt();
					}
					scrollTask = null;
				}
			}
		}
	}

	@Override
	protected void executeTool() {
		synchronized (this) {
			getMapComponent().cancelTasksFromQueue();
			scroller = new Scroller(getMapComponent().getAppContext());
			scrollTask = new ScrollAnimationTask();
			scrollTask.start();
		}
	}
	
	private class ScrollAnimationTask extends Thread {
		@Override
		public void run() {
			try {
				// Locks the tool itself, not the thread object, so this excludes
				// cancelTool and recycleTool.
				synchronized (ScrollScreenTool.this) {
					if (isRecycled() || scroller == null){
						return;
					}
					scroller.startScroll(0, 0, distanceOnScreen.x,
							distanceOnScreen.y, durationMillisDefault);
				}
				Point currentDistance = new Point(0, 0);
				Point delta = new Point();
				MapComponent mapComponent = getMapComponent();
				while (!isRecycled()) {
					try {
						Thread.sleep(scrollStepTime);
					} catch (InterruptedException e) {
						Log.e(tag, "InterruptedException: " + e.getMessage()); //$NON-NLS-1$
						return;
					}
					synchronized (ScrollScreenTool.this) {
						if (isRecycled() || scroller == null){
							return;
						}
						if (!scroller.computeScrollOffset()){
							break;
						}

						// The scroller reports positions measured from the start, so only the
						// change since the last step is applied; positions 35 then 80 give deltas
						// 35 and 45.
						delta.set(scroller.getCurrX() - currentDistance.x, 
								scroller.getCurrY() - currentDistance.y);
					}
					// The map is moved and redrawn outside the lock, so cancelTool and recycleTool
					// need not wait on map work.
					mapComponent.moveMapOnScreen(delta.x, delta.y);
					currentDistance.x += delta.x;
					currentDistance.y += delta.y;
					invalidateMapView();
				}
				
				// apply the remaining offset once the scroll animation has ended
				synchronized (ScrollScreenTool.this) {
					if (isRecycled() || scroller == null){
						return;
					}
					delta.set(scroller.getCurrX() - currentDistance.x, 
							scroller.getCurrY() - currentDistance.y);
				}
				mapComponent.moveMapOnScreen(delta.x, delta.y);
				invalidateMapView();
			} finally {
				finish();
			}
		}
	}
}
