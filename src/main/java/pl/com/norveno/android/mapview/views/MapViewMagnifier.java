/*
 * Overlays a map view with a square magnifier whose drawing geometry it computes around a preview
 * point, either the map centre or the last touch on the map. A button toggles the magnifier
 * between visible and minimized, which slides the magnified square and animates the button. Drags
 * inside the magnifier zone pan the map through a PanScreenTool scaled by the magnification
 * factor. Geometry is cached in one MagnifierDrawingData that getDrawingData rebuilds lazily once
 * setMapView has supplied a sized map view. Setting changes are announced through
 * PropertyChangeSupport, and the caller saves and restores state explicitly through a Bundle.
 */
package pl.com.norveno.android.mapview.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public class MapViewMagnifier extends FrameLayout implements Recyclable {

	static final String TAG = MapViewMagnifier.class.getSimpleName();
	static final boolean DEBUG = false;

	public static final String PREVIEW_SOURCE_PARAM = "magnifierPreviewSource";
	public static final String VISIBILITY_MODE_PARAM = "magnifierVisibilityMode";
	private static final String STORED_VISIBILITY_MODE_PARAM = "magnifierStoredVisibilityMode";
	public static final String PREVIEW_POINT_PARAM = "maginifierPreviewPoint";

	/**
	 * Duration in milliseconds shared by the slide ValueAnimator and both button
	 * TranslateAnimations.
	 */
	private static final int ANIMATION_DURATION = 200;

	/**
	 * Half the length, in pixels, of each crosshair stroke; each line spans 20 px through the
	 * magnifier centre.
	 */
	private static final float CROSSHAIR_RADIUS = 10.0f;
	/**
	 * Fraction of the shorter map side that the magnified square occupies on screen; the sampled
	 * area is this size divided by the factor.
	 */
	private static final double VIEW_SIZE_FACTOR = 0.38;
	/**
	 * Milliseconds between the four flash toggles, so one flash sequence lasts about three sleeps
	 * (600 ms).
	 */
	private static final int FLASH_SLEEP_TIME = 200;

	public enum Magnification {

		ONE_TIME(1), TWO_TIMES(2), THREE_TIMES(3), FOUR_TIME(4), FIVE_TIME(5);

		public final int factor;

		Magnification(int _factor) {
			factor = _factor;
		}

		/**
		 * Linear search over the constants by numeric factor; any value outside 1 to 5 throws
		 * IllegalArgumentException.
		 */
		public static Magnification valueOf(int factor) {
			for (Magnification f : Magnification.values()) {
				if (f.factor == factor) {
					return f;
				}
			}
			throw new IllegalArgumentException(String.format("Unsupported factor (%d) in Magnification.", factor));
		}
	}

	public enum PreviewSource {

		MAP_CENTER(1), TOUCH_POINT(2);

		public final int sourceId;

		PreviewSource(int sourceId) {
			this.sourceId = sourceId;
		}

		/**
		 * Linear lookup by numeric id, throwing IllegalArgumentException when no constant matches.
		 */
		public static PreviewSource valueOf(int sourceId) {
			for (PreviewSource source : PreviewSource.values()) {
				if (source.sourceId == sourceId)  {
					return source;
				}
			}
			throw new IllegalArgumentException(String.format("Unsupported source id (%d) in PreviewSource.", sourceId));
		}
	}

	public static enum VisibilityMode {
		@Deprecated
		HIDDEN(0),
		MINIMIZED(1),
		VISIBLE(2);

		public final int mode;

		VisibilityMode(int mode) {
			this.mode = mode;
		}

		/**
		 * Numeric lookup that throws on unknown values; the implicit name-based valueOf(String)
		 * used during state restore is a separate overload.
		 */
		public static VisibilityMode valueOf(int mode) {
			for (VisibilityMode m : VisibilityMode.values()) {
				if (m.mode == mode) {
					return m;
				}
			}
			throw new IllegalArgumentException(String.format("Unsupported mode (%d) in VisibilityMode.", mode));
		}

		/**
		 * Uses reflection to keep only enum constant fields that lack the Deprecated annotation,
		 * so HIDDEN is left out and MINIMIZED and VISIBLE remain; the catch only logs, so a
		 * constant that cannot be read is silently skipped.
		 */
		public static VisibilityMode[] valuesNotDeprecated() {
			final List<VisibilityMode> values = new ArrayList<>();
			for (final Field field : VisibilityMode.class.getDeclaredFields()) {
				if (field.isEnumConstant()
						&& (field.getModifiers() & Modifier.STATIC) == Modifier.STATIC
						&& field.getAnnotation(Deprecated.class) == null) {
					try {
						values.add((VisibilityMode) field.get(null));
					}
					catch (IllegalAccessException e) {
						Log.e(TAG, "IllegalAccessException: " + e.toString());
					}
				}
			}
			return values.toArray(new VisibilityMode[values.size()]);
		}
	}

	/**
	 * Property names passed to firePropertyChange, letting listeners tell the three kinds of
	 * change apart.
	 */
	public static class PropertyName {

		public static final String VisibilityMode = "VisibilityMode";
		public static final String PreviewSource = "PreviewSource";
		public static final String Magnification = "Magnification";
	}

	/**
	 * Map coordinates of the preview point, kept so a touch-chosen point can be saved and mapped
	 * back to the screen; it is cleared whenever the source falls back to the map centre.
	 */
	private MapPoint realPreviewPoint;

	private boolean drawFlashRect = false;
	private final MagnifierDrawingData drawingData = new MagnifierDrawingData();
	/**
	 * Dirty flag for drawingData; set by any change to point, zoom, map view or slide offset and
	 * cleared at the end of prepareDrawingData.
	 */
	private boolean drawingDataNeedsRefresh = true;
	private boolean drawMagnificationArea = true;
	/**
	 * Non-null while a flash sequence runs, which stops a second sequence from starting over it.
	 */
	private AsyncTask<Void, Boolean, Void> flashRectTask = null;
	private final Rect frameRect = new Rect();
	private final Point previewPoint = new Point();
	private Magnification magnification = Magnification.TWO_TIMES;
	private MapView mapView = null;
	private PanScreenTool panTool = null;
	private boolean recycled = false;
	/**
	 * Point where a single-finger press began in the magnifier zone; nulled once a drag turns into
	 * a pan or the finger lifts.
	 */
	private Point touchDownPoint = null;
	private PreviewSource previewSource = PreviewSource.MAP_CENTER;
	private VisibilityMode visibilityMode = VisibilityMode.MINIMIZED;
	private boolean inAnimation = false;
	/**
	 * Mode held before the last change, read by restore to undo one change.
	 */
	private VisibilityMode storedVisibilityMode = null;

	private final Paint crosshairPaint;
	private final Paint frameLightPaint;
	private final Paint frameDarkPaint;
	private final RelativeLayout magnifierZone;
	private final ImageButton magnifierButton;
	private PropertyChangeSupport propertyChangeSupport;

	public MapViewMagnifier(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.map_view_magnifier, this);

		crosshairPaint = new Paint();
		crosshairPaint.setColor(Color.BLACK);
		crosshairPaint.setStyle(Paint.Style.STROKE);
		crosshairPaint.setStrokeWidth(3);
		crosshairPaint.setAlpha(160);

		frameLightPaint = new Paint();
		frameLightPaint.setColor(Color.LTGRAY);
		frameLightPaint.setStyle(Paint.Style.STROKE);
		frameLightPaint.setStrokeWidth(3);

		frameDarkPaint = new Paint(frameLightPaint);
		frameDarkPaint.setColor(Color.GRAY);
		frameDarkPaint.setShadowLayer(3, 2, 2, Color.DKGRAY);

		magnifierZone = findViewById(R.id.map_view_magnifier_magnifier_zone);
		magnifierZone.setOnTouchListener(magnifierZoneTouchListener);

		magnifierButton = findViewById(R.id.map_view_magnifier_magnifier_button);
		magnifierButton.setOnClickListener(magnifierButtonOnClickListener);

		propertyChangeSupport = new PropertyChangeSupport(this);

		// At construction there is no map view, so getDrawingData yields null and the zone keeps
		// wrap-content size while the button is placed for the minimized state without animation.
		updateMagnifierLayoutParams(true);

		// FrameLayout skips onDraw by default, and the crosshair and frame are drawn there.
		this.setWillNotDraw(false);
	}


	public boolean isInAnimation() {
		return inAnimation;
	}

	/**
	 * Not the View save hook, so the owner must call it; enum constants are stored by name, and
	 * the optional entries are written only when present.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(PREVIEW_SOURCE_PARAM, previewSource.toString());
		outState.putString(VISIBILITY_MODE_PARAM, visibilityMode.toString());
		if (storedVisibilityMode != null) {
			outState.putString(STORED_VISIBILITY_MODE_PARAM, storedVisibilityMode.toString());
		}
		if (realPreviewPoint != null) {
			outState.putParcelable(PREVIEW_POINT_PARAM, realPreviewPoint);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Names are read back through the implicit valueOf(String), which throws if a key is
		// missing or unknown, so the bundle must come from onSaveInstanceState.
		previewSource = PreviewSource.valueOf(savedInstanceState.getString(PREVIEW_SOURCE_PARAM));
		visibilityMode = VisibilityMode.valueOf(savedInstanceState.getString(VISIBILITY_MODE_PARAM));
		if (savedInstanceState.containsKey(STORED_VISIBILITY_MODE_PARAM)) {
			storedVisibilityMode = VisibilityMode.valueOf(savedInstanceState.getString(STORED_VISIBILITY_MODE_PARAM));
		}
		if (savedInstanceState.containsKey(PREVIEW_POINT_PARAM)) {
			realPreviewPoint = savedInstanceState.getParcelable(PREVIEW_POINT_PARAM);
			// Screen position is recomputed from the saved map coordinates with the global map
			// settings, so the point follows any pan or zoom since saving.
			PointF p = MapComponent.getInstance().getMapViewSettings().screenCoordsFromMapCoords(realPreviewPoint.x, realPreviewPoint.y);
			previewPoint.set((int) p.x, (int) p.y);
		}
	}

	public void restorePreviewSource() {
		setPreviewSource(PreviewSource.MAP_CENTER);
	}

	/**
	 * Undoes one visibility change; stored is cleared only after setVisibilityMode, which would
	 * otherwise overwrite it with the mode being left.
	 */
	public void restore() {
		if (storedVisibilityMode != null) {
			setVisibilityMode(storedVisibilityMode);
			setPreviewSource(PreviewSource.MAP_CENTER);
			storedVisibilityMode = null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		magnifierButton.setEnabled(enabled);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Zwraca dane niezbędne do wykonania operacji rysowania. W razie
	 * potrzeby (chociażby przy pierwszym użyciu) tworzy obiekt i wypełnia go
	 * potrzebnymi danymi.
	 *
	 * @return Obiekt przechowujący dane niezbędne do rysowania lupy.
	 */
	public MagnifierDrawingData getDrawingData() {
		// Null means drawing is not possible yet: no map view, or one not laid out so a side is
		// still zero.
		if (mapView == null) return null;

		final int viewWidth = mapView.getWidth();
		final int viewHeight = mapView.getHeight();
		if (viewWidth == 0 || viewHeight == 0) return null;

		// Recomputes when marked dirty or when the map view's size no longer matches the cached
		// canvas size, for example after rotation.
		if (drawingDataNeedsRefresh || !drawingData.canvasSize.equals(viewWidth, viewHeight)) {
			prepareDrawingData(viewWidth, viewHeight);
		}
		return drawingData;
	}

	public boolean getDrawFlashRect() {
		return drawFlashRect;
	}

	public boolean getDrawMagnificationArea() {
		return drawMagnificationArea;
	}

	public PreviewSource getPreviewSource() {
		return previewSource;
	}

	public Magnification getMagnification() {
		return magnification;
	}

	/**
	 * Zwraca punkt, wokół którego tworzony będzie powiększany podgląd.
	 *
	 * @return Współrzędne punktu w układzie elementu <code>MapView</code>.
	 */
	public Point getPreviewPoint() {
		return previewPoint;
	}

	public MapView getMapView() {
		return mapView;
	}

	public VisibilityMode getVisibilityMode() {
		return visibilityMode;
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Redraws only on a real change, and only when a map view is attached.
	 */
	private void setDrawFlashRect(boolean drawFlashRect) {
		if (this.drawFlashRect != drawFlashRect) {
			this.drawFlashRect = drawFlashRect;
			if (mapView != null) {
				mapView.invalidateView();
			}
		}
	}

	public void setDrawMagnificationArea(boolean draw) {
		if (drawMagnificationArea != draw) {
			drawMagnificationArea = draw;
			updateAfterDrawMagnificationAreaChange();
		}
	}

	/**
	 * Returns true only on a real change; the redraw is done before listeners hear of it.
	 */
	public boolean setMagnification(Magnification magnification) {
		if (this.magnification != magnification) {
			Magnification oldValue = this.magnification;
			this.magnification = magnification;
			updateAfterMagnificationChange();
			propertyChangeSupport.firePropertyChange(PropertyName.Magnification, oldValue, this.magnification);
			return true;
		}
		return false;
	}

	/**
	 * Null detaches, as recycle does; the touch listener moves from the old view to the new one
	 * and the preview point is recomputed.
	 */
	public void setMapView(MapView mapView) {
		if (this.mapView != mapView) {
			unregisterMapViewComponents();
			this.mapView = mapView;
			resetDrawingData();
			registerMapViewComponents();
		}
	}

	/**
	 * Equal coordinates return early, so repeated move events at one pixel cause no work; redraw
	 * happens only while the magnifier is visible.
	 */
	private void setPreviewPoint(int x, int y) {
		if (!previewPoint.equals(x, y)) {
			previewPoint.set(x, y);
			resetDrawingData();
			if (visibilityMode == VisibilityMode.VISIBLE) {
				mapView.invalidateView();
			}
			// Stores map coordinates so a touch-chosen point survives onSaveInstanceState.
			realPreviewPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		}
	}

	public void setPreviewSource(PreviewSource source) {
		if (previewSource != source) {
			PreviewSource oldValue = previewSource;
			previewSource = source;
			updateAfterLocationModeChange();
			propertyChangeSupport.firePropertyChange(PropertyName.PreviewSource, oldValue, previewSource);
		}
	}

	public void setPreviewPoint(PointF point) {
		setPreviewPoint((int) point.x, (int) point.y);
	}

	/**
	 * Returns true only when the mode changes; the animation starts first, then the previous mode
	 * is stored for restore and listeners are told.
	 */
	public boolean setVisibilityMode(VisibilityMode mode) {
		if (visibilityMode != mode) {
			final VisibilityMode previousMode = visibilityMode;
			visibilityMode = mode;
			updateAfterVisibilityModeChange(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation, boolean isReverse) {
					inAnimation = true;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Applied when the slide ends, so the hide animation can run before the view
					// would go invisible; only HIDDEN turns the view invisible.
					setVisibility(visibilityMode != VisibilityMode.HIDDEN ? View.VISIBLE : View.INVISIBLE);
					// Resets the slide offset so later geometry is computed at rest.
					magnifierOffset = 0;
					inAnimation = false;
				}
			});
			storedVisibilityMode = previousMode;
			propertyChangeSupport.firePropertyChange(PropertyName.VisibilityMode, previousMode, visibilityMode);
			if (visibilityMode == VisibilityMode.VISIBLE) {
				// Entering VISIBLE blinks the flash rectangle to draw the eye to the magnified
				// area.
				flashMagnificationRect();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Marks the view recycled, drops the button's long-click listener and detaches from the
		// map view through setMapView.
		recycled = true;
		if (magnifierButton != null) {
			magnifierButton.setOnLongClickListener(null);
		}
		setMapView(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing of the magnifier is drawn unless it is fully visible, and not before geometry
		// exists.
		if (visibilityMode != VisibilityMode.VISIBLE) return;

		final MagnifierDrawingData ddata = getDrawingData();
		if (ddata == null) return;

		drawMagnifierCrosshair(canvas, ddata.magnifierRect);

		drawMagnifierFrame(canvas, ddata.magnifierRect);
	}

	/**
	 * Draws a two-tone bevel: the rectangle shrunk by one pixel per side is drawn dark one pixel
	 * down-right, then light one pixel up-left.
	 */
	private void drawMagnifierFrame(Canvas canvas, Rect magnifierRect) {
		frameRect.set(magnifierRect);
		frameRect.left += 1;
		frameRect.top += 1;
		frameRect.right -= 1;
		frameRect.bottom -= 1;
		frameRect.offset(1, 1);
		canvas.drawRect(frameRect, frameDarkPaint);
		// Moves back by two so the light copy sits at the net offset of minus one pixel.
		frameRect.offset(-2, -2);
		canvas.drawRect(frameRect, frameLightPaint);
	}

	private void drawMagnifierCrosshair(Canvas canvas, Rect magnifierRect) {
		// Centre of the magnified square, where the enlarged preview point appears.
		final float x = magnifierRect.centerX();
		final float y = magnifierRect.centerY();
		canvas.drawLine(x, y - CROSSHAIR_RADIUS, x, y + CROSSHAIR_RADIUS, crosshairPaint);
		canvas.drawLine(x - CROSSHAIR_RADIUS, y, x + CROSSHAIR_RADIUS, y, crosshairPaint);
	}

	private void flashMagnificationRect() {
		// Runs only while visible and when no sequence is in flight.
		if (visibilityMode != VisibilityMode.VISIBLE || flashRectTask != null) return;

		flashRectTask = new AsyncTask<Void, Boolean, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Publishes true, false, true, false with sleeps between; onProgressUpdate runs on
				// the UI thread, so the flag changes there.
				publishProgress(true);
				try {
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(false);
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(true);
					Thread.sleep(FLASH_SLEEP_TIME);
					publishProgress(false);
				} catch (InterruptedException e) {
					Log.d(TAG, "InterruptedException: " + e.toString());
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				setDrawFlashRect(values[0]);
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Clearing the task here lets the next entry into VISIBLE flash again.
				flashRectTask = null;
			}
		};
		flashRectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Przygotowuje dane potrzebne do rysowania lupy z powiększonym podglądem na podstawie
	 * aktualnych ustawień lupy oraz wymiarów przekazanych do funkcji.
	 *
	 * @param surfaceWidth Szerokość obszaru do narysowania lupy.
	 * @param surfaceHeight Wysokość obszaru do narysowania lupy.
	 */
	private void prepareDrawingData(int surfaceWidth, int surfaceHeight) {
		// The shorter side sizes a square, so the magnifier stays square in either orientation.
		final int sideSize = Math.min(surfaceWidth, surfaceHeight);
		drawingData.setCanvasSize(surfaceWidth, surfaceHeight);

		// Obliczenie obszaru podglądanego przez lupę (w pikselach ekranu mapy)
		final int factor = getMagnification().factor;
		// Example: 1080x1920 at factor 2 gives ceil(1080*0.38/2)=206; half is 103, so preview
		// point (540,960) samples (437,857)-(643,1063), and the magnified square is 412 px.
		final int viewSideSize = (int) Math.ceil((sideSize * VIEW_SIZE_FACTOR) / factor);
		final int halfSideSize = (int) Math.ceil(viewSideSize / 2.0);
		final int viewLeft = previewPoint.x - halfSideSize;
		final int viewTop = previewPoint.y - halfSideSize;
		drawingData.setMapViewRect(
				viewLeft,
				viewTop,
				viewLeft + viewSideSize,
				viewTop + viewSideSize
				);

		// Obliczenie obszaru lupy (powiększonego obrazu)
		final int magnifierSideSize = viewSideSize * factor;
		// magnifierOffset is added to both axes, so during the slide the square moves diagonally
		// in from the top-left.
		drawingData.setMagnifierRect(
				0 + magnifierOffset,
				0 + magnifierOffset,
				magnifierSideSize + magnifierOffset,
				magnifierSideSize + magnifierOffset
				);

		// The map-space copy of the square is pushed down by the action bar height, placing it
		// below the bar in map view coordinates.
		final int actionBarHeight = ActionBarHelper.getActionBarHeight(getContext());
		drawingData.setMagnifierMapRect(
				0 + magnifierOffset,
				actionBarHeight + magnifierOffset,
				magnifierSideSize + magnifierOffset,
				actionBarHeight + magnifierSideSize + magnifierOffset
			);

		drawingDataNeedsRefresh = false;
	}

	/**
	 * Oznacza dane rysowania lupy do ponownego wyliczenia przy kolejnym żądaniu ich podania.
	 */
	private void resetDrawingData() {
		drawingDataNeedsRefresh = true;
	}

	/**
	 * Rejestruje obsługę dotyku w <code>MapView</code> i odświeża stan lupy.
	 */
	private void registerMapViewComponents() {
		// Detaching (null) leaves nothing to register.
		if (mapView == null) {
			return;
		}
		mapView.addOnTouchListener(mapViewOnTouchListener);

		// Recomputes the preview point for the new view and replays the visibility animation, with
		// no listener, to bring the offset into place.
		updateAfterLocationModeChange();
		updateAfterVisibilityModeChange(null);
		resetDrawingData();
	}

	private OnTouchListener magnifierZoneTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// An active pan tool gets every event first, including the one that ends the gesture.
			if (panTool != null) {
				panTool.onTouch(v, event);
			}

			// Multi-touch is not handled here, so pinch gestures fall through.
			if (event.getPointerCount() != 1) {
				return false;
			}

			final int touchAction = event.getAction();
			switch (touchAction) {
			case MotionEvent.ACTION_DOWN:
				// A second down while one is already tracked is refused.
				if (touchDownPoint != null) {
					return false;
				} else {
					touchDownPoint = new Point((int) event.getX(), (int) event.getY());
					return true;
				}
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if (touchDownPoint == null) {
					panTool = null;
					return false;
				} else {
					touchDownPoint = null;
					panTool = null;
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				if (touchDownPoint != null) {
					final double touchMovedDistance = GeometryUtility.distance(event.getX(), event.getY(), touchDownPoint.x, touchDownPoint.y);
					// A drag of at least 6 px becomes a pan; the tool gets both points and the
					// factor, and touchDownPoint is cleared so later moves go to the tool only.
					if (touchMovedDistance >= 6) {
						panTool = new PanScreenTool(touchDownPoint, new Point((int) event.getX(), (int) event.getY()), magnification.factor);
						touchDownPoint = null;
						mapView.executeNavigationTool(panTool);
						return true;
					}
				}
				return false;
			default:
				return false;
			}
		}
	};

	/**
	 * Current slide offset in pixels, from minus the square width up to 0, written by the
	 * visibility animator and used by prepareDrawingData.
	 */
	int magnifierOffset = 0;

	/**
	 * VISIBLE goes to MINIMIZED and any other mode goes to VISIBLE.
	 */
	private void toggleVisibilityMinimized() {
		setVisibilityMode((visibilityMode == VisibilityMode.VISIBLE ? VisibilityMode.MINIMIZED : VisibilityMode.VISIBLE));
	}

	private final View.OnClickListener magnifierButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks are ignored until a map view is attached.
			if (mapView == null) {
				return;
			}
			if (visibilityMode != VisibilityMode.HIDDEN) {
				toggleVisibilityMinimized();
			}
		}
	};

	/**
	 * Wyrejestrowuje obsługę dotyku z <code>MapView</code>.
	 */
	private void unregisterMapViewComponents() {
		if (mapView == null) {
			return;
		}
		mapView.removeOnTouchListener(mapViewOnTouchListener);
	}

	private void updateAfterDrawMagnificationAreaChange() {
		resetDrawingData();
		if (visibilityMode == VisibilityMode.VISIBLE) {
			mapView.invalidateView();
		}
	}

	/**
	 * Uaktualnia stan lupy po zmianie miejsca jej tworzenia.
	 */
	private void updateAfterLocationModeChange() {
		if (mapView == null) {
			return;
		}

		// In MAP_CENTER mode the point is half the map canvas size, e.g. 1080x1920 gives
		// (540,960); in TOUCH_POINT mode the last touch is kept.
		if (previewPoint == null || previewSource == PreviewSource.MAP_CENTER) {
			// Punkt jest pozycjowany względem środka mapy.
			final MapViewSettings mvs = mapView.getMapComponent().getMapViewSettings();
			previewPoint.set((int) (mvs.canvasWidth / 2), (int) (mvs.canvasHeight / 2));
			// Cleared so a centre-based point is not saved as a touch point.
			realPreviewPoint = null;
		}
		resetDrawingData();
		mapView.invalidateView();
	}

	private void updateAfterMagnificationChange() {
		if (visibilityMode == VisibilityMode.VISIBLE) {
			resetDrawingData();
			mapView.invalidateView();
		}
	}

	private void updateAfterVisibilityModeChange(AnimatorListenerAdapter animatorListener) {
		// Animates the offset from minus the square width to 0 when showing, and back out when
		// hiding; each step marks geometry dirty and redraws both views.
		boolean show = visibilityMode == VisibilityMode.VISIBLE;

		updateMagnifierLayoutParams(false);
		final ValueAnimator animator;
		if (show) {
			// Width comes from the last computed map rectangle, so before any geometry exists it
			// is 0 and the animation does not move anything.
			animator = ValueAnimator.ofInt(-drawingData.magnifierMapRect.width(), 0);
		} else {
			animator = ValueAnimator.ofInt(0, -drawingData.magnifierMapRect.width());
		}
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				magnifierOffset = (Integer) animation.getAnimatedValue();
				Log.d("sdvsdv", "offset " + magnifierOffset);
				drawingDataNeedsRefresh = true;
				if (mapView != null) {
					mapView.invalidate();
				}
				invalidate();
			}
		});
		if (animatorListener != null) {
			animator.addListener(animatorListener);
		}
		animator.start();
	}

	/**
	 * Ustawia layout magnifierZone dla obecnego rozmiaru. Następnie kalkuluje
	 * pozycję magnifierButton, zależnie od stanu jej widoczności, aby dopasować
	 * położenie i ewentualnie animować jej przesunięcie.
	 */
	private void updateMagnifierLayoutParams(boolean instantly) {
		// Rebuilds the zone's layout params from its current ones, resets the vertical rules and
		// wrap-content size, then pins it to the top.
		final boolean visible = visibilityMode == VisibilityMode.VISIBLE;
		MagnifierDrawingData ddata = getDrawingData();

		// wyzerowanie wszystkich reguł
		final RelativeLayout.LayoutParams layoutParamsMagnifierZone = new RelativeLayout.LayoutParams(
				magnifierZone.getLayoutParams());
		layoutParamsMagnifierZone.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		layoutParamsMagnifierZone.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		layoutParamsMagnifierZone.height = LayoutParams.WRAP_CONTENT;
		layoutParamsMagnifierZone.width = LayoutParams.WRAP_CONTENT;

		// odtworzenie dla widocznej
		if (visible && ddata != null) {
			// When visible, the zone takes the square's size so drags inside the magnifier reach
			// the zone listener.
			layoutParamsMagnifierZone.height = ddata.magnifierRect.height();
			layoutParamsMagnifierZone.width = ddata.magnifierRect.width();
		}
		layoutParamsMagnifierZone.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// Animation runs unless the caller asked for an instant update, as the constructor does.
		placeButton(visible, !instantly, layoutParamsMagnifierZone);
	}

	private void placeButton(boolean visible, boolean animated, RelativeLayout.LayoutParams layoutParamsMagnifierZone) {
		// When closing, the zone resizes only after the button animation ends; when opening, it
		// resizes first so the button has room to move.
		if (visible) {
			if (animated) {
				animateButtonOpened(layoutParamsMagnifierZone);
			} else {
				placeButtonOpened();
				magnifierZone.setLayoutParams(layoutParamsMagnifierZone);
			}
		} else {
			if (animated) {
				animateButtonClosed(layoutParamsMagnifierZone);
			} else {
				placeButtonClosed();
				magnifierZone.setLayoutParams(layoutParamsMagnifierZone);
			}
		}
	}

	private void placeButtonClosed() {
		final RelativeLayout.LayoutParams layoutParamsMagnifierButton = new RelativeLayout.LayoutParams(
				magnifierButton.getLayoutParams());
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		magnifierButton.setLayoutParams(layoutParamsMagnifierButton);
	}

	private void placeButtonOpened() {
		final RelativeLayout.LayoutParams layoutParamsMagnifierButton = new RelativeLayout.LayoutParams(
				magnifierButton.getLayoutParams());
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParamsMagnifierButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		magnifierButton.setLayoutParams(layoutParamsMagnifierButton);
	}

	private void animateButtonClosed(final RelativeLayout.LayoutParams layoutParamsMagnifierZone) {
		// Moves the button up-left by the square size less its own, from the bottom-right corner
		// to the top-left, where placeButtonClosed then fixes it.
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -(drawingData.magnifierRect
				.width() - magnifierButton.getWidth()), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -(drawingData.magnifierRect
						.height() - magnifierButton.getHeight()));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				placeButtonClosed();
				magnifierZone.setLayoutParams(layoutParamsMagnifierZone);
			}
		});
		anim.setDuration(ANIMATION_DURATION);
		magnifierButton.startAnimation(anim);
	}

	private void animateButtonOpened(final RelativeLayout.LayoutParams layoutParamsMagnifierZone) {
		// The zone grows before the animation, so the button can travel inside it.
		magnifierZone.setLayoutParams(layoutParamsMagnifierZone);

		final MagnifierDrawingData ddata = getDrawingData();
		// Without geometry neither animation nor rule change happens, and the button keeps its
		// current rules.
		if (ddata == null) {
			return;
		}

		// Moves the button down-right by the square size less its own, matching the bottom-right
		// rules that placeButtonOpened applies when it ends.
		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, ddata.magnifierRect.width()
				- magnifierButton.getWidth(), Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, ddata.magnifierRect.height()
						- magnifierButton.getHeight());
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				placeButtonOpened();
			}
		});
		anim.setDuration(ANIMATION_DURATION);
		magnifierButton.startAnimation(anim);
	}

	private void animateFrame() {

	}

	private final View.OnTouchListener mapViewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes events on unless the magnifier is visible and follows touches.
			if (visibilityMode != VisibilityMode.VISIBLE || previewSource != PreviewSource.TOUCH_POINT) {
				return false;
			}
			final int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				setPreviewPoint((int) event.getX(), (int) event.getY());
			}
			// In touch-point mode every event is consumed, so the map does not pan while the user
			// picks the preview point.
			return true;
		}
	};

}
