package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public abstract class MapToolBase implements MapTool {

	public static final String TOOL_CLASS = "toolClass";
	
	protected final String tag;

	private boolean recycled = false;

	private MapToolStatus status;

	private MapComponent mapComponent = null;

	private OnStatusChangeListener onStatusChangeListener;

	private MapComponent.OnMapChangeListener mapComponentOnMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int changeStatus) {
			MapToolBase.this.onMapChange(changeStatus);
		}
	};

	private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapViewBase newMapView) {
			MapToolBase.this.onMapViewChange(newMapView);
		}
	};
	
	private MapViewBase mapView;

	// if we have saved state while we didn't have a link to MapComponent
	private Bundle preservedState;

	protected MapToolBase() {
		tag = this.getClass().getSimpleName();
		status = MapToolStatus.READY;
	}

	protected MapToolBase(Bundle stateToRestore) {
		this();
		preserveState(stateToRestore);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(TOOL_CLASS, this.getClass().getName());
	}

	protected MapViewBase getMapView() {
		return mapView;
	}

	public void attachMapView(MapViewBase mapView) {
        this.mapView = mapView;
    }

	/**
	 * Execute should be called inside some control that is attached to Window and executed only when some starter method is invoked (like in OnClickListener on push
	 * button)
	 */
	@Override
	public final void execute(MapComponent mapComponent) {
		// The status check and the registration happen as one step, so two concurrent execute
		// calls cannot both move a READY tool to EXECUTING.
		synchronized (this) {
			if (mapComponent != null) {
				if (status == MapToolStatus.READY) {
					this.mapComponent = mapComponent;
					mapComponent.registerOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
					mapComponent.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
					setStatus(MapToolStatus.EXECUTING);
				} else {
					throw new IllegalStateException("This tool has status different from READY and PAUSED: " + status.toString());
				}
			} else {
				throw new IllegalArgumentException("Tool container cannot be a null value!");
			}
		}
		// This runs outside the lock, after the status is EXECUTING, so a subclass already sees
		// getMapComponent() set here.
		executeTool();
		
		// State captured before the tool had a MapComponent is applied only after executeTool, and
		// only once.
		if(preservedState != null) {
			onRestoreInstanceState(preservedState);
			preservedState = null;
		}
	}

	/**
	 * This method should prepare the tool to be run.
	 */
	protected abstract void executeTool();

	/**
	 * This method should stop the tool
	 */
	protected void finishTool() {
		// implement is subclass
	}

	@Override
	public final void finish() {

		// finish can be called more than once, but finishTool and recycle run only the first time.
		if (status == MapToolStatus.FINISHED) {
			return;
		}

		finishTool();
		setStatus(MapToolStatus.FINISHED);
		recycle();
	}

	protected MapComponent getMapComponent() {
		return mapComponent;
	}

	/**
	 * This method can be used to invalidate map view.
	 * 
	 * Will return <code>false</code> when tool is not registered or details of invalidation can be found in <a href=
	 * "https://developer.android.com/reference/android/view/View.html#invalidate()" > Android documentation</a>. <br>
	 * Tool should be registered when {@link #execute(MapComponent)} has completed normally and {@link #finish()} has not been invoked.
	 * @return <code>true</code> if tool is registered and invalidate call has been processed,
	 * 	otherwise false
	 */
	protected boolean invalidateMapView() {
		if (mapComponent != null) {
			return mapComponent.invalidateMapView();
		}
		return false;
	}
	
	/**
	 * Same as {@link #invalidateMapView()} tool's method with addition to refresh layers data.
	 * @return Return <code>true</code> if tool is registered and refresh-invalidate call has 
	 * been processed, otherwise false
	 */
	protected boolean refreshMapView() {
		if (mapComponent != null) {
			// refresh data
			mapComponent.setMapBufferNeedsRefresh(true);
			// force redraw
			return mapComponent.invalidateMapView();
		}
		return false;
	}

	@Override
	public MapToolStatus getStatus() {
		return status;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * DON'T OVERRIDE THIS METHOD! WORKS AS TEMPLATE METHOD
	 */
	@Override
	public final void recycle() {
		// recycled is set before the subclass cleanup runs. The listeners are removed afterwards,
		// so getMapComponent() is still usable inside recycleTool.
		recycled = true;
		recycleTool();
		synchronized (this) {
			if (mapComponent != null) {
				mapComponent.unregisterOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
				mapComponent.unregisterOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
				mapComponent = null;
			}
		}
	}

	/**
	 * override this in subclasses
	 */
	protected void recycleTool() {
	}
	
	protected void onMapViewChange(MapViewBase newMapView) {
		
	}
	
	protected void onMapChange(int type) {
		// do nothing. implement this method in subclasses
	}

	protected void onRestoreInstanceState(Bundle restoredState) {
	}
	
	@Override
	public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
		this.onStatusChangeListener = onStatusChangeListener;
	}

	public void drawOnMapView(Canvas canvas, Paint paint){
		// leave empty, this will be implemented in subclasses
		
	}

	
	@Override
	public boolean isNavigationToolAllowed(MapToolType type) {
		return true;
	}

	protected void preserveState(Bundle stateToRestore) {
		preservedState = stateToRestore;
	}
	
	private void setStatus(MapToolStatus status) {
		// Repeating the same status does not notify the listener.
		if (this.status != status) { // ignore status set to the same value
			this.status = status;
			if(this.onStatusChangeListener != null) {
				this.onStatusChangeListener.onStatusChange(this);
			}			
		}

	}	
	
}
