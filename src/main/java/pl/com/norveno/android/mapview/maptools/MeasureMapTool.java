/*
 * Implements an interactive tool for measuring a line's length or a polygon's area from points the
 * user places on the map. Taps either add a point or pick the nearest existing one to drag. Each
 * change updates two parallel coordinate lists, one in map coordinates and one in WGS84, plus the
 * point layer, and then rebuilds the line layer and, in area mode, the polygon layer. Drawing
 * computes the metric results from the WGS84 list, pushes them to the info panel and paints a
 * crosshair under the finger. executeTool must run prepareTool before touches are handled, because
 * that call creates the layers, styles and geometry factory the handlers rely on.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Toolbar buttons switch between measuring and map navigation and remove points. Touch events edit
 * the point set only while touchHandling is on and navigation mode is off.
 */
public class MeasureMapTool extends CustomMapToolBase implements View.OnTouchListener {
    private final static float currentCrossLineWidth = 2.0f; // in pixels
	private final static String currentCrossLineColor = "#D0C000";
	private final static int measureFillOpacity = 128;
	
	private final static boolean DEBUG = false;

	/**
	 * One radius serves three purposes: hit-testing existing points on touch down, the drag
	 * threshold before a picked point starts moving, and the tolerance within which a release
	 * counts as a tap.
	 */
	private final static float searchScreenRadiusDip = 11f;

	private final static String OPERATION_MODE_KEY = "operationMode";
	private final static String POINTS_KEY = "pointCoords";

	public final static String STARTING_POINT_PARAM = "startingPoint";

	private final Paint currentCrossPaint = new Paint();

	private PointF currentTouchPoint = null;

	private PointF downTouchPoint = null;

	private PolygonSymbolizer fillStyle = null;

	private GeometryFactory geoFactory = null;

	private PointSymbolizer selectedPointStyle = null;

	/**
	 * Map-CRS coordinates in drawing order. This list, measureCoordsWgs and the rows of
	 * measurePointLayer share indices and must always change together, or index-based updates will
	 * hit the wrong point.
	 */
	private final ArrayList<Coordinate> measureCoords = new ArrayList<Coordinate>();

	/**
	 * WGS84 copy of measureCoords used for metric measurement. When no transformation is needed,
	 * it holds the same Coordinate objects as measureCoords.
	 */
	private final ArrayList<Coordinate> measureCoordsWgs = new ArrayList<Coordinate>();

	private LineSymbolizer lineStyle = null;

	private MemoryMapLayer<Polygon, Object> measureAreaLayer = null;

	private MemoryMapLayer<LineString, Object> measureLineLayer = null;

	private PointSymbolizer pointStyle = null;

	private SRSTransformation srsTransformation = null;

	private float searchScreenRadiusPix;

	/**
	 * Index of the point being edited in the current gesture, or null if there is none. Change it
	 * only through setSelectedCoordIndex so the layer's selection styling follows it.
	 */
	private Integer selectedCoordIndex;
	
	private final OperationMode operationMode;
	
	private MemoryMapLayer<Point, Object> measurePointLayer;

	private ImageButton measureModeButton = null;
	private ImageButton removePointButton = null;
	
	/**
	 * Becomes true once the finger has travelled at least searchScreenRadiusPix from the down
	 * point. It starts out true for a freshly added point.
	 */
	private boolean isMoveEnabled = false;
	/**
	 * Set when the gesture has added or moved a point, so that lifting the finger does not open
	 * the remove-point dialog.
	 */
	private boolean isRemoveDisabled = false;
	/**
	 * While true, onTouch declines every event so the map can be panned, and any navigation tool
	 * is allowed.
	 */
	private boolean mapNavigationMode = false;
	/**
	 * Records what the current gesture changed, so a second-finger tap knows whether to delete the
	 * new point or put a moved one back.
	 */
	private ToolMode toolMode = ToolMode.NONE;
	/**
	 * Position of the edited point before the gesture, which the MOVE_POINT undo restores. It
	 * stays valid because moves install a new Coordinate rather than mutating this one.
	 */
	private Coordinate originalCoord = null;
	private SurveyIntersegmentLengthsDrawer surveyIntersegmentLengthsDrawer;

	public enum OperationMode {
		MEASURE_LINE, MEASURE_AREA
	};
	
	private enum ToolMode {
		NONE, ADD_POINT, MOVE_POINT
	};
	
	private MeasureInfoModel measureInfoModel;

	/**
	 * Enabled in executeTool and disabled in cancelTool. It gates onTouch so events arriving
	 * before the layers exist, or after cancelling, are ignored.
	 */
	private boolean touchHandling = false;
    /**
     * Set only by the Bundle constructor, so a restored tool skips the start-up toast.
     */
    private boolean toolRestored = false;


	/**
	 * No point is selected at creation.
	 */
	public MeasureMapTool(OperationMode operationMode) {
		this.operationMode = operationMode;
		this.selectedCoordIndex = null;
	}
	
    public MeasureMapTool(Bundle toolSettings) {
        super(toolSettings);
        // valueOf throws if the stored name is missing or does not match an OperationMode
        // constant.
        operationMode = OperationMode.valueOf(toolSettings.getString(OPERATION_MODE_KEY));
        this.toolRestored = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only map-CRS coordinates are saved. The WGS84 list is rebuilt when the points are
        // re-added.
        outState.putString(OPERATION_MODE_KEY, operationMode.toString());

        List<MapPoint> mpts = new ArrayList<MapPoint>(measureCoords.size());
        for (Coordinate coord : measureCoords) {
            mpts.add(new MapPoint(coord.x, coord.y));
        }
        outState.putParcelableArray(POINTS_KEY, mpts.toArray(new MapPoint[mpts.size()]));
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each saved point goes back through addMeasureCoord, which recomputes the WGS84 copy and
        // rebuilds the layers. This requires the layers and the factory that prepareTool creates.
        MapPoint[] pointCoords = (MapPoint[]) savedInstanceState.getParcelableArray(POINTS_KEY);

        for (MapPoint mapPoint : pointCoords) {
            addMeasureCoord(mapPoint);
        }
    }

    /**
     * Order matters here. The transformation and the factory are set up before the layers, and the
     * factory must exist before the intersegment drawer is built, because the drawer receives
     * geoFactory.
     */
    private void prepareTool(MapViewBase parentMapView) {
        updatePaintProperties();

        TemporalMapLayerCollection temporalLayers = parentMapView.getTemporalLayers();

        updateGeometryTransformationAndFactory(AppProperties.getInstance().getSelectedMapCrs());

        // Converted once to pixels, for example 11 dip at display density 2.0 gives 22 px.
        this.searchScreenRadiusPix = convertDipToPixSize(
            parentMapView.getResources().getDisplayMetrics(),
            searchScreenRadiusDip);

        lineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke lineStroke = new Stroke();
        // Dash pattern of 8 units drawn followed by 2 units blank.
        lineStroke.setStrokeDashArray(new float[]{8,2});
        lineStroke.setStrokeColor(parentMapView.getResources().getColor(R.color.survey_main_color));
        lineStroke.setStrokeWidth(parentMapView.getResources().getDimension(
                R.dimen.survey_line_width));
        lineStyle.setStroke(lineStroke);

        fillStyle = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill areaFill = new Fill();
        areaFill.setFillColor(parentMapView.getResources()
                .getColor(R.color.survey_polygon_fill));
        areaFill.setFillOpacity(measureFillOpacity);

        fillStyle.setFill(areaFill);
        
        pointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
	    pointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		pointStyle.setPointSize(parentMapView.getResources().getDimension(
				R.dimen.survey_point_size), null);
		pointStyle.setPointColor(parentMapView.getResources()
				.getColor(R.color.survey_main_color));
		
		// The polygon layer exists only in area mode. In line mode measureAreaLayer stays null, so
		// every updatePolygonLayer call is guarded by an operation-mode check.
		if (this.operationMode == OperationMode.MEASURE_AREA) {
		    this.measureAreaLayer = temporalLayers.addMemoryLayer(
		        GeometryType.POLYGON,
		        fillStyle);
		}
		this.measureLineLayer = temporalLayers.addMemoryLayer(
		    GeometryType.LINESTRING,
		    lineStyle);
		this.measurePointLayer = temporalLayers.addMemoryLayer(
		    GeometryType.POINT,
		    pointStyle);

		selectedPointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		selectedPointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		selectedPointStyle.setPointSize(parentMapView.getResources()
				.getDimension(R.dimen.survey_point_size) * 1.5f, null);
		selectedPointStyle.setMarksBorderWidth(parentMapView.getResources()
				.getDimension(R.dimen.survey_selected_point_border_width), null);
		selectedPointStyle.setPointColor(parentMapView.getResources().getColor(
				R.color.survey_selected_point_fill));
		// This style marks the point that setSelectedCoordIndex flags as selected, drawn as a
		// larger unfilled ring.
		this.measurePointLayer.addSelectionStyle(selectedPointStyle);
		
		this.surveyIntersegmentLengthsDrawer = new SurveyIntersegmentLengthsDrawer(parentMapView.getResources(), measureLineLayer, measureAreaLayer, geoFactory);

		// Assumes the view is a MapView. The magnifier previews the map centre in navigation mode
		// and the touch point otherwise.
		if (mapNavigationMode) {
			((MapView) parentMapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
		} else {
			((MapView) parentMapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		}
	}

	/**
	 * Returns false without changing anything unless the tool is executing. Otherwise it converts
	 * screen pixels to map coordinates and appends a point.
	 */
	public boolean addMeasureScreenCoord(float x, float y) {
		if (getStatus() != MapToolStatus.EXECUTING) {
			return false;
		}
		addMeasureCoord(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y));
		return true;
	}

	private Coordinate getLastCoordinate() {
		if (isMeasurePointsLayerEmpty()) {
			return null;
		}
		return measurePointLayer.getLastGeometry().getCoordinate();
	}

	/**
	 * Disables touch handling and clears the gesture mode before finishing, and calls finish only
	 * if the tool is still executing, so repeated calls are harmless.
	 */
	private void cancelTool() {
		synchronized (this) {
			touchHandling = false;
			toolMode = ToolMode.NONE;
			if (MapToolStatus.EXECUTING.equals(getStatus())) {
				finish();
			}
		}
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if (isRecycled()) {
			return;
		}
		
		// With no points there is neither panel text to update nor a crosshair to draw.
		if (isMeasurePointsLayerEmpty()) {
		    return;
		}
		
		if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
			// A polygon row exists only once there are at least three points. Below that, the
			// panel shows zero area and zero length.
			Polygon measurePolygon = this.measureAreaLayer.getLastGeometry();
			if (measurePolygon != null) {
				drawMeasureAreaInfo();
			} else {
				String areaWithUnit = MeasureHelper.getAreaWithUnit(getMapView().getContext(), 0,
						AreaUnits.SQ_METER);
				measureInfoModel.setTitleOpened(getMapView().getResources()
						.getString(R.string.measurement_area_title_opened_info_format));
				measureInfoModel.setTitleClosed(String
						.format(getMapView().getResources().getString(
								R.string.measurement_area_title_closed_info_format), areaWithUnit));
				measureInfoModel.setArea(areaWithUnit);
				measureInfoModel.setLength(MeasureHelper.getLengthWithUnit(getMapView().getContext(),
						0, LengthUnits.METER));

				getMapView().getInfoPanelManager().updateInfoPanel(measureInfoModel);
			}
		} else {
			// A line row exists only from two points, which also guarantees the two WGS84 entries
			// that drawMeasureLineInfo reads.
			LineString measureLine = this.measureLineLayer.getLastGeometry();
			if (measureLine != null) {
				drawMeasureLineInfo();
			} else {
				String lengthWithUnit = MeasureHelper.getLengthWithUnit(getMapView().getContext(),
						0, LengthUnits.METER);
				measureInfoModel.setTitleOpened(getMapView().getResources()
						.getString(R.string.measurement_length_title_opened_info_format));
				measureInfoModel.setTitleClosed(String
						.format(getMapView().getResources().getString(
								R.string.measurement_length_title_closed_info_format), lengthWithUnit));
				measureInfoModel.setAzimuth(null);
				measureInfoModel.setLength(lengthWithUnit);

				getMapView().getInfoPanelManager().updateInfoPanel(measureInfoModel);
			}
		}

		// downTouchPoint and currentTouchPoint are set and cleared together, so the crosshair
		// appears only while a finger is down.
		if (downTouchPoint != null) {
			canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth() - 1, currentTouchPoint.y,
					this.currentCrossPaint);
			canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight() - 1,
					this.currentCrossPaint);
		}

		// Segment length labels are drawn on every frame, including in navigation mode.
		surveyIntersegmentLengthsDrawer.drawIntersegmentsLengths(
		    getMapView().getContext(),
		    getMapView().getMapComponent().getMapViewSettings(),
		    canvas);
	}

	@Override
	protected void executeTool() {
		// touchHandling is enabled before prepareTool, and the info model is created afterwards.
		// drawOnMapView returns early until points exist, so it never uses a missing model.
		super.executeTool();
		touchHandling = true;
		prepareTool(getMapView());
		measureInfoModel = new MeasureInfoModel();
		getMapView().getInfoPanelManager().addInfoPanel(measureInfoModel);
		if (!toolRestored) {
		    showToolStartInfoToast();
		}
	}

	/**
	 * Converts each value in place order into a new array of the same length.
	 */
	private float[] convertDipToPixSize(final DisplayMetrics dm, final float[] vals) {
		final float[] result = new float[vals.length];
		int i = 0;
		for (final float val : vals) {
			result[i++] = convertDipToPixSize(dm, val);
		}
		return result;
	}

	private float convertDipToPixSize(final DisplayMetrics dm, final float val) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, dm);
	}

	/**
	 * A transformation is kept only when the map CRS is not WGS84. A null transformation means map
	 * coordinates are already WGS84 and are reused in both lists.
	 */
	private void updateGeometryTransformationAndFactory(int srid) {
	    if (srid != SpatialReferenceSystem.WGS84.srid) {
	        srsTransformation = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid);
	    } else {
	        srsTransformation = null;
	    }

		// The factory is created only when absent, so a later call keeps the factory, and its
		// SRID, from the first call.
		if (geoFactory == null) {
		    geoFactory = new GeometryFactory(new PrecisionModel(
		        PrecisionModel.FLOATING), srid);
		}
	}

	private void updatePaintProperties() {
		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
		currentCrossPaint.setStrokeWidth(currentCrossLineWidth);
		currentCrossPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void finishTool() {
		// The panel is removed before the base class finishes. The layers are then detached and
		// emptied, but they stay referenced until recycleTool.
		getMapView().getInfoPanelManager().removePanel(measureInfoModel);
		super.finishTool();
		TemporalMapLayerCollection temporalLayers = getMapView().getTemporalLayers();
		if (measurePointLayer != null) {
			temporalLayers.removeLayer(measurePointLayer);
			measurePointLayer.clear();
		}
		
		if (measureAreaLayer != null) {
			temporalLayers.removeLayer(measureAreaLayer);
			measureAreaLayer.clear();
		}
		
		if (measureLineLayer != null) {
			temporalLayers.removeLayer(measureLineLayer);
			measureLineLayer.clear();
		}
	}

	private boolean isMeasurePointsLayerEmpty() {
	    return measurePointLayer == null || measurePointLayer.getRowsCount() == 0;
	}
	
	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		// Outside navigation mode, only the zoom button and map scrolling may run alongside this
		// tool.
		return mapNavigationMode
		        || toolType == MapToolType.ZOOM_BUTTON ||
		        toolType == MapToolType.SCROLL_MAP;
	}

	@Override
	protected void onMapChange(int newSrid) {
		super.onMapChange(newSrid);
		// Any in-progress gesture is dropped first. Then the transformation is rebuilt for the new
		// SRID, and both coordinate lists are re-derived from the point layer rows before the line
		// and polygon are rebuilt.
		resetToolSettings();
		updateGeometryTransformationAndFactory(newSrid);
		updateMeasureCoordsFromPointLayer();
		updateLineLayer();
		if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
		    updatePolygonLayer();
		}
	}

    /**
     * The point layer is the source of truth here. Each row yields a map coordinate and its WGS84
     * counterpart at the same index.
     */
    private void updateMeasureCoordsFromPointLayer() {
        measureCoords.clear();
        measureCoordsWgs.clear();
        if (measurePointLayer != null) {
            for (MemoryMapLayerRow<Point, Object> row : measurePointLayer.getRows()) {
                measureCoords.add(row.geometry.getCoordinate());
                if (srsTransformation != null) {
                    measureCoordsWgs.add(srsTransformation.getTransformation()
                            .transform(row.geometry.getCoordinate()));
                } else {
                    measureCoordsWgs.add(row.geometry.getCoordinate());
                }
            }
        }
    }

	@Override
	protected void recycleTool() {
		super.recycleTool();
		// cancelTool may finish the tool, which detaches the layers, before they are recycled and
		// dropped below.
		cancelTool();

		fillStyle = null;
		selectedPointStyle = null;
		lineStyle = null;
		pointStyle = null;
		currentTouchPoint = null;
		downTouchPoint = null;
		if (measurePointLayer != null) {
			measurePointLayer.recycle();
			measurePointLayer = null;
		}
		if (measureAreaLayer != null) {
			measureAreaLayer.recycle();
			measureAreaLayer = null;
		}
		if (measureLineLayer != null) {
			measureLineLayer.recycle();
			measureLineLayer = null;
		}
		measureCoords.clear();
		measureCoordsWgs.clear();
		srsTransformation = null;
		selectedCoordIndex = null;
		geoFactory = null;
	}

	/**
	 * Returning true consumes the event so the map does not react while points are edited. Moves
	 * are handled only when the gesture picked or created a point.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isRecycled()) {
			return false;
		}
		if (!touchHandling) {
			return false;
		}
		if (mapNavigationMode) {
			return false;
		}
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					onOnePointerDown(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					if (selectedCoordIndex != null) {
						onOnePointerMove(event.getX(), event.getY());
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					onOnePointerUp(event.getX(), event.getY());
					break;
			}
		} else if (event.getPointerCount() == 2) {
			// The mask ignores the pointer-index bits of the action, so any second finger going
			// down undoes the current gesture's change.
			if ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
				undoCurrentChange();
			}
		}
		return true;
	}

	private void setMapNavigationMode(boolean mapNavigationMode) {
		// Does nothing if the mode is unchanged. The MapView check runs only when a view is
		// attached.
		if (this.mapNavigationMode != mapNavigationMode) {
			this.mapNavigationMode = mapNavigationMode;
			MapViewBase parentMapView = getMapView();
			if (parentMapView != null) {
				if (!(parentMapView instanceof MapView)) {
					throw new IllegalStateException(
							"Cannot perform measurements on non MapView instances");
				}

				if (this.mapNavigationMode) {
					((MapView) parentMapView).getMagnifier().setPreviewSource(
							MapViewMagnifier.PreviewSource.MAP_CENTER);
				} else {
					((MapView) parentMapView).getMagnifier().setPreviewSource(
							MapViewMagnifier.PreviewSource.TOUCH_POINT);
				}

				updateOperationModeButtons();
			}
		}
	}
	
	private void updateOperationModeButtons() {
		// The mode button shows as selected while measuring, not while navigating.
		boolean measure = !this.mapNavigationMode;
		this.measureModeButton.setSelected(measure);
	}

	private void undoCurrentChange() {
		// An ADD_POINT gesture appended the point, so the last entry is removed. This holds even
		// if the new point was dragged, because moving keeps ADD_POINT.
		if (ToolMode.ADD_POINT == toolMode) {
			if (isMeasurePointsLayerEmpty()) {
			    return;
			}
			
		    // Selection is cleared before the row is removed, so the layer is never asked to
		    // deselect an index that no longer exists.
		    setSelectedCoordIndex(null);
			measureCoords.remove(measureCoords.size() - 1);
			measureCoordsWgs.remove(measureCoordsWgs.size() - 1);
			measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);

			updateLineLayer();
            if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
                updatePolygonLayer();
            }
			updateRemovePointEnabled();
			// Resetting sets the mode back to NONE, so a further second-finger tap in the same
			// gesture changes nothing.
			resetToolSettings();
			invalidateMapView();
		} else if (ToolMode.MOVE_POINT == toolMode && selectedCoordIndex != null) {
			MemoryMapLayerRow<Point, Object> modifiedRow;
			// The row is rebuilt from originalCoord and written back at the selected index. The
			// selection is cleared only afterwards, because setRow and the list updates need that
			// index.
			modifiedRow = new MemoryMapLayerRow<Point, Object>(geoFactory.createPoint(originalCoord));
		
			measureCoords.set(selectedCoordIndex, originalCoord);
			if (srsTransformation != null) {
				measureCoordsWgs.set(selectedCoordIndex, srsTransformation.getTransformation().transform(originalCoord));
			} else {
				measureCoordsWgs.set(selectedCoordIndex, originalCoord);
			}
			measurePointLayer.setRow(selectedCoordIndex, modifiedRow);
			setSelectedCoordIndex(null);

			updateLineLayer();
			if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
				updatePolygonLayer();
			}

			resetToolSettings();

			invalidateMapView();
		}
	}
	
	/**
	 * Example with a 22 px radius: a 15 px drift only moves the crosshair, while 25 px starts
	 * dragging the point. A new point already has isMoveEnabled set, so it follows the finger at
	 * once.
	 */
	private void onOnePointerMove(float x, float y) {
		currentTouchPoint.set(x, y);
		
		if (!isMoveEnabled) {
			if(GeometryUtility.distance(downTouchPoint.x, downTouchPoint.y, x, y) >= searchScreenRadiusPix) {
				isMoveEnabled = true;
			}
		}

		if (isMoveEnabled) {
			moveSelectedLineCoordTo(x, y);
		} else {
			invalidateMapView();
		}

	}

	private void onOnePointerUp(float x, float y) {
		// A plain tap on an existing point, with no add or move and a release within the radius of
		// the down point, asks whether to remove that point.
		if (!isRemoveDisabled && downTouchPoint != null && selectedCoordIndex != null
				&& GeometryUtility.distance(
						downTouchPoint.x, downTouchPoint.y, x, y) <= searchScreenRadiusPix) {
			showRemoveSelectedPointDialog(selectedCoordIndex);
		}
		// This clears gesture state but not the selection, which is dropped next so the
		// selected-point ring disappears on release.
		resetToolSettings();
		if (selectedCoordIndex != null) {
			setSelectedCoordIndex(null);

			invalidateMapView();
		}
	}

	/**
	 * The index is captured when the dialog opens, and removal happens only if the positive button
	 * is pressed.
	 */
	private void showRemoveSelectedPointDialog(final int pointIndex) {
		MapViewBase parentMapView = getMapView();
		AlertDialog alertDialog = new AlertDialog.Builder(parentMapView.getContext())
				.setTitle(R.string.measuremaptool_confirm_remove_title)
				.setMessage(R.string.measuremaptool_confirm_remove_selected)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeCoordAtIndex(pointIndex);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Clears per-gesture state. The selected index is left for callers to clear.
	 */
	private void resetToolSettings() {
		isMoveEnabled = false;
		isRemoveDisabled = false;
		downTouchPoint = null;
		originalCoord = null;
		currentTouchPoint = null;
		toolMode = ToolMode.NONE;
	}

	private void moveSelectedLineCoordTo(float x, float y) {
		if (selectedCoordIndex == null || isMeasurePointsLayerEmpty()) {
			return;
		}

		// A new Coordinate replaces the old one rather than mutating it, so originalCoord still
		// holds the pre-drag position for undo.
		MapPoint mapPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		Coordinate coord = new Coordinate(mapPoint.x, mapPoint.y);
		measureCoords.set(selectedCoordIndex, coord);
		if (srsTransformation != null) {
			measureCoordsWgs.set(selectedCoordIndex, srsTransformation.getTransformation().transform(coord));
		} else {
			measureCoordsWgs.set(selectedCoordIndex, coord);
		}
		measurePointLayer.setGeometry(selectedCoordIndex, geoFactory.createPoint(coord));
		
		// Only switches from NONE. A point added in this gesture keeps ADD_POINT, so undo deletes
		// it instead of moving it back.
		if (ToolMode.NONE == toolMode) {
			toolMode = ToolMode.MOVE_POINT;
		}
		isRemoveDisabled = true;
		updateLineLayer();
		if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
			updatePolygonLayer();
		}
		invalidateMapView();
	}

	private void removeCoordAtIndex(int removeIndex) {
		if (isMeasurePointsLayerEmpty()) {
		    return;
		}
		
		// Selection is cleared before removal so no stale index remains selected. All three
		// parallel structures are then shortened at the same index.
		setSelectedCoordIndex(null);
		measureCoords.remove(removeIndex);
		measureCoordsWgs.remove(removeIndex);
		measurePointLayer.remove(removeIndex);
		
		updateLineLayer();
		if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
		    updatePolygonLayer();
		}
		
		invalidateMapView();
	}

	/**
	 * Only asks for confirmation when points exist. The lists and layers are emptied inside the
	 * positive-button handler.
	 */
	private void removeAllCoords() {
		if (isMeasurePointsLayerEmpty()) {
		    return;
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(getMapView().getContext())
		        .setTitle(R.string.measuremaptool_confirm_remove_title)
		        .setMessage(R.string.measuremaptool_confirm_remove_all)
		        .setCancelable(true)
		        .setNegativeButton(R.string.cancel, null)
		        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                measureCoords.clear();
		                measureCoordsWgs.clear();
		                measurePointLayer.clear();
		                setSelectedCoordIndex(null);
		                
		                updateLineLayer();
		                if (OperationMode.MEASURE_AREA.equals(operationMode)) {
		                    updatePolygonLayer();
		                }
		                
		                invalidateMapView();
		                updateRemovePointEnabled();
		            }
		        })
		        .create();
		alertDialog.show();
	}

	/**
	 * Removes the newest point from all three parallel structures without confirmation. This is
	 * the short-click action of the remove button.
	 */
	private void removeLastCoord() {
	    if (isMeasurePointsLayerEmpty()) {
	        return;
	    }
	    
	    setSelectedCoordIndex(null);
	    measureCoords.remove(measureCoords.size() - 1);
	    measureCoordsWgs.remove(measureCoordsWgs.size() - 1);
	    measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);

	    updateLineLayer();
	    if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
	        updatePolygonLayer();
	    }
	    
	    refreshMapView();
	    updateRemovePointEnabled();
	}

	/**
	 * The screen-pixel radius is converted to a map distance so the hit test is in map units. A
	 * miss adds a new point at the touch location, and a hit selects that point and waits for the
	 * drag threshold.
	 */
	private void onOnePointerDown(float x, float y) {
		setTouchDownCoords(x, y);
		
		MapPoint mapPoint = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);

		Integer nereastGeometryIndex = measurePointLayer.findNearestGeometryIndexInRange(
		    mapPoint.x, mapPoint.y,
		    getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(searchScreenRadiusPix));

		setSelectedCoordIndex(nereastGeometryIndex);

		if (selectedCoordIndex == null) {
			addMeasureCoord(mapPoint);
		} else {
			// Saves the picked point's position before any move so a second-finger tap can restore
			// it.
			originalCoord = (Coordinate)measurePointLayer.getGeometry(nereastGeometryIndex).getCoordinate();
			isMoveEnabled = false;

			invalidateMapView();
		}
	}

	/**
	 * The new point is appended and selected, and the flags make the current finger drag it
	 * immediately. Lifting the finger does not offer removal, and a second-finger tap deletes it.
	 */
	private void addMeasureCoord(MapPoint coords) {
		Coordinate wgsCoord;
		Coordinate mapCoord;
		if (srsTransformation != null) {
		    mapCoord = new Coordinate(coords.x, coords.y);
		    originalCoord = mapCoord;
		    measureCoords.add(mapCoord);
			wgsCoord = srsTransformation.getTransformation().transform(mapCoord);
			measureCoordsWgs.add(wgsCoord);
		} else {
			mapCoord = wgsCoord = new Coordinate(coords.x, coords.y);
			originalCoord = mapCoord;
			measureCoords.add(mapCoord);
			measureCoordsWgs.add(wgsCoord);
		}
		// addGeometry's return value is used as the selected row index, which matches the list
		// index because all three structures grew by one.
		setSelectedCoordIndex(measurePointLayer.addGeometry(geoFactory.createPoint(mapCoord)));
		toolMode = ToolMode.ADD_POINT;
		isRemoveDisabled = true;
		isMoveEnabled = true;

		updateLineLayer();
		if (OperationMode.MEASURE_AREA.equals(this.operationMode)) {
			updatePolygonLayer();
		}
		updateRemovePointEnabled();
		invalidateMapView();
	}

	/**
	 * Called only when a polygon row exists, so there are at least three points and index 0 is
	 * valid. Example: for points A, B, C, the perimeter list is A, B, C, A, giving three segments.
	 */
	private void drawMeasureAreaInfo() {
		// Area and perimeter are computed on the WGS84 copy, so results are in metres whatever CRS
		// the map uses. measurePolygonArea appends the closing point to the list it is given, so it
		// gets a copy.
		double areaMeters = MeasureHelper.measurePolygonArea(new ArrayList<Coordinate>(measureCoordsWgs),
				SpatialReferenceSystem.WGS84.srid);
		// copy with the closing point back to the first one
		List<Coordinate> perimeterCoordsWgs = new ArrayList<Coordinate>(measureCoordsWgs);
		perimeterCoordsWgs.add(measureCoordsWgs.get(0));
		double perimeterMeters = MeasureHelper.measureLineLength(perimeterCoordsWgs,
				SpatialReferenceSystem.WGS84.srid);

		String areaWithUnit = MeasureHelper.getAreaWithUnit(getMapView().getContext(), areaMeters, AreaUnits.SQ_METER);
		String perimeterWithUnit = MeasureHelper.getLengthWithUnit(getMapView().getContext(), perimeterMeters, LengthUnits.METER);
		measureInfoModel.setTitleOpened(getMapView().getResources().getString(R.string.measurement_area_title_opened_info_format));
		measureInfoModel.setTitleClosed(String.format(getMapView().getResources().getString(R.string.measurement_area_title_closed_info_format), areaWithUnit));
		measureInfoModel.setArea(String.format(getMapView().getResources().getString(R.string.measurement_area_info_format),	areaWithUnit));
		measureInfoModel.setLength(String.format(getMapView().getResources().getString(R.string.measurement_area_perimeter_info_format), perimeterWithUnit));

		getMapView().getInfoPanelManager().updateInfoPanel(measureInfoModel);
	}

	private void drawMeasureLineInfo() {
		if (getLastCoordinate() == null) {
			return;
		}

		// Azimuth is taken between the last two WGS84 points. This runs only when a line geometry
		// exists, which means at least two points, so index size-2 is valid. calcAzimuthAndDistance
		// gives the reverse bearing, so the newest point goes first for the last segment's bearing.
		Coordinate startCoord =  measureCoordsWgs.get(measureCoordsWgs.size() - 1);
		Coordinate endCoord =  measureCoordsWgs.get(measureCoordsWgs.size() - 2);
		
		// The bearing is converted from radians to degrees, for example half pi becomes 90.00 once
		// formatted.
		double azimuthDegrees = Math.toDegrees(MeasureHelper.calcAzimuthAndDistance(startCoord, endCoord).bearing);

		// Total length sums every segment of the full WGS84 list, not just the last one.
		double distMeters = MeasureHelper.measureLineLength(measureCoordsWgs,
				SpatialReferenceSystem.WGS84.srid);

		Context context = getMapComponent().getAppContext();
		
		measureInfoModel.setTitleOpened(getMapView().getResources().getString(R.string.measurement_length_title_opened_info_format));
		measureInfoModel.setTitleClosed(String.format(getMapView().getResources().getString(R.string.measurement_length_title_closed_info_format), MeasureHelper.getLengthWithUnit(getMapView().getContext(), distMeters, LengthUnits.METER)));
		// Two decimal places are used, formatted with the default locale, and the degree sign
		// comes from resources.
		measureInfoModel.setAzimuth(String
				.format(getMapView().getResources().getString(R.string.measurement_length_azimuth_info_format),
						String.format("%.2f", azimuthDegrees) + context.getString(R.string.common_degree_sign)));
		measureInfoModel.setLength(String.format(getMapView().getResources().getString(R.string.measurement_length_info_format), MeasureHelper.getLengthWithUnit(getMapView().getContext(), distMeters, LengthUnits.METER)));

		getMapView().getInfoPanelManager().updateInfoPanel(measureInfoModel);
	}

	/**
	 * Returns false when there are no points, so the long click is not consumed.
	 */
	private boolean centerToLastCoord() {
		if (isMeasurePointsLayerEmpty()) {
		    return false;
		}
		
		Coordinate lastCoord = measurePointLayer.getLastGeometry().getCoordinate();
		getMapComponent().centerMapTo(lastCoord.x, lastCoord.y);

		invalidateMapView();
		return true;
	}

	private void setTouchDownCoords(float x, float y) {
		// Two separate PointF objects are created, so moving the current point leaves the down
		// point fixed for threshold checks.
		downTouchPoint = new PointF(x,y);
		currentTouchPoint = new PointF(x,y);
	}

	private void showToolStartInfoToast() {
		showInfoToast(R.string.measuremaptool_tool_start_info);
	}

	private void showInfoToast(int messageId) {
		Toast.makeText(getMapComponent().getAppContext(), messageId, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * On the mode button, a short click toggles navigation and a long click centres on the last
	 * point. On the remove button, a short click removes the last point and a long click offers to
	 * remove all.
	 */
	private class ImageButtonOnAnyClickListener implements View.OnClickListener, View.OnLongClickListener {
		@Override
		public void onClick(View v) {
			if (v == MeasureMapTool.this.measureModeButton) {
				setMapNavigationMode(!MeasureMapTool.this.mapNavigationMode);
			} else if (v == MeasureMapTool.this.removePointButton) {
				removeLastCoord();
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (v == MeasureMapTool.this.measureModeButton) {
				return centerToLastCoord();
			} else if (v == MeasureMapTool.this.removePointButton) {
				removeAllCoords();
				return true;
			}

			return false;
		}
	}


	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
	}
	

	@Override
	protected void stopCustomTool() {
		super.stopCustomTool();
	}

	@Override
	public boolean canBeReplacedByCustomTool(CustomMapTool newCustomTool) {
		// Any new custom tool may replace this one.
		return true;
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase parentMapView) {
		// Throws unless the view supports a toolbar. The remove button is added first, then one
		// mode button whose icon depends on the operation mode.
		clearToolbar();

		if (!(parentMapView instanceof MapViewBaseWithToolbar)) {
			throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
		}

		ImageButtonOnAnyClickListener imageButtonOnClickListener = new ImageButtonOnAnyClickListener();
		MapViewBaseWithToolbar mapViewWithToolbar = (MapViewBaseWithToolbar) parentMapView;

		this.removePointButton = addImageButtonToMapToolbar(mapViewWithToolbar, null, R.drawable.layer_measurement_remove_last_point,
				true, imageButtonOnClickListener, imageButtonOnClickListener);

		if (this.operationMode == OperationMode.MEASURE_LINE) {
			this.measureModeButton = addImageButtonToMapToolbar(mapViewWithToolbar, null,
					R.drawable.measure_line, false, imageButtonOnClickListener,
					imageButtonOnClickListener);
		} else if (this.operationMode == OperationMode.MEASURE_AREA) {
			this.measureModeButton = addImageButtonToMapToolbar(mapViewWithToolbar, null,
					R.drawable.measure_area, false, imageButtonOnClickListener,
					imageButtonOnClickListener);
		}

		// Syncs the new buttons with the current state, with remove enabled only when points
		// exist.
		updateRemovePointEnabled();
		updateOperationModeButtons();

		return super.addMapToolbarItems(parentMapView);
	}

	@Override
	protected void removeMapToolbarItems(MapViewBaseWithToolbar mapView) {
		super.removeMapToolbarItems(mapView);
		// Nulling the buttons makes updateRemovePointEnabled skip its update until the toolbar is
		// rebuilt.
		this.measureModeButton = null;
		this.removePointButton = null;
	}
	
	private void setSelectedCoordIndex(Integer index) {
	    // Does nothing when NumberUtils.equals reports the indices equal. Otherwise the old row is
	    // deselected before the new one is selected, so this method leaves at most one row marked.
	    if (!NumberUtils.equals(this.selectedCoordIndex, index)) {
	        final Integer oldIndex = this.selectedCoordIndex;
    		if (oldIndex != null) {
    		    this.measurePointLayer.setRowSelected(oldIndex, false);
    		}
    		this.selectedCoordIndex = index;
    		if (index != null) {
    		    this.measurePointLayer.setRowSelected(index, true);
    		}
	    }
	}
	
	/**
	 * Fewer than two coordinates cannot form a line, so the layer is emptied. Otherwise a single
	 * row at index 0 is created once and then replaced on each update.
	 */
	private void updateLineLayer() {
	    if (this.measureCoords.size() < 2) {
	        this.measureLineLayer.clear();
	    } else {
	        final LineString line = geoFactory.createLineString(
	            this.measureCoords.toArray(new Coordinate[this.measureCoords.size()]));
	        if (this.measureLineLayer.getRowsCount() == 0) {
	            this.measureLineLayer.addGeometry(line);
	        } else {
    	        this.measureLineLayer.setGeometry(0, line);
	        }
	    }
	}
	
	/**
	 * Needs at least three coordinates. For example, three coordinates give a four-slot ring whose
	 * last slot repeats the first, which a LinearRing requires. The single row at index 0 is
	 * reused like the line layer's.
	 */
	private void updatePolygonLayer() {
	     if (this.measureCoords.size() < 3) {
             this.measureAreaLayer.clear();
         } else {
             // extra slot closes the ring with the first coordinate
             final Coordinate[] shellArray
                 = this.measureCoords.toArray(new Coordinate[this.measureCoords.size() + 1]);
             shellArray[shellArray.length - 1] = shellArray[0];

             final LinearRing shell = geoFactory.createLinearRing(shellArray);
             final Polygon polygon = geoFactory.createPolygon(shell, null);
             if (this.measureAreaLayer.getRowsCount() == 0) {
                 this.measureAreaLayer.addGeometry(polygon);
             } else {
                 this.measureAreaLayer.setGeometry(0, polygon);
             }
         }
	}
	
	private void updateRemovePointEnabled() {
	    if (removePointButton != null) {
	        // The button stays disabled while there are no points.
	        removePointButton.setEnabled(!isMeasurePointsLayerEmpty());
	    }
	}
}
