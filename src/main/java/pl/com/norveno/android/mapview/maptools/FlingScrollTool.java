/*
 * Plays a fling of the map on a background thread after a swipe. A Scroller is flung from (0,0)
 * with the given velocity, bounded to 1.5 canvas sizes each way. Every 18 ms the thread moves the
 * map by the difference between the scroller's position and the total already applied. A down
 * touch or recycling stops it by setting cancelled and force-finishing the scroller, and recycling
 * also interrupts the thread. The thread finishes the tool however it ends.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

public class FlingScrollTool extends NavigationMapToolBase implements View.OnTouchListener {

    private final static boolean DEBUG = false;

    /**
     * time in [millis] between two subsequent scroll steps
     */
    private static final int FLING_STEP_TIME = 18;

    /**
     * Initial fling velocity, passed as is to Scroller.fling, which takes pixels per second.
     */
    private Point velocityVector;

    /**
     * Set by cancelTool and never cleared. onTouch and the animation thread check it before each
     * step.
     */
    private boolean cancelled = false;

    public FlingScrollTool(Point velocityVector) {
        super(MapToolType.PAN);
        this.velocityVector = velocityVector;
    }

    protected void cancelTool() {
        cancelled = true;
        synchronized (this) {
            if (null != scroller && !scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }
    }

    private FlingAnimationTask flingTask = null;
    private Scroller scroller = null;

    @Override
    protected void executeTool() {
        synchronized (this) {
            getMapComponent().cancelTasksFromQueue();
            scroller = new Scroller(getMapComponent().getAppContext());
            flingTask = new FlingAnimationTask();
            flingTask.start();
        }
    }

    @Override
	public boolean isNavigationToolAllowed(MapToolType tool) {
		// While the fling runs, this refuses tools whose type matches the SCROLL_TOUCH/PAN mask.
		return !tool.isFlagInMask(MapToolType.createMask(MapToolType.SCROLL_TOUCH, MapToolType.PAN));
	}

    @Override
    protected void recycleTool() {
        cancelTool();
        synchronized (this) {
            if (null != flingTask) {
                // Interrupting wakes the thread from its sleep, and it returns through the
                // InterruptedException branch.
                if (flingTask.isAlive() && !flingTask.isInterrupted()) {
                    flingTask.interrupt();
                }
                flingTask = null;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // After cancellation or recycling, events pass on to others. Before that, every event is
        // consumed, and a down stops the fling.
        if (isRecycled() || cancelled) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            stopFlingScroll();
        }
        return true;
    }

    private void stopFlingScroll() {
        cancelTool();
    }

    private class FlingAnimationTask extends Thread {

        @Override
        public void run() {
            try {
                if (isRecycled() || FlingScrollTool.this.cancelled) {
                    return;
                }
                final MapComponent mapComponent = getMapComponent();
                final MapViewSettings settings = mapComponent.getMapViewSettings();
                final int canvasWidth = settings.canvasWidth;
                final int canvasHeight = settings.canvasHeight;
                // Positions are relative to the fling start. For a 1080 px wide canvas, x stays
                // within -1620 to 1620.
                scroller.fling(0, 0, velocityVector.x, velocityVector.y, (int) (-1.5f * canvasWidth), (int) (1.5f * canvasWidth),
                        (int) (-1.5f * canvasHeight), (int) (1.5f * canvasHeight));

                /**
                 * to calculate offsets in scroller to get shift from last call
                 */
                final Point lastPos = new Point(0, 0);
                final Point offsetToNewPos = new Point();

                /**
                 * while scroller can actually scrollTo next position, try
                 * to do so
                 */
                while (scroller != null && scroller.computeScrollOffset()) {
                    try {
                        Thread.sleep(FLING_STEP_TIME);
                    } catch (InterruptedException e) {
                        Log.e(tag, "run(): " + e.getMessage());
                        return;
                    }
                    if (isRecycled() || cancelled) {
                        return;
                    }
                    // Scroller positions are absolute while moveMapOnScreen takes a shift, so only
                    // the delta is applied: positions 30 then 55 give moves of 30 then 25.
                    offsetToNewPos.set(scroller.getCurrX() - lastPos.x, scroller.getCurrY() - lastPos.y);
					mapComponent.moveMapOnScreen(offsetToNewPos.x, offsetToNewPos.y);
                    invalidateMapView();
					lastPos.x += offsetToNewPos.x;
					lastPos.y += offsetToNewPos.y;
                }

                /**
                 * scroller couldn't actually scrollTo further
                 * ensure that by offsetting to the same ultimate position
                 */
                if (isRecycled() || cancelled) {
                    return;
                }
                // Applies whatever distance remains once the scroller reports no further steps.
                offsetToNewPos.set(scroller.getCurrX() - lastPos.x, scroller.getCurrY() - lastPos.y);
				mapComponent.moveMapOnScreen(offsetToNewPos.x, offsetToNewPos.y);
                invalidateMapView();
			} finally {
				// Runs on every exit path, including early returns and interruption.
				finish();
			}
        }
    }
}
