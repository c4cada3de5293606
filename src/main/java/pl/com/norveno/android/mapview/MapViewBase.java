/*
 * Abstract FrameLayout base for a map screen. It inflates a subclass layout and wires touch
 * gestures, zoom buttons, a map tool executor, an info panel and overlay drawings around the
 * shared MapComponent singleton. Setup waits until the view has a non-zero size: resume either
 * initializes at once or installs a layout listener, which calls lateInitializationWrapper to mark
 * the view initialized, apply saved state, start map loading and run queued hooks. onDraw paints
 * the map, the executing tools and the overlays, and any invalidation that arrives mid-draw is
 * deferred and reposted once. Local broadcasts whose actions start with "mapView:" trigger
 * refresh, zoom or a progress dialog, and recycle tears all of this down.
 */
package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.SQLException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.graphics.ColorMatrixHelper;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ActionBarProgressDisplay;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItemListFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.controls.GestureAndDoubleTapListener;
import pl.com.norveno.android.mapview.controls.MapTouchListener;
import pl.com.norveno.android.mapview.controls.TouchDelegator;
import pl.com.norveno.android.mapview.controls.ZoomToolWrapper;
import pl.com.norveno.android.mapview.delegates.ZoomButtonGUIManager;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.InfoPanelView;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.DrawMapInBackgroundMode;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolStatus;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;
import pl.com.norveno.android.view.ActionBarHelper;

public abstract class MapViewBase extends FrameLayout implements Recyclable {
	private static final String TAG = MapViewBase.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Receives the raw long-press event that raiseOnLongPressPointEvent forwards; that method
	 * drops it while a custom map tool is executing.
	 */
	public interface OnLongPressPointListener {
		public void onLongPress(MotionEvent e);
	}

	/**
	 * This interface allows map view internals to perform initialization after
	 * main map view values are initialized (size, context....). Hooks are run once
	 * the map view is initialized, or immediately if it already is.
	 */
	public interface LateInitializationHook {
		public void lateInitialization();
	}
	
	/**
	 * This class represents View.OnClickListener and View.OnLongClickListener. By default
	 * main click method onClick does nothing!
	 *
	 */
	protected class MapButtonAnyClickListener implements OnClickListener, OnLongClickListener {

		@Override
		public void onClick(View view) {
			// do nothing
		}

		/**
		 * By default onLongClick always consume action.
		 */
		@Override
		public boolean onLongClick(View view) {
			return true;
		}

	}

	/**
	 * Combines the click and long-click interfaces, so one object can serve both roles on a map
	 * button.
	 */
	public interface MapButtonClickListener extends View.OnClickListener, View.OnLongClickListener {
	};

	/**
	 * Only one listener is held; setting a new one replaces the old, and null makes long presses
	 * go nowhere.
	 */
	private OnLongPressPointListener longPressPointListener = null;

	/**
	 * Set once by recycle; the component callbacks and onDraw check it so that work arriving after
	 * teardown is dropped.
	 */
	protected boolean recycled = false;

	/**
	 * Called twice from the constructor, for inflation and as the executor key, so it must return
	 * a constant that does not rely on subclass fields, which are still unset while the base
	 * constructor runs.
	 */
	protected abstract int getLayoutResource();

	/**
	 * Taken from the constructor context by a cast, so the view must be created with an
	 * AppCompatActivity or construction throws ClassCastException.
	 */
	protected final AppCompatActivity activity;

	/**
	 * Starts true, so invalidateView does nothing until the first resume.
	 */
	private boolean paused = true;

	/**
	 * Last applied busy state, letting setBusyProgressVisible skip UI work when the value repeats.
	 */
	private boolean busyProgressVisible = false;

	/**
	 * Null when no filter is chosen; otherwise it carries the color matrix passed to every map and
	 * tool draw call.
	 */
	private Paint colorFilterPaint = null;
	private MapViewColorFilter colorFilter = MapViewColorFilter.NO_FILTER;

	/**
	 * True while onDraw runs; invalidateView reads it from any thread to decide whether to redraw
	 * now or defer.
	 */
	private AtomicBoolean drawingMode = new AtomicBoolean(false);

	/**
	 * Guarded by this object's monitor in invalidateView and at the end of onDraw; it records that
	 * redraw requests came in during a draw, so exactly one follow-up frame is posted.
	 */
	private boolean triggerInvalidateAfterDrawing = false;

	/**
	 * Written only in lateInitializationWrapper under the same lock that addLateInitializationHook
	 * uses, so a hook is either queued before the drain or run directly.
	 */
	private boolean isInitialized = false;

	/**
	 * Saved state held back until initialization, then applied once and cleared.
	 */
	private Bundle restoredStateBundle = null;

	/**
	 * A stack, so queued hooks run in reverse order: hooks A then B added before initialization
	 * run as B, then A.
	 */
	protected final Stack<LateInitializationHook> lateInitializationHooks;

	final protected MapComponent mapComponent;

	/**
	 * Passed to mapComponent.setMapView; its callbacks may arrive off the UI thread, so toasts and
	 * progress changes are posted with runOnUiThread.
	 */
	protected MapComponentCallbackEvent mapCallbackEventHandler = new MapComponentCallbackEvent() {

		@Override
		public void onMapProgressUpdate(final boolean isBusy) {
			if (recycled) {
				return;
			}
			activity.runOnUiThread(new RunnableWithParam<Boolean>(isBusy) {

				@Override
				public void run() {
					setBusyProgressVisible(isBusy);
				}
			});
			// Only the end of busy work triggers a redraw; becoming busy just shows the indicator.
			// invalidateView itself picks postInvalidate when called off the UI thread.
			if (!isBusy) {
				invalidateView();
			}
		};

		@Override
		public void onMapInvalidateNeeded() {
			if (recycled) {
				return;
			}
			invalidateView();
		};

		@Override
		public void onMessageShow(final Object msg) {
			if (recycled) {
				return;
			}
			activity.runOnUiThread(new RunnableWithParam<Object>(msg) {
				@Override
				public void run() {
					// Only tile provider message payloads are shown: the string resource is
					// formatted with its params into a long toast, and other message types are
					// ignored.
					if (msg instanceof TileProviderCallbackHandler.MessagePayload) {
						TileProviderCallbackHandler.MessagePayload mp = (TileProviderCallbackHandler.MessagePayload) msg;
						Toast toast = Toast.makeText(activity, activity.getString(mp.stringResource.intValue(), mp.messageParams), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});

		};
	};

	/**
	 * Every map change, whatever its changeType, just refreshes the zoom buttons' enabled state.
	 */
	private final MapComponent.OnMapChangeListener onMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int changeType) {
			updateMapViewControlsState();
		}
	};
	
	/**
	 * Registered in the constructor for five actions on the process-wide LocalBroadcastManager and
	 * unregistered in recycle.
	 */
	private BroadcastReceiver mapViewBaseListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Actions without the "mapView:" prefix are ignored before any comparison.
			if(!intent.getAction().startsWith("mapView:")){
				return;
			}
			
			// Includes all the events associated with drawings over mapview
			if ("mapView:refreshView".equals(intent.getAction())) {
				invalidateView();
			} else if ("mapView:zoomToFullExtent".equals(intent.getAction())){
				zoomToFullExtent();
			}else if ("mapView:showProgressDialog".equals(intent.getAction())) {
				String text = intent.getStringExtra("message");
				ProgressInfoDialogFragment.showDialog(activity, text);
			} else if ("mapView:hideProgressDialog".equals(intent.getAction())) {
				ProgressInfoDialogFragment.hideDialog(activity);
			} else if ("mapView:zoomTo1KmExtent".equals(intent.getAction())){
				// With a "centerPoint" PointF extra the zoom is centered on its x and y; without
				// it the no-argument variant passes 0 and 0.
				if(intent.hasExtra("centerPoint")){
					PointF centerPoint = intent.getParcelableExtra("centerPoint");
					zoomInToOneKilometer(centerPoint.x, centerPoint.y);
				} else
					zoomInToOneKilometer();
			}
				
		}

	};

	/**
	 * Used as top padding of the visible map layout, so map content starts below the action bar.
	 */
	protected final int actionBarHeight;
	
	private InfoPanelManager infoPanelManager;
	protected final MapViewDrawingContainer mapViewDrawings;
	private final MapViewScaleDrawing mapViewScaleDrawing;
	private final ZoomToolWrapper zoomToolWrapper;
	private final ZoomButtonGUIManager zoomButtonGUIManager;

	private final MapToolExecutor mapToolExecutor;

	private final TemporalMapLayerCollection temporalLayers;
	/**
	 * The thread that constructs the view; invalidateView compares against it to choose invalidate
	 * or postInvalidate.
	 */
	protected final Thread uiThread = Thread.currentThread();

	private final ProgressBar busyProgress;

	private MapTouchListener onTouchListenerContainer;

	protected LocalBroadcastManager localBroadcastManager;
	
	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		activity = (AppCompatActivity) context;
		mapComponent = MapComponent.getInstance();
		lateInitializationHooks = new Stack<MapViewBase.LateInitializationHook>();
		// Inflation must come first, because every findViewById below looks up ids from the
		// subclass layout.
		inflate(context, getLayoutResource(), this);
		
		actionBarHeight = ActionBarHelper.getActionBarHeight(context);
		final RelativeLayout mapVisibleLayout = this.findViewById(R.id.map_view_mapVisibleLayout);
		mapVisibleLayout.setPadding(0, actionBarHeight, 0, 0);

		zoomButtonGUIManager = new ZoomButtonGUIManager(this);
		// The layout resource id is passed to the executor as a string.
		mapToolExecutor = new MapToolExecutor(this, mapComponent, String.valueOf(getLayoutResource()));
		temporalLayers = new TemporalMapLayerCollection(mapComponent);
		busyProgress = findViewById(R.id.map_view_busyProgress);
		// FrameLayout, like other ViewGroups, skips onDraw by default; without this call none of
		// the map drawing would run.
		this.setWillNotDraw(false);

		// One TouchDelegator is shared by the gesture listener and the touch listener container,
		// so both act on the same delegation state.
		TouchDelegator touchDelegator = new TouchDelegator();
		GestureAndDoubleTapListener gestureAndDoubleTapListener = new GestureAndDoubleTapListener(context, this, mapComponent, touchDelegator);
		final GestureDetector gd = new GestureDetector(context, gestureAndDoubleTapListener);
		gd.setOnDoubleTapListener(gestureAndDoubleTapListener);
		gd.setIsLongpressEnabled(true);

		onTouchListenerContainer = new MapTouchListener(this, mapComponent, touchDelegator, gd);
		this.setOnTouchListener(onTouchListenerContainer);

		mapViewDrawings = new MapViewDrawingContainer();
		mapViewScaleDrawing = new MapViewScaleDrawing(getContext());
		
		InfoPanelView infoPanelView = this.findViewById(R.id.map_info_panel);
		infoPanelManager = new InfoPanelManager(infoPanelView, getContext());

		// Paired with the unregister call in recycle, since the singleton component would
		// otherwise keep calling a discarded view.
		mapComponent.registerOnMapChangeListener(onMapSchemaChangeListener);

		localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		
		zoomToolWrapper = new ZoomToolWrapper(this, mapComponent);

		// The same receiver is registered once per action; a single unregisterReceiver call in
		// recycle removes all five registrations.
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:refreshView"));
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:zoomToFullExtent"));
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:zoomTo1KmExtent"));
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:showProgressDialog"));
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:hideProgressDialog"));
	}

	public void gestureDetectorSwitch(boolean isToActivate) {
		this.onTouchListenerContainer.gestureDetectorSwitch(isToActivate);
	}

	/**
	 * Initialize some variable, properties and observers
	 */
	protected boolean lateInitialization() {
		// Does its work only when the component accepts this view. Clearing first keeps repeated
		// calls, such as one per resume, from stacking duplicate info and scale drawings; the
		// scale drawing is added after the info drawing. Returns whether setup happened.
		if (mapComponent.setMapView(this, mapCallbackEventHandler, true)) {
			mapViewDrawings.clearAllDrawings();
			mapViewDrawings.addOnTopDrawing(new MapViewInfoDrawing(getContext(), this));
			mapViewDrawings.addOnTopDrawing(mapViewScaleDrawing);
			updateMapViewControlsState();
			return true;
		}
		return false;
	}

	/**
	 * The only path that sets the initialized flag, applies restored state, starts a map reload
	 * and drains queued hooks. All of this runs under one lock, so a hook added concurrently
	 * either waits and runs directly or is drained here.
	 */
	private void lateInitializationWrapper() {
		if (lateInitialization()) {
			synchronized (MapViewBase.this) {
				isInitialized = true;
				if (restoredStateBundle != null) {
					actuallyRestoreInstanceState(restoredStateBundle);
					restoredStateBundle = null;
				}
				loadMapRenderer(true, null);
				while (!lateInitializationHooks.empty()) {
					lateInitializationHooks.pop().lateInitialization();
				}
			}
		}
	}

	public FragmentManager getFragmentManager() {
		return activity.getSupportFragmentManager();
	}

	public Rect getPositionOfZoomInButton() {
		return zoomButtonGUIManager.getPositionOfZoomInButton();
	}

	public Rect getPositionOfZoomOutButton() {
		return zoomButtonGUIManager.getPositionOfZoomOutButton();
	}

	/**
	 * Adds a touch listener to the map touch listener container.
	 *
	 * @param newListener
	 */
	public void addOnTouchListener(OnTouchListener newListener) {
		this.onTouchListenerContainer.addListener(newListener);
	}

	/**
	 * @param listener
	 * @return true if listener was removed
	 */
	public boolean removeOnTouchListener(OnTouchListener listener) {
		return this.onTouchListenerContainer.removeListener(listener);
	}

	public void setOnLongPressPointListener(OnLongPressPointListener listener) {
		this.longPressPointListener = listener;
	}

	/**
	 * Runs the hook immediately on the caller's thread once initialized; otherwise it waits on the
	 * stack until lateInitializationWrapper pops it.
	 */
	public synchronized void addLateInitializationHook(LateInitializationHook hook) {
		if (this.isInitialized) {
			hook.lateInitialization();
		} else {
			lateInitializationHooks.push(hook);
		}
	}

	/**
	 * Rebuilds the paint from colorFilter: NO_FILTER gives a null paint, GRAY_SCALE and
	 * HIGH_CONTRAST each fill a fresh matrix, and any other value throws IllegalStateException.
	 */
	private void updateColorFilterParams() {
		if (colorFilter == MapViewColorFilter.NO_FILTER) {
			colorFilterPaint = null;
		} else {
			ColorMatrix colorMatrix = new ColorMatrix();
			switch (colorFilter) {
				case GRAY_SCALE:
					ColorMatrixHelper.setGrayscaleCCIR601Filter(colorMatrix);
					break;
				case HIGH_CONTRAST:
					ColorMatrixHelper.setContrastFilter(colorMatrix, 1.8f, -0.2f);
					break;
				default:
					throw new IllegalStateException(String.format("Unsupported color filter: %s.", colorFilter));
			}
			colorFilterPaint = new Paint();
			colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
	}

	/**
	 * Setting the current filter again does nothing, with no rebuild and no redraw.
	 */
	public void setColorFilter(MapViewColorFilter f) {
		if (colorFilter != f) {
			colorFilter = f;
			updateColorFilterParams();
			invalidateView();
		}
	}

	/**
	 * Make a vibration by Vibrator with 50 milisec.
	 */
	public void vibrateCall() {
		vibrateCall(50);
	}

	/**
	 * Make a vibration by Vibrator with param milisec.
	 */
	protected void vibrateCall(final long milisec) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(milisec);
	}

	/**
	 * Wraps the level in a screen zoom tool run as a navigation tool; zoomInOnce passes +1 and
	 * zoomOutOnce passes -1.
	 */
	public void zoomByButton(int byLevel) {
		executeNavigationTool(new ZoomButtonScreenTool(byLevel));
	}

	public void zoomToAnimation(int x, int y, int byLevel) {
		zoomToolWrapper.zoomToAnimation(x, y, byLevel);
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Unlike the field of the same name, this checks the component and its main tile provider;
	 * onDraw relies on it to decide whether to paint the map.
	 */
	public boolean isInitialized() {
		return mapComponent.isInitialized() && mapComponent.getMainTileProvider() != null;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Clean listeners & release allocated memory resource
	 */
	@Override
	public void recycle() {
		// Idempotent. The flag is set first so that callbacks landing mid-teardown return early;
		// then touch input, any running map load, the layout listener, the broadcasts and the
		// component listener are released.
		if (recycled) {
			return;
		}

		recycled = true;

		this.setOnTouchListener(null);

		// cancel loading map (if it is in progress)
		if (loaderTask != null) {
			loaderTask.cancel(true);
		}

		getViewTreeObserver().removeOnGlobalLayoutListener(mainLayoutListener);
		
		localBroadcastManager.unregisterReceiver(mapViewBaseListener);
		// unregister listener
		mapComponent.unregisterOnMapChangeListener(onMapSchemaChangeListener);
		temporalLayers.recycle();

		mapToolExecutor.recycle();
	}

	/**
	 * A running custom tool owns long presses, so the point listener is skipped then.
	 */
	public void raiseOnLongPressPointEvent(MotionEvent motionEvent) {
		// Disable longPressPoint event when running CustomMapTool
		if (mapToolExecutor.getExecutingCustomTool() != null) {
			return;
		}
		if (longPressPointListener != null) {
			longPressPointListener.onLongPress(motionEvent);
		}
	}

	/**
	 * Zoom buttons stay disabled until the component reports it is initialized.
	 */
	protected void updateMapViewControlsState() {
		zoomButtonGUIManager.setButtonsEnabled(mapComponent.isInitialized());
	}

	/**
	 * Acts only on a change of state. An activity implementing ActionBarProgressDisplay shows
	 * progress itself; otherwise the local bar toggles between VISIBLE and INVISIBLE, which keeps
	 * its layout space.
	 */
	private void setBusyProgressVisible(boolean isVisible) {
		if (busyProgressVisible != isVisible) {
			busyProgressVisible = isVisible;
			if(activity instanceof ActionBarProgressDisplay) {
				((ActionBarProgressDisplay)activity).setProgressBarVisibility(1, isVisible);
			} else {
				busyProgress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);	
			}
		}
	}

	/**
	 * While paused nothing happens. Outside a draw it redraws at once, using postInvalidate off
	 * the UI thread; during a draw it only sets the pending flag, so ten calls made mid-draw still
	 * cause one follow-up frame.
	 */
	public void invalidateView() {
		if (paused) {
			return;
		}
		// check if our canvas is drawing (drawing mode)
		if (!drawingMode.get()) {
			invalidateViewFull(Thread.currentThread() == uiThread);
		} else {
			// add to queue after drawing ends
			synchronized (this) {
				if (!triggerInvalidateAfterDrawing) {
					triggerInvalidateAfterDrawing = true;
				}
			}
		}
	}

	private void invalidateViewFull(boolean isInUI) {
		if (isInUI) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	public void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The frame being drawn now covers any earlier request, so the pending flag is cleared
		// before drawing starts.
		triggerInvalidateAfterDrawing = false;
		drawingMode.set(true);
		super.onDraw(canvas);

		if (!recycled && isInitialized()) {
			boolean executingZoomTool = false;
			// Draw background map if requested by executing MapTool
			NavigationMapTool ntool = mapToolExecutor.getExecutingNavigationTool();
			// While a navigation tool executes, the map is drawn with its background, read from
			// the memory cache only in DRAW_FROM_MEM_CACHE mode, or just the background in
			// DO_NOT_DRAW mode; the tool then draws over it.
			if (ntool != null && ntool.getStatus() == MapToolStatus.EXECUTING) {
				DrawMapInBackgroundMode drawMapInBackground = ntool.getDrawMapInBackgroundMode();
				if (drawMapInBackground != DrawMapInBackgroundMode.DO_NOT_DRAW) {
					boolean withBackground = true;
					mapComponent.drawMapOnMapView(canvas, colorFilterPaint, temporalLayers, drawMapInBackground == DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE,
							withBackground);
				} else {
					mapComponent.drawBackgroundOnCanvas(canvas);
				}
				ntool.drawOnMapView(canvas, colorFilterPaint);
				// A zoom by touch or by button sets this flag, which hides the custom tool and the
				// overlay drawings for that frame.
				executingZoomTool = ntool.getToolType().isFlagInMask(MapToolType.ZOOM_TOUCH.flag | MapToolType.ZOOM_BUTTON.flag);
			} else {
				// Draw map when no navigation mapTool is executing
				boolean withBackground = false;
				// With no navigation tool executing, the map is drawn without its background and
				// without the memory-cache path.
				mapComponent.drawMapOnMapView(canvas, colorFilterPaint, temporalLayers, false, withBackground);
			}

			// draw custom executing tool
			CustomMapTool ctool = mapToolExecutor.getExecutingCustomTool();
			// custom tool is not drawn while a zoom tool is executing
			if (!executingZoomTool && ctool != null && ctool.getStatus() != MapToolStatus.FINISHED) {
				ctool.drawOnMapView(canvas, colorFilterPaint);
			}

			// disabling additional drawings during zoom (touch & button) tool
			if (!executingZoomTool) {
				mapViewDrawings.drawOnTop(canvas, mapComponent);
			}

			// Drawing mode is cleared before the pending check, so a request that lands after this
			// point redraws directly instead of setting the flag.
			drawingMode.set(false);
			// invoke pending invalidateView
			synchronized (this) {
				if (triggerInvalidateAfterDrawing) {
					triggerInvalidateAfterDrawing = false;
					postInvalidate();
				}
			}
		} else {
			// Nothing is painted while recycled or uninitialized, and a pending request is
			// discarded rather than reposted, so no empty redraw loop follows.
			drawingMode.set(false);
			// reset pending refresh trigger
			synchronized (this) {
				if (triggerInvalidateAfterDrawing) {
					triggerInvalidateAfterDrawing = false;
				}
			}
		}
	}

	public void setZoomButtonsState(boolean state) {
		zoomButtonGUIManager.setZoomButtonsState(state);
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonGUIManager.isZoomButtonsDefaultState();
	}

	public void setVisibilityOfScaleBar(boolean isVisible) {
		mapViewScaleDrawing.setEnabled(isVisible);
	}

	public InfoPanelManager getInfoPanelManager() {
		return infoPanelManager;
	}

	public MapToolExecutor getMapToolExecutor() {
		return this.mapToolExecutor;
	}

	public TemporalMapLayerCollection getTemporalLayers() {
		return this.temporalLayers;
	}

	// Wrapper for executing tools
	public void executeCustomTool(CustomMapTool tool) {
		mapToolExecutor.executeCustomTool(tool);
	}

	public void executeNavigationTool(NavigationMapTool tool) {
		mapToolExecutor.executeNavigationTool(tool);
	}

	public void executeNavigationTools(NavigationMapTool[] tools) {
		mapToolExecutor.executeNavigationTools(tools);
	}

	/**
	 * True from loadMapRenderer until the wrapped onMapLoaded clears the task.
	 */
	public boolean isReloading() {
		return loaderTask != null;
	}

	/**
	 * Idempotent; besides stopping redraws it cancels the component's queued tasks.
	 */
	public void pause() {
		if (paused) {
			return;
		}
		paused = true;

		mapComponent.cancelTasksFromQueue();
	}

	/**
	 * With a known size it calls lateInitialization directly and loads the map only when the
	 * properties ask for a reload; the initialized flag, saved state and queued hooks are handled
	 * only by lateInitializationWrapper, which the layout listener reaches when the size is still
	 * zero.
	 */
	public void resume() {
		if (!paused) {
			return;
		}

		if (getWidth() != 0 && getHeight() != 0) {
			lateInitialization();
			if (AppProperties.getInstance().getMapNeedsReload()) {
				loadMapRenderer();
			}
		} else {
			getViewTreeObserver().addOnGlobalLayoutListener(mainLayoutListener);
		}

		paused = false;
		mapComponent.resumeTasksFromQueue();
		invalidateView();
	}

	/**
	 * Waits for the first layout with positive width and height, then removes itself so it runs
	 * once, and skips initialization if the view was recycled meanwhile.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			if (getWidth() > 0 && getHeight() > 0) {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (isRecycled()) {
					return;
				}

				lateInitializationWrapper();

			}
		}
	};
	
	/**
	 * @return true if action was successful
	 */
	private boolean zoomToFullExtent(){
		// Needs a TaxusOrmLiteActivity for its database helper; an invalid extent or SQL error
		// shows a toast and yields false, and any other activity only logs a warning. The
		// broadcast path ignores the result, while zoomOutToFullExtent toasts and vibrates only on
		// true.
		boolean isFullExtentSet;
		if (activity instanceof TaxusOrmLiteActivity) {
			try {
				// zoom map to full extent
				mapComponent.zoomToFullExtent((MetaDatabaseHelper) ((TaxusOrmLiteActivity) activity).getHelper());
				isFullExtentSet = true;
			} catch (InvalidExtentException e) {
				isFullExtentSet = false;
				Toast.makeText(getContext(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
			} catch (SQLException e) {
				isFullExtentSet = false;
				Toast.makeText(getContext(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.w(TAG, "Cannot zoom to full extent in this activity: " + activity.getClass().getSimpleName());
			isFullExtentSet = false;
		}
		
		return isFullExtentSet;
	}
	
	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the tool executor's state is saved.
		mapToolExecutor.onSaveInstanceState(savedInstanceState);
	}

	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only stores the bundle; lateInitializationWrapper applies it once the map is
		// initialized. The method is final, so subclasses extend restoring by overriding
		// actuallyRestoreInstanceState.
		restoredStateBundle = savedInstanceState;
	}

	protected void actuallyRestoreInstanceState(Bundle restoredStateBundle) {
		mapToolExecutor.onRestoreInstanceState(restoredStateBundle);
	}

	/**
	 * Changes map scale level by one step out.
	 */
	public void zoomOutOnce() {
		zoomByButton(-1);
	}

	public void zoomInOnce() {
		zoomByButton(+1);
	}

	public void zoomOutToFullExtent() {
		if(zoomToFullExtent()){
			Toast.makeText(activity, R.string.toast_zoom_to_full_extent, Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}
	
	public void zoomInToOneKilometer() {
		// Passes 0 and 0 as the point to the zoom tool wrapper.
		zoomInToOneKilometer(0, 0);
	}

	public void zoomInToOneKilometer(float x, float y) {
		// The toast and vibration happen only when the wrapper reports that the zoom was applied.
		if (zoomToolWrapper.zoomToOneKilometerExtent(x, y)) {
			Toast.makeText(activity, R.string.toast_zoom_to_1km_extent, Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}

	/**
	 * Loads the selected map, not marked as a reload.
	 */
	public void loadMapRenderer() {
		loadMapRenderer(false, null);
	}

	/**
	 * Same map choice as loadMapRenderer(), but the task is told it is a reload.
	 */
	protected void reloadMapRenderer() {
		loadMapRenderer(true, null);
	}

	public void loadMapRenderer(int mapId) {
		loadMapRenderer(false, mapId);
	}

	public int getToolbarSet() {
		return ToolbarItemListFactory.REGULAR_MAP_TOOLSET;
	}

	/**
	 * Non-null while a map load runs; it both blocks a second load and backs isReloading.
	 */
	private MapLoaderTask loaderTask;
	
	private void loadMapRenderer(boolean isReload, Integer mapId) {
		// A call made while a load runs is dropped, not queued.
		if (loaderTask != null) {
			return;
		}

		MapLoaderTask.MapLoaderListener listener = activity instanceof MapLoaderTask.MapLoaderListener ? (MapLoaderTask.MapLoaderListener) activity : null;
		// Without an explicit id the selected map id is used, or -1 when map properties are not
		// yet initialized.
		if (mapId == null) {
			mapId = -1;
			if (AppProperties.getInstance().mapPropertiesInitialized()) {
				mapId = AppProperties.getInstance().getSelectedMapId();
			}
		}

		// The activity is cast to TaxusOrmLiteActivity with no instanceof check here, so it must
		// be one whenever a map load starts.
		loaderTask = new MapLoaderTask(activity, this, wrapListener(listener),
				(MetaDatabaseHelper) ((TaxusOrmLiteActivity) activity).getHelper(),
				isReload);
		loaderTask.execute(mapId);
	}

	/**
	 * loaderTask is cleared only in onMapLoaded of the returned listener. When the activity is not
	 * a MapLoaderListener (listener is null), the returned listener only clears loaderTask.
	 */
	private MapLoaderTask.MapLoaderListener wrapListener(final MapLoaderTask.MapLoaderListener listener) {
		return new MapLoaderTask.MapLoaderListener() {
			@Override
			public void onMapLoaded(boolean isMapReloaded) {
				if (listener != null) {
					listener.onMapLoaded(isMapReloaded);
				}
				// Cleared after the delegate returns, so inside the activity's onMapLoaded
				// isReloading() is still true and any loadMapRenderer call made there is ignored.
				loaderTask = null;
			}

			@Override
			public void initializeMapComponents() {
				if (listener != null) {
					listener.initializeMapComponents();
				}
			}
		};
	}
}
