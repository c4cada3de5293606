/*
 * executeTool reads the current centre and either jumps straight to the target or starts a
 * background thread that moves the centre a fraction further every scrollStepTime milliseconds.
 * The thread always calls finish when it stops, and recycleTool interrupts it so that a recycled
 * tool stops scrolling.
 */
package pl.com.norveno.android.mapview.maptools;

import android.util.Log;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Moves the map centre to a point in map coordinates (the GPS position while tracking) in even
 * steps over the given duration; with no duration it jumps there.
 */
public class ScrollGpsTrackingTool extends NavigationMapToolBase {

	private static final int scrollStepTime = 30;

	private final double targetX;
	private final double targetY;
	/**
	 * Zero by default, which makes execution a jump.
	 */
	private int durationMillis = 0;
	private Thread scrollTask = null;

	public ScrollGpsTrackingTool(float x, float y) {
		super(MapToolType.SCROLL_MAP);
		this.targetX = x;
		this.targetY = y;
	}

	public void setDurationMillis(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	@Override
	protected void executeTool() {
		final MapComponent mapComponent = getMapComponent();
		final MapPoint start = mapComponent.getMapCenter();
		// For example, 300 ms gives 10 steps of 30 ms. Anything under 60 ms gives at most one step
		// and jumps instead.
		final int steps = durationMillis / scrollStepTime;
		if (steps <= 1) {
			mapComponent.centerMapTo(targetX, targetY);
			invalidateMapView();
			finish();
			return;
		}
		final double startX = start.x;
		final double startY = start.y;
		scrollTask = new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 1; i <= steps; i++) {
						try {
							Thread.sleep(scrollStepTime);
						} catch (InterruptedException e) {
							Log.e(tag, "InterruptedException: " + e.getMessage());
							return;
						}
						if (isRecycled()) {
							return;
						}
						// Linear interpolation from the centre read at execution; at i equal to
						// steps, part is 1 and the map lands exactly on the target.
						double part = (double) i / steps;
						mapComponent.centerMapTo(startX + (targetX - startX) * part, startY + (targetY - startY) * part);
						invalidateMapView();
					}
				} finally {
					// Placed in finally, so finish runs after the last step, an interrupt or a
					// recycle.
					finish();
				}
			}
		};
		scrollTask.start();
	}

	@Override
	protected void recycleTool() {
		// The field is read once, so clearing it and interrupting use the same thread. The thread
		// is never interrupted from itself.
		Thread task = scrollTask;
		scrollTask = null;
		if (task != null && task.isAlive() && task != Thread.currentThread()) {
			task.interrupt();
		}
	}
}
