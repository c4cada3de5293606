/*
 * Turns rangefinder readings, each an azimuth and a distance, into map coordinates measured from a
 * base point, and passes them to the survey as new or edited vertices. The base point comes from a
 * map touch, a single or averaged GPS fix, or a rangefinder reading taken from the current base
 * point. The rangefinderMode field decides what each incoming reading, GPS fix or touch does. With
 * no mode set, a reading only shows a preview point and a dashed line from the base point. Three
 * temporal memory layers, made in the constructor and released in recycle, show the base point and
 * this preview. addMapButtons must run before the methods that use the toolbar buttons.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.LocationPermissionHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.OnRangefinderNewPoint;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.rangefinder.RangefinderConnection;
import pl.com.norveno.android.rangefinder.SurveyToolState;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Implements the rangefinder, GPS, click and averaging-dialog callbacks so that each source of
 * input calls into this one object, which routes the input by rangefinderMode.
 */
public class SurveySourceRangefinder extends SurveySource implements OnRangefinderNewPoint, RangefinderConnection.OnRangefinderStateChange,
		View.OnClickListener, SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback {

	/**
	 * Sizes are in density-independent pixels and are turned into pixels with the display metrics
	 * before use.
	 */
	private final static float basepointBorderWidth = 2;
	private final static float measurePointSize = 10;
	private final static float selectionStrokeWidth = 1.5f;
	private final static float currentCrossLineWidth = 1.5f;

	/**
	 * Colour strings go to the symbolizers or to Color.parseColor; the eight-digit form carries an
	 * alpha byte first.
	 */
	private final static String rangefinderColorDefault = "#0000FF";
	private final static String basepointBorderColor = rangefinderColorDefault;
	private final static String basepointFillColor = "#80BBFF";
	private final static String currentCrossLineColor = "#FFD0C000";

	/**
	 * Bundle keys for saving and restoring state; they share the Bundle with keys that
	 * surveyGpsComponent writes, so they must not clash with those.
	 */
	private final static String RANGEFINDER_SURVEY_BASE_POINT = "rangefinderSurveyBasePoint";
	private final static String RANGEFINDER_SURVEY_TEMP_POINT = "rangefinderSurveyTempPoint";
	private final static String RANGEFINDER_SURVEY_MODE_STATE = "rangefinderSurveySurveyMode";
	private final static String RANGEFINDER_BACKGROUND_LOCATION_GRANTED = "rangefinderBackgroundLocationGranted";
	private final static String RANGEFINDER_BASE_POINT_METHOD = "rangefinderBasePointMethod";
	private final static String RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE = "rangefinderSurveyBasePointButtonState";


	private RangefinderComponent rangefinderComponent;
	private SurveyGpsComponent surveyGpsComponent;

	/**
	 * The action that is waiting for input; null means idle, and readings then become preview
	 * points only. The value is saved in the Bundle as a Serializable enum.
	 */
	private enum RangefinderMode {
		MEASURE_POINT,
		BASE_POINT_SCREEN,
		BASE_POINT_GPS_SINGLE,
		BASE_POINT_GPS_AVERAGED,
		BASE_POINT_RANGEFINDER,
	}

	private MultiImageButton basepointButton;
    private ImageButton addMeasurePointButton;

	/**
	 * Origin of every rangefinder measurement; while it is null, readings are dropped and the
	 * measure button stays disabled.
	 */
	private Coordinate basePoint;
    /**
     * Last preview point from an idle reading; it is the end of the dashed line drawn from
     * basePoint.
     */
    private Coordinate tempPoint;
	/**
	 * How the base point was obtained; it is saved by enum name and read back with valueOf.
	 */
	private SurveyMethod basePointMethod;

	private RangefinderMode rangefinderMode = null;

	private MemoryMapLayer<Point, Object> basePointsLayer = null;
	private MemoryMapLayer<Point, Object> rangefinderTempPointsLayer = null;
	private MemoryMapLayer<LineString, Object> rangefinderTempLinesLayer = null;

	/**
	 * Screen position of the finger while the base point is picked on screen; a non-null value
	 * makes drawOnMapView draw the crosshair.
	 */
	private PointF touchPoint = null;
	private Paint currentCrossPaint;

    /**
     * Set once the permission helper reports that it had nothing to ask for, after which onClick
     * stops checking.
     */
    private boolean backgroundLocationGranted;
	private GpsAveragingModel averagedPointsPanel;

	/**
	 * Starts the rangefinder component and subscribes this object to its readings and state
	 * changes, then builds the GPS helper with this object as listener and the project SRID, and
	 * finally creates the map layers.
	 */
	public SurveySourceRangefinder(MapViewBase mapView, OperationMode operationMode,
								   int projectSrid) {
		super(mapView, operationMode, projectSrid);

		rangefinderComponent = mapView.getMapComponent().getRangefinderComponent();
		rangefinderComponent.startComponent(MapComponent.getInstance().getAppContext());
		rangefinderComponent.registerRangefinderListener(this);
		rangefinderComponent.registerStateChangeListener(this);
		rangefinderComponent.startRangefinderListener();
        surveyGpsComponent = new SurveyGpsComponent(this, projectSrid);
		initLayers();
	}

	@Override
	public void registerSurveyComm(SurveyComm surveyComm) {
		super.registerSurveyComm(surveyComm);
		// Makes the magnifier preview the map centre for this source.
		surveyComm.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
	}

	/**
	 * Draws the base point with three styles: an unfilled ring, a filled circle and a selection
	 * ring of twice the size. The preview point is a filled circle, and the preview line is
	 * dashed. For example, at density 2.0 the 10 dip point size becomes 20 px.
	 */
	private void initLayers() {
		DisplayMetrics dm = mapView.getResources().getDisplayMetrics();

		// ustawienie sld dla linii
		LineSymbolizer lSld = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke stroke = new Stroke();
		// Alternates dash and gap lengths of 2.
		float[] dashedStroke = { 2, 2 };
		stroke.setStrokeDashArray(dashedStroke);
		stroke.setStrokeColor(rangefinderColorDefault);
		stroke.setStrokeWidth(calculateDipValue(dm, 2.0f));
		lSld.setStroke(stroke);

		// ustawienie sld punktu pomiarowego
		PointSymbolizer pSldForMeasurePoint = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		pSldForMeasurePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		pSldForMeasurePoint.setPointSize(calculateDipValue(dm, measurePointSize), null);
		pSldForMeasurePoint.setPointColor(rangefinderColorDefault);

		// ustawienie sld punktu bazowego
		PointSymbolizer pSldForBase = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		pSldForBase.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		pSldForBase.setPointSize(calculateDipValue(dm, measurePointSize), null);
		pSldForBase.setMarksBorderWidth(basepointBorderWidth, dm);
		pSldForBase.setPointColor(rangefinderColorDefault);

		// ustawienie sld punktu bazowego wypełnienie
		PointSymbolizer pSldForBaseFill = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		pSldForBaseFill.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		pSldForBaseFill.setPointSize(calculateDipValue(dm,measurePointSize),null);
		pSldForBaseFill.setPointColor(basepointFillColor);

		PointSymbolizer pSldBasepointSelection = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		pSldBasepointSelection.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		pSldBasepointSelection.setMarksBorderWidth(calculateDipValue(dm,selectionStrokeWidth), dm);
		// The selection ring is twice the point size, 20 dip, so it surrounds the base point
		// symbol.
		pSldBasepointSelection.setPointSize(calculateDipValue(dm,measurePointSize * 2), null);
		pSldBasepointSelection.setPointColor(rangefinderColorDefault);

		// dodaj warstwy do mapy
		TemporalMapLayerCollection tmpLayers = mapView.getTemporalLayers();
		// Keeps the returned layer objects so later calls can update their rows and recycle can
		// remove them.
		basePointsLayer = tmpLayers.addMemoryLayer(GeometryType.POINT,
		        pSldForBase);
		// style dodatkowe (wypełnienie i selection)
		basePointsLayer.addStyle(pSldForBaseFill);
		basePointsLayer.addSelectionStyle(pSldBasepointSelection);

		// warstwy tymczasowe linii i tymczasowy punkt
		rangefinderTempPointsLayer = tmpLayers.addMemoryLayer(
		        GeometryType.POINT, pSldForMeasurePoint);

		rangefinderTempLinesLayer = tmpLayers.addMemoryLayer(
		        GeometryType.LINESTRING, lSld);
	}

	@Override
	public SurveySourceType getSurveyType() {
		return SurveySourceType.RANGEFINDER;
	}

    @Override
	public int getSurveySourceIconRes() {
		return R.drawable.layer_measurement_rangefinder_method_ext;
	}

	@Override
	public void addMapButtons(CustomMapToolBase mapTool, MapViewBaseWithToolbar mapViewWithToolbar) {
		// The multi-image button holds the base point source choices from the layout; its entries
		// report clicks to onClick by tag.
		basepointButton = mapTool.addMultiImageButtonToMapToolbar(mapViewWithToolbar, R.layout.button_survey_rangefinder_basepoint,
				this, null);

		// The icon, and so the tag that onClick checks, depends on editVertexMode at the moment
		// the buttons are created.
		addMeasurePointButton = mapTool.addImageButtonToMapToolbar(mapViewWithToolbar, null,
				editVertexMode ? R.drawable.layer_measurement_rangefinder_single_point_edit : R.drawable.layer_measurement_rangefinder_single_point,
				false,
				this, null);
        // Stays disabled until refreshButtonsState sees a connected rangefinder and a base point.
        addMeasurePointButton.setEnabled(false);

		// Domyslnie wylaczony pomiar punktu bazowego za pomoca dalmierza
		basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, false);
	}

	/**
	 * Consumes every touch, including multi-touch, while BASE_POINT_SCREEN is active, so the map
	 * does not pan during picking. Each down or move with one pointer converts the screen position
	 * to map coordinates and moves the base point there. Haptic feedback fires only when no base
	 * point existed yet. Lifting the finger removes the crosshair and ends the request.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// dla punktu bazowego
		if (RangefinderMode.BASE_POINT_SCREEN.equals(rangefinderMode)) {
			// tylko pojednynczy punkt
			if (event.getPointerCount() == 1) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_POINTER_1_DOWN:
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						touchPoint = new PointF(event.getX(), event.getY());
						Coordinate coordCoord = JtsGeometryHelper.createCoordinate(mapView.getMapComponent()
								.getMapViewSettings().mapCoordsFromScreenCoords(
										new PointF(event.getX(), event.getY())));
						setBasePoint(coordCoord,
								SurveyMethod.MANUAL, basePoint == null);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_1_UP:
						touchPoint = null;
						surveyComm.invalidateMap();
						clearBasepointRequest();
						break;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The Paint is built lazily on first draw and then reused; it needs the map view's display
	 * metrics for the dip width.
	 */
	private Paint getCrossPaint() {
		if (currentCrossPaint == null) {
			currentCrossPaint = new Paint();
			currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
			currentCrossPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					currentCrossLineWidth, mapView.getResources().getDisplayMetrics()));
			currentCrossPaint.setStyle(Paint.Style.STROKE);
			currentCrossPaint.setAntiAlias(true);
		}
		return currentCrossPaint;
	}

    @Override
	public void drawOnMapView(Canvas canvas) {
		if (touchPoint != null) {
			// Draws a full-width horizontal line and a full-height vertical line through the touch
			// point; the last pixel index is the size minus 1.
			canvas.drawLine(0, touchPoint.y, canvas.getWidth() - 1, touchPoint.y, getCrossPaint());
			canvas.drawLine(touchPoint.x, 0, touchPoint.x, canvas.getHeight() - 1, getCrossPaint());
		}
	}

	/**
	 * The measure button and the rangefinder base point entry need both a connected rangefinder
	 * and an existing base point, because a reading is always measured from the current base
	 * point. The GPS entries follow whether localization is enabled. At the end, MEASURE_POINT
	 * deselects the base point button and any other mode deselects the measure button, which
	 * leaves at most one of the two selected.
	 */
	@Override
	public void refreshButtonsState(int selectedPosition) {
        // Jesli nie ma jeszcze guzików - wyjdz
        if (addMeasurePointButton == null || basepointButton == null) {
            return;
        }
        switch (rangefinderComponent.getRangefinderState()) {
            case CONNECTED:
                addMeasurePointButton.setEnabled(basePoint != null);
                basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point,
                        basePoint != null);
                break;
            case DISCONNECTED:
            default:
                addMeasurePointButton.setEnabled(false);
                basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, false);
                break;
        }
        basepointButton.enableImageButton(R.drawable.layer_measurement_gps_averaged_base_point,
                surveyGpsComponent.isLocalizationEnabled());
        basepointButton.enableImageButton(R.drawable.layer_measurement_gps_base_point,
                surveyGpsComponent.isLocalizationEnabled());
        if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) basepointButton.setSelected(false);
            else addMeasurePointButton.setSelected(false);
	}

    /**
     * The workaround flag only decides whether haptic feedback fires. The method is stored before
     * the layer check, so after recycle has released the layers only the method changes. The old
     * preview is cleared because it was measured from the previous base point, and layer row 0 is
     * reused when it exists.
     */
    public void setBasePoint(Coordinate point, SurveyMethod method, boolean workaround) {
        if(workaround) hapticNotify(HapticFeedback.NotificationEvents.NEW_BASE_POINT);
        basePointMethod = method;
        if (basePointsLayer == null) {
            return;
        }
    	basePoint = point;
		clearTempLayers();
		if (basePointsLayer.getRowsCount() > 0) {
			basePointsLayer.setGeometry(0, JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
		} else {
			basePointsLayer.addGeometry(JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
        }
        surveyComm.invalidateMap();
        refreshButtonsState(0);
    }

    /**
     * Builds a two-point line from the base point to the preview point with floating precision;
     * nothing is drawn while either point or the layer is missing.
     */
    private void updateTempLineLayer() {
        if(rangefinderTempLinesLayer != null && basePoint != null && tempPoint != null) {
			rangefinderTempLinesLayer.clear();
            Coordinate crds[] = new Coordinate[] { basePoint,
                    tempPoint };

            LineString ls = new GeometryFactory(new PrecisionModel(PrecisionModel
                    .FLOATING)).createLineString(crds);
			// jesli w warstwie juz istnieje poprawny liniowy obiekt tymczasowy
            // usun go i wstaw nowy
			if (rangefinderTempLinesLayer.getRowsCount() == 0) {
				rangefinderTempLinesLayer.addGeometry(ls);
            } else {
				rangefinderTempLinesLayer.setGeometry(0, ls);
            }
        }
    }

    /**
     * Assumes the layers exist; setBasePoint checks basePointsLayer first, and all three layers
     * are created and released together.
     */
    private void clearTempLayers() {
		rangefinderTempLinesLayer.clear();
		rangefinderTempPointsLayer.clear();
	}

	@Override
	public void recycle() {
        // Unregisters the listeners before the layers go, so no reading or state change arrives
        // while they are being torn down.
        rangefinderMode = null;
		rangefinderComponent.unregisterRangefinderListener(this);
		rangefinderComponent.unregisterStateChangeListener(this);
		rangefinderComponent.stopRangefinderListener();
		TemporalMapLayerCollection tmpLayers = mapView.getTemporalLayers();
		// Each layer is removed from the map, recycled and nulled; a null basePointsLayer makes
		// later setBasePoint calls store only the method.
		if (basePointsLayer != null) {
			tmpLayers.removeLayer(basePointsLayer);
			basePointsLayer.recycle();
			basePointsLayer = null;
		}
		if (rangefinderTempPointsLayer != null) {
			tmpLayers.removeLayer(rangefinderTempPointsLayer);
			rangefinderTempPointsLayer.recycle();
			rangefinderTempPointsLayer = null;
		}
		if (rangefinderTempLinesLayer != null) {
			tmpLayers.removeLayer(rangefinderTempLinesLayer);
			rangefinderTempLinesLayer.recycle();
			rangefinderTempLinesLayer = null;
		}
		// The rangefinder component is stopped after its listeners are gone, then the GPS helper
		// is recycled.
		rangefinderComponent.stopComponent();
        if (surveyGpsComponent != null) surveyGpsComponent.recycle();
	}

	@Override
	public void editVertexMode(boolean editVertex) {
		super.editVertexMode(editVertex);
		stopWaitingForGpsPacket();
        rangefinderMode = null;
    }

	/**
	 * Drops readings that arrive with no base point. When idle, a reading only shows a preview. In
	 * MEASURE_POINT the reading is tagged with the map SRID, the project EPSG and the RANGEFINDER
	 * method, and it either replaces the vertex at editVertexIndex or is added as a new point. In
	 * BASE_POINT_RANGEFINDER the reading becomes the new base point and keeps the previous method
	 * value. In the screen and GPS modes, readings are ignored.
	 */
	@Override
	public void onRangefinderPoint(final PLTIT pltitObject) {
		Coordinate newPoint = getPointFromRangefinder(pltitObject);
		if(newPoint == null) return;

        if (rangefinderMode == null) {
            addTempPoint(newPoint, false);
        } else if (RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
            // usun indykatory tymczasowe
            clearTempLayers();
            SurveyCoordinateWithMeta newCoord =
                    new SurveyCoordinateWithMeta(newPoint, mapSrid, AppProperties.getInstance().getProjectEpsg(),
                            SurveyMethod.RANGEFINDER);
            // Mod edycji wierzcholka/geometrii
            if (editVertexMode) {
                // modyfikacja wierzcholka w trybie edycji
                surveyComm.modPoint(editVertexIndex, newCoord);
            } else {
                //dodaj nowy punkt pomiarowy
                hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
                surveyComm.addNewPoint(newCoord);
            }
        } else if (RangefinderMode.BASE_POINT_RANGEFINDER.equals(rangefinderMode)) {
			// ustaw punkt bazowy
            setBasePoint(newPoint, basePointMethod, true);
			clearBasepointRequest();
		}
	}

	/**
	 * The silent flag suppresses haptic feedback, as when the preview is restored from saved
	 * state. The old point and line rows are removed first, so each layer holds at most one row,
	 * and tempPoint stores a copy of the coordinate.
	 */
	private void addTempPoint(Coordinate newPoint, boolean silent) {
        if(!silent) hapticNotify(HapticFeedback.NotificationEvents.NEW_TEMP_POINT);
		// usun stara geometrie
		if (rangefinderTempPointsLayer.getRowsCount() > 0) {
			rangefinderTempPointsLayer.remove(0);
		}
		if (rangefinderTempLinesLayer.getRowsCount() > 0) {
			rangefinderTempLinesLayer.remove(0);
		}
		tempPoint = new Coordinate(newPoint.x, newPoint.y);
		rangefinderTempPointsLayer.addGeometry(new GeometryFactory(
				new PrecisionModel(PrecisionModel.FLOATING)).createPoint(newPoint));
		updateTempLineLayer();
		surveyComm.invalidateMap();
	}

	/**
	 * Converts the azimuth from degrees to radians, so 90 degrees gives about 1.5708. For the
	 * PL1992 system the point is offset directly from the base point. Otherwise MeasureHelper
	 * computes it with mapSrid as both the input and the output system.
	 */
	private Coordinate getPointFromRangefinder(PLTIT pltitObject) {
		// bez bazowego punktu nie da rady
        if (pltitObject == null || basePoint == null) return null;

        float radAzimuth = (float) Math.toRadians(pltitObject.getAzimuth());
		if (mapSrid == SpatialReferenceSystem.PL1992.srid)
			return JtsGeometryHelper.getCoordinateFromBasePoint(
							basePoint, radAzimuth,
							pltitObject.getDistanceInMeters());
		return MeasureHelper.calcCoordAtDistanceUTM(basePoint, mapSrid, mapSrid, 
				pltitObject.getDistanceInMeters(), radAzimuth);
	}

	/**
	 * Buttons are refreshed first for every state. A missing configuration shows a dialog, and a
	 * reconnect while measuring restores the measure button's selected look.
	 */
	@Override
	public void onRangefinderStateChange(SurveyToolState state) {
		refreshButtonsState(0);
		if (SurveyToolState.NOT_CONFIGURED.equals(state)) {
			showNotConfiguredDialog();
		} else if (SurveyToolState.CONNECTED.equals(state)) {
			// Jesli w trybie pomiaru -> zaznacz przycisk pomiaru
			if (RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
				requestSurveyPointState();
			}
		}
	}

	private void showNotConfiguredDialog() {
		// tytul i ikona
		AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext())
				.setTitle(R.string.rangefinder_device)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.rangefinder_not_configured);

		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Pressing OK posts a RESTORE_SURVEY_SOURCE event on the default EventBus for
				// whichever subscriber handles it.
				EventBus.getDefault().post(new MapViewExtendedEvent(
						MapViewExtendedEvent.EventType.RESTORE_SURVEY_SOURCE));
			}
		});
		builder.show();
	}

	@Override
	public void setEditVertexIndex(Integer index) {
		super.setEditVertexIndex(index);
		// anuluj bierzaca akcje i ustaw przycisk
        rangefinderMode = null;
		addMeasurePointButton.setSelected(false);
	}

	/**
	 * For example, 10 dip at density 1.5 gives 15 px.
	 */
	private float calculateDipValue(DisplayMetrics dm, float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, dm);
	}

	//	Sprawdza czy jest wybrany wierzcholek do modyfikacji (edycji geometrii)
	private boolean isCoordinateSelectedInEditMode() {
		// Returns false only when edit mode is on and no vertex index is set, and tells the user
		// so with a toast.
		if (editVertexMode && (editVertexMode && editVertexIndex == null)) {
			Toast.makeText(mapView.getContext(), R.string.gps_measurment_edit_vertex_not_selected,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * The permission check runs first. If the helper asks for permissions, the click is dropped
	 * and the user must press again after answering. The view tag holds the drawable id that
	 * identifies which button or entry was pressed. Each branch toggles its mode together with the
	 * view's selection, and the buttons are refreshed at the end.
	 */
	@Override
	public void onClick(View v) {
        if(!backgroundLocationGranted) {
            if(LocationPermissionHelper.askForPermissionsIfNeeded(mapView.getContext(), true)) {
                return;
            } else {
                backgroundLocationGranted = true;
            }
        }

		int buttonType = (int)v.getTag();
		if (buttonType == R.drawable.layer_measurement_rangefinder_single_point) {
			if (v.isSelected()) {
                rangefinderMode = null;
				v.setSelected(false);
			} else {
				rangefinderMode = RangefinderMode.MEASURE_POINT;
				v.setSelected(true);
			}
		} else if (buttonType == R.drawable.layer_measurement_rangefinder_single_point_edit) {
			if (v.isSelected()) {
                rangefinderMode = null;
				v.setSelected(false);
			} else {
				// In edit mode, measuring starts only once a vertex to modify is selected.
				if(isCoordinateSelectedInEditMode()) {
					rangefinderMode = RangefinderMode.MEASURE_POINT;
					v.setSelected(true);
				}
			}
		} else if (buttonType == R.drawable.layer_measurement_gps_base_point_ext) {   //pojedynczy punkt GPS albo jego koniec
			if (v.isSelected()) {
				stopWaitingForGpsPacket();
			} else {
				// The mode is set inside the request, and only while localization is enabled.
				requestBasepointGpsSingle();
				v.setSelected(true);
			}
		} else if (buttonType == R.drawable.layer_measurement_from_screen_base_point_ext) {   //punkt na mapie
			if (v.isSelected()) {
                rangefinderMode = null;
				v.setSelected(false);
			} else {
                rangefinderMode = RangefinderMode.BASE_POINT_SCREEN;
				v.setSelected(true);
			}
		} else if (buttonType == R.drawable.layer_measurement_gps_averaged_base_point_ext) { //pojedynczy punkt GPS z usrednianiem albo jego koniec
            if (v.isSelected()) {
                // Stopping with enough collected fixes asks the user whether to keep the average;
                // with too few, the request is simply cancelled.
                if (surveyGpsComponent.enoughPointsToAverage()) askForAveraging();
                else stopWaitingForGpsPacket();
            } else {
                requestBasepointGpsAveraged();
                v.setSelected(true);
            }
		} else if (buttonType == R.drawable.layer_measurement_rangefinder_base_point_ext) {   // punkt z dalmierza
            if (v.isSelected()) {
                rangefinderMode = null;
                v.setSelected(false);
            } else {
                rangefinderMode = RangefinderMode.BASE_POINT_RANGEFINDER;
                v.setSelected(true);
            }
		}
		// refresh przyciski
		refreshButtonsState(0);
	}

	/**
	 * Deselects the base point button, clears any mode except MEASURE_POINT, cancels GPS requests
	 * and removes the averaging panel.
	 */
	private void stopWaitingForGpsPacket() {
		clearBasepointRequest();
		surveyGpsComponent.cancelAllRequests();
		dismissAveragedPointsPanel();
	}

	/**
	 * Averaging is paused while the dialog is open; the user's choice comes back through
	 * onAveragingGpsDialogResult.
	 */
	public void askForAveraging() {
		if(addMeasurePointButton != null) addMeasurePointButton.setSelected(false);
		surveyGpsComponent.pauseAveraging();
		mapView.getFragmentManager().beginTransaction().add(new AverageGpsPointsDialog(), "AverageGpsPointsDialog").commit();
	}

	/**
	 * MEASURE_POINT is left untouched, so ending a base point request does not end measuring.
	 */
	private void clearBasepointRequest() {
		if(basepointButton != null) basepointButton.setSelected(false);
		if(!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) rangefinderMode = null;
    }

	@Override
	public void updateSrid(int srid) {
		super.updateSrid(srid);
		// Later GPS fixes are returned in the new SRID.
		if(surveyGpsComponent != null) surveyGpsComponent.updateReturnSrid(srid);
	}

    /**
     * Optional fields are written only when non-null, so the restore step can tell an absent value
     * by its key. The GPS helper adds its own keys to the same Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(RANGEFINDER_BACKGROUND_LOCATION_GRANTED, backgroundLocationGranted);
        if (basePoint != null)
            outState.putSerializable(RANGEFINDER_SURVEY_BASE_POINT, basePoint);
        if (tempPoint != null)
            outState.putSerializable(RANGEFINDER_SURVEY_TEMP_POINT, tempPoint);
        if (rangefinderMode != null)
            outState.putSerializable(RANGEFINDER_SURVEY_MODE_STATE, rangefinderMode);
        if (basePointMethod != null)
            outState.putString(RANGEFINDER_BASE_POINT_METHOD, basePointMethod.toString());
        outState.putParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE, basepointButton.getButtonState());
        surveyGpsComponent.onSaveInstanceState(outState);
    }

	@Override
	public void onRestoreInstanceState(Bundle inState) {
        // Bundle.getBoolean gives false when the key is missing, so the permission check runs
        // again.
        backgroundLocationGranted = inState.getBoolean(RANGEFINDER_BACKGROUND_LOCATION_GRANTED);
		if (inState.containsKey(RANGEFINDER_SURVEY_BASE_POINT)) {
			Coordinate basePoint = (Coordinate) inState.getSerializable(RANGEFINDER_SURVEY_BASE_POINT);
			// The base point is restored first and without haptic feedback; setBasePoint clears
			// the preview layers, so the preview must be added after it.
			setBasePoint(basePoint, SurveyMethod.UNKNOWN, false);
		}
		// Replaces the UNKNOWN method set just above with the saved one.
		if (inState.containsKey(RANGEFINDER_BASE_POINT_METHOD)) {
			basePointMethod = SurveyMethod.valueOf(inState.getString(RANGEFINDER_BASE_POINT_METHOD));
		}
		if (inState.containsKey(RANGEFINDER_SURVEY_TEMP_POINT)) {
			Coordinate tmpPoint = (Coordinate) inState.getSerializable(RANGEFINDER_SURVEY_TEMP_POINT);
			// Added after the base point so that its line to the base point can be drawn and is
			// not wiped.
			addTempPoint(tmpPoint, true);
		}
		if(inState.containsKey(RANGEFINDER_SURVEY_MODE_STATE))
            rangefinderMode = (RangefinderMode) inState.getSerializable(RANGEFINDER_SURVEY_MODE_STATE);
		// Restores the measure button's selected look for a saved MEASURE_POINT mode.
		if(RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) requestSurveyPointState();
        basepointButton.setButtonState((MultiImageButton.MultiImageButtonState)
                inState.getParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE));
        surveyGpsComponent.onRestoreInstanceState(inState);
	}

    private void requestSurveyPointState() {
        // Changes only the button's look; the mode is set by the caller.
        addMeasurePointButton.setSelected(true);
    }

	/**
	 * When localization is disabled, nothing is requested and the mode stays unchanged.
	 */
	private void requestBasepointGpsSingle() {
		if(surveyGpsComponent.isLocalizationEnabled()) {
			rangefinderMode = RangefinderMode.BASE_POINT_GPS_SINGLE;
			surveyGpsComponent.requestSinglePoint();
		}
	}

	private void requestBasepointGpsAveraged() {
		if(surveyGpsComponent.isLocalizationEnabled()) {
			rangefinderMode = RangefinderMode.BASE_POINT_GPS_AVERAGED;
			surveyGpsComponent.requestAveragedPoint();
        }
    }

	/**
	 * GPS fixes are used only while a GPS base point is requested, and both GPS modes handle the
	 * fix the same way; in any other mode, or when idle, the fix is ignored.
	 */
	@Override
	public void onNewPoint(SurveyCoordinateWithMeta newPoint, boolean averagedPoint) {
		if(rangefinderMode == null) return;
		switch (rangefinderMode) {
			case BASE_POINT_GPS_SINGLE:
			case BASE_POINT_GPS_AVERAGED:
                setBasePoint(newPoint.getCoordinate(), SurveyMethod.GPS, true);
                clearBasepointRequest();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterStart() {

	}

	@Override
	public boolean selectVertexInTouchMode() {
		// Reports false, so this source does not ask for vertex selection by touch.
		return false;
	}

    /**
     * Creates the panel once and registers it with the info panel manager; both titles start with
     * the open text, and the closed title is replaced on the first update.
     */
    private void initAveragedPointsPanel() {
        if(averagedPointsPanel != null) return;
        averagedPointsPanel = new GpsAveragingModel(
                mapView.getContext().getString(R.string.gps_averaging_info_panel_title_open),
                mapView.getContext().getString(R.string.gps_averaging_info_panel_title_open));
        mapView.getInfoPanelManager().addInfoPanel(averagedPointsPanel);
    }

    /**
     * For example, 3 of 10 fixes shows "3/10" both in the closed title and in the averaging text.
     */
    private void updateAveragedPointsPanel(int currentPackets, int finalPackets) {
        initAveragedPointsPanel();
        averagedPointsPanel.setTitleClosed(String.format(mapView.getResources().getString(R.string.gps_averaging_info_panel_title_close),
                currentPackets + "/" + finalPackets));
        averagedPointsPanel.setAveraging(currentPackets + "/" + finalPackets);
        mapView.getInfoPanelManager().updateInfoPanel(averagedPointsPanel);
    }

    private void dismissAveragedPointsPanel() {
        if(averagedPointsPanel != null) {
            mapView.getInfoPanelManager().removePanel(averagedPointsPanel);
            averagedPointsPanel = null;
        }
    }

	/**
	 * When the counts match, as with 10 of 10, the panel is removed and the measure button is
	 * deselected; otherwise the panel shows progress.
	 */
	@Override
	public void averagedPointsUpdate(int currentPackets, int finalPackets) {
		if(currentPackets == finalPackets) {
			dismissAveragedPointsPanel();
            addMeasurePointButton.setSelected(false);
        } else {
			updateAveragedPointsPanel(currentPackets, finalPackets);
        }
    }

	@Override
	public void hapticNotify(HapticFeedback.NotificationEvents notificationEvent) {
		// Delegates to surveyComm, so registerSurveyComm must have run first.
		surveyComm.hapticNotify(notificationEvent);
	}

	/**
	 * Only a GPS base point request is aborted when GPS turns off, and the user is told by a
	 * toast. The buttons are refreshed for any GPS state, since the GPS entries depend on
	 * localization.
	 */
	@Override
	public void onGpsStateChange(SurveyToolState gpsState) {
		//gdy zgaśnie GPS a trwa pobieranie punktu bazowego z GPS, dajemy znać
		if((SurveyToolState.DISCONNECTED.equals(gpsState)) &&
				(RangefinderMode.BASE_POINT_GPS_SINGLE.equals(rangefinderMode) ||
						RangefinderMode.BASE_POINT_GPS_AVERAGED.equals(rangefinderMode))) {
			stopWaitingForGpsPacket();
			Toast.makeText(mapView.getContext(), "Prosze wlaczyc GPS", Toast.LENGTH_SHORT).show();
        }
        refreshButtonsState(0);
	}

	@Override
	public void cancelRequests() {
		// MEASURE_POINT survives cancelling; any other mode is cleared. GPS waiting is always
		// stopped.
		if(!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
			rangefinderMode = null;
			refreshButtonsState(0);
		}
		stopWaitingForGpsPacket();
	}

	@Override
	public void onAveragingGpsDialogResult(Boolean add) {
		// A null result means the dialog was left without a choice, so averaging resumes if
		// possible. True sets the averaged point as the base point, and false discards it.
		if(add == null) {
			// Averaging resumes only when the GPS helper allows it, and the base point button is
			// then selected again to show the request is still active.
			if(surveyGpsComponent.canResumeAveraging()) {
				surveyGpsComponent.resumeAveraging();
				if(basepointButton != null) basepointButton.setSelected(true);
			}
		} else if(add) {
			// cancelAveragedRequest supplies the averaged coordinate that becomes the base point.
			setBasePoint(surveyGpsComponent.cancelAveragedRequest().getCoordinate(), SurveyMethod.GPS, true);
			// After the averaged point is taken, this clears the mode, deselects the button and
			// removes the panel.
			stopWaitingForGpsPacket();
		} else {
			surveyGpsComponent.cancelAllRequests();
			stopWaitingForGpsPacket();
		}
	}
}
