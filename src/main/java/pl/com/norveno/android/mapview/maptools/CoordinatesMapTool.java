/*
 * Lets the user pick a point on the map by touch and shows its coordinates in two info panels: one
 * in the project reference system and one in WGS84 as degrees, minutes and seconds. executeTool
 * registers the panels and two temporary memory layers, a circle marker and a small two-line
 * cross, and builds transformations from the map SRID. Touch handlers rewrite the single marker
 * geometry and the cross, then updatePanels re-projects the marker and refreshes both panels. The
 * share button converts the marker off the UI thread and broadcasts the text. A toolbar toggle
 * switches to navigation mode, in which touches are not consumed.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class CoordinatesMapTool extends CustomMapToolBase implements View.OnTouchListener {
	private static final String currentCrossLineColor = "#D0C000";

	private static final float currentCrossLineWidth = 2.0f;
	private static final String defaultDecimalFormat = "#.##";
	private static final String wgsDecimalFormat = "#.#####";
	private static final char DEGREE_CHAR = 0x00B0; // 176

	public static final String CENTER_POINT_PARAM = "centerPoint";

	private final static String measurePointColorBg = "#FF0000";
	private final static int measurePointSizeBg = 15;

	private GeometryFactory gf;
	private String outOfBoundsString;
	private Paint currentCrossPaint;
	/**
	 * Screen position of the finger. It is non-null only between a down and an up event, and
	 * drawOnMapView draws the full-screen crosshair only then.
	 */
	private PointF currentTouchPoint;
	private CoordsMapInfoModel coordsMapInfoModel;
	private CoordsWgsInfoModel coordsWgsInfoModel;
	/**
	 * Half of the 15 dp marker size, in pixels. It sets the circle diameter and the half-length of
	 * each cross arm; at density 2, 15 dp is 30 px, so the radius is 15 px.
	 */
	private float radius;

	private ImageButton coordsButton = null;

	/**
	 * A transformation is null when the map SRID already equals its target, and the prepare
	 * methods then use the point unchanged.
	 */
	private SRSTransformation mapToProjectTransform;
	private SRSTransformation mapToWgsTransform;

	/**
	 * Holds at most one point, because insertCoord clears the layer before adding. Row 0 is read
	 * everywhere as the current marker.
	 */
	private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;
	private MemoryMapLayer<LineString, Object> coordsLineLayer = null;

	/**
	 * Last marker position in map coordinates. It is saved under CENTER_POINT_PARAM and stays null
	 * until a point is placed.
	 */
	private MapPoint currentMapPoint;

	private boolean mapNavigationMode = false;

	public CoordinatesMapTool() {
		super();
	}

	public CoordinatesMapTool(Bundle savedInstanceState) {
		super(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outSavedInstanceState) {
		super.onSaveInstanceState(outSavedInstanceState);

		outSavedInstanceState.putParcelable(CENTER_POINT_PARAM, currentMapPoint);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The saved map point is turned back into screen coordinates with the current view
		// settings, so the marker returns to the same map location. setTouchPoint relies on the
		// layers and geometry factory created in executeTool.
		MapPoint centerPoint = savedInstanceState.getParcelable(CENTER_POINT_PARAM);
		if (centerPoint != null) {
			MapViewSettings viewSettings = getMapComponent().getMapViewSettings();
			PointF screenPoint = viewSettings.screenCoordsFromMapCoords(centerPoint.x, centerPoint.y);
			setTouchPoint(screenPoint.x, screenPoint.y);
		}
	}

	@Override
	protected void executeTool() {
		outOfBoundsString = getMapComponent().getAppContext().getString(R.string.coordinates_out_of_bounds);
		
		coordsMapInfoModel = new CoordsMapInfoModel(getMapView().getResources().getString(R.string.coords_map_title_info_format), getMapView().getResources().getString(R.string.coords_map_title_info_format));
		coordsWgsInfoModel = new CoordsWgsInfoModel(getMapView().getResources().getString(R.string.coords_wgs_title_info_format), getMapView().getResources().getString(R.string.coords_wgs_title_info_format));
		// Each panel starts with its label formatted around an empty value.
		coordsMapInfoModel.setX(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x), ""));
		coordsMapInfoModel.setY(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y), ""));
		coordsWgsInfoModel.setLatitude(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lat), ""));
		coordsWgsInfoModel.setLongitude(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lon), ""));
		getMapView().getInfoPanelManager().addInfoPanel(coordsMapInfoModel);
		getMapView().getInfoPanelManager().addInfoPanel(coordsWgsInfoModel);

		DisplayMetrics metrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();

		TemporalMapLayerCollection temporalLayers = getMapView().getTemporalLayers();
		
		// Converts the marker size from dp to pixels and halves it, giving the radius shared by
		// the circle and the cross.
		radius = calculateDipValue(metrics, measurePointSizeBg) / 2.0f;
		PointSymbolizer pointSymbBg = new PointSymbolizer(null, 0, Float.MAX_VALUE);
		pointSymbBg.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		pointSymbBg.setPointSize(radius * 2, null);
		pointSymbBg.setMarksBorderWidth(2, metrics);
		pointSymbBg.setPointColor(measurePointColorBg);
		LineSymbolizer lineSymb = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke stroke = new Stroke();
		stroke.setStrokeColor("#FF0000");
		lineSymb.setStroke(stroke);
		
		coordsPointLayerBg = temporalLayers.addMemoryLayer(GeometryType.POINT, pointSymbBg);
		coordsLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, lineSymb);
		
		updatePaintProperties(metrics);

		// Transformations are built from the current map SRID here and rebuilt by onMapChange.
		setTransformations(getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
		
		showMapMagnifier();
		
		super.executeTool();
	}

	private void setTransformations(int mapSrid) {
		// The factory carries the map SRID. The cross lines are created with it, and the marker
		// point is stamped with gf.getSRID() before it is re-projected.
		gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), mapSrid);
		// The project transformation is built from the proj4 definition in AppProperties and only
		// when the map SRID differs from the project EPSG code.
		if (mapSrid != AppProperties.getInstance().getProjectEpsg()) {
			mapToProjectTransform = new SRSTransformation(mapSrid, AppProperties.getInstance().getProjectProj4Def(), AppProperties.getInstance().getProjectEpsg());
		} else {
			mapToProjectTransform = null;
		}
		if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
			mapToWgsTransform = new SRSTransformation(mapSrid, SpatialReferenceSystem.WGS84.srid);
		} else {
			mapToWgsTransform = null;
		}
	}

	@Override
	protected void onMapChange(int newMapSrid) {
		setTransformations(newMapSrid);
		// Panels are refreshed after the transformations are rebuilt, so the shown values use the
		// new map SRID.
		updatePanels();
		super.onMapChange(newMapSrid);
	}
	
	@Override
	protected void finishTool() {
		// Removes the panels and temporary layers that executeTool added, then drops the
		// transformations.
		getMapView().getInfoPanelManager().removePanel(coordsWgsInfoModel);
		getMapView().getInfoPanelManager().removePanel(coordsMapInfoModel);
		getMapView().getTemporalLayers().removeLayer(coordsPointLayerBg);
		getMapView().getTemporalLayers().removeLayer(coordsLineLayer);
		
		mapToProjectTransform = null;
		mapToWgsTransform = null;
		
		super.finishTool();
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		clearToolbar();

		if (mapView instanceof MapView) {
			MapView mapView2 = (MapView) mapView;
			
			addImageButtonToMapToolbar(mapView2, null, R.drawable.ic_action_share, true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing does nothing until a marker has been placed.
					if (coordsPointLayerBg.getRowsCount() != 0) {
						Point p = coordsPointLayerBg.getGeometry(0);
						p.setSRID(gf.getSRID());
						prepareMessage(p);
					}
				}
			}, null);
			
			coordsButton = addImageButtonToMapToolbar(mapView2, null, R.drawable.coord, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setMapNavigationMode(!mapNavigationMode);
				}
			}, null);
			// Selected means touch-picking mode (mapNavigationMode false);
			// updateOperationModeButtons keeps this in step after each toggle.
			coordsButton.setSelected(true);

		} else {
			throw new IllegalStateException("Cannot add map toolbar items to non MapView instances");
		}
		
		return super.addMapToolbarItems(mapView);
	}
    
    private void setMapNavigationMode(boolean mapNavigationMode) {
		// Setting the same mode again does nothing. In navigation mode the magnifier previews the
		// map centre, otherwise the touch point. With no map view, only the flag changes and the
		// button is not updated.
		if (this.mapNavigationMode != mapNavigationMode) {
			this.mapNavigationMode  = mapNavigationMode;
			MapViewBase mapViewBase = getMapView();
			if (mapViewBase != null) {
				if (mapViewBase instanceof MapView) {
					MapView mapView = (MapView)mapViewBase;
					if (this.mapNavigationMode) {
						mapView.getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
					} else {
						mapView.getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
					}
				} else {
					throw new IllegalStateException("Cannot perform measurements on non MapView instances");
				}
				updateOperationModeButtons();
			}
		}
	}

    private void updateOperationModeButtons() {
		coordsButton.setSelected(!mapNavigationMode);
	}

	protected void prepareMessage(Point p) {
		// onPreExecute shows a progress dialog through a local broadcast, doInBackground does the
		// transformations, and onPostExecute hides the dialog and broadcasts the text or shows a
		// failure toast.
		new AsyncTask<Point, Void, Point[]>() {
			@Override
			protected void onPreExecute() {
				Intent intent = new Intent("mapView:showProgressDialog");
				intent.putExtra("message", getMapComponent().getAppContext().getString(R.string.preparing_data));
				getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
				super.onPreExecute();
			}

			@Override
			protected Point[] doInBackground(Point... params) {

				Point p = params[0];

				Point coordsWGS84 = preparePointInWgsSrid(p);
				Point coordsInProjectReference = preparePointInProjectSrid(p);

				// The result always has two slots. The project point is also dropped when its SRID
				// equals the WGS84 one, so the same coordinates are not sent twice.
				Point coordsInProjectReferenceToSend = null;
				// the project point is null when the point lies outside the project reference system
				if (coordsInProjectReference != null && coordsWGS84.getSRID() != coordsInProjectReference.getSRID()) {
					coordsInProjectReferenceToSend = coordsInProjectReference;
				}
				Point[] result = new Point[] { coordsWGS84, coordsInProjectReferenceToSend};
				
				return result;
			}

			@Override
			protected void onPostExecute(Point[] coordsToSend) {
				getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));

				Context context = getMapComponent().getAppContext();
				if (coordsToSend != null && coordsToSend.length >= 1) {
					StringBuilder builder = new StringBuilder();
					for (Point p : coordsToSend) {
						if (p != null) {
							// The format depends on the SRID. PL1992 gives X then Y, WGS84 gives
							// latitude (Y) before longitude (X), and any other SRID is labelled
							// like "EPSG:3857".
							if (p.getSRID() == SpatialReferenceSystem.PL1992.srid) {
								builder.append(String.format(context.getString(R.string.coordinates_text_message_coords_pl), p.getX(), p.getY()));
							} else if (p.getSRID() == SpatialReferenceSystem.WGS84.srid) {
								builder.append(String.format(context.getString(R.string.coordinates_text_message_coords_wgs), p.getY(),p.getX()));
							} else {
								builder.append(String.format(context.getString(R.string.coordinates_text_message_coords_map), p.getX(), p.getY(), "EPSG:".concat(String.valueOf(p.getSRID()))));
							}
						}
					}
					// Text is sent only when at least one point was formatted; if both slots are
					// null, the failure toast is shown instead.
					if (builder.length() > 1) {
						Intent intent = new Intent("mapView:send");
						intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
						getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
					} else {
						Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, R.string.coordinates_determining_forestry_failed, Toast.LENGTH_LONG).show();
				}

				super.onPostExecute(coordsToSend);
			}
		}.execute(p);

	}

	/**
	 * Returns null for a null input, or when a transformation is needed and the compatibility
	 * check rejects the point. Without a transformation it returns the input object itself, so
	 * stamping the project EPSG also changes the caller's point; in that case the project EPSG
	 * already equals the map SRID.
	 */
	protected Point preparePointInProjectSrid(Point p) {

		if (p == null) {
			return null;
		}

		Point coordsInProjectReference = null;
		if (mapToProjectTransform != null) {
			if (ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(p)) {
				coordsInProjectReference = mapToProjectTransform.getTransformation().transform(p);
			}
		} else {
			coordsInProjectReference = p;
		}
		if (coordsInProjectReference != null) {
			coordsInProjectReference.setSRID(AppProperties.getInstance().getProjectEpsg());
		}

		return coordsInProjectReference;
	}

	/**
	 * Same pattern as the project conversion, but with no bounds check. The result, or the input
	 * itself when the map is already WGS84, is stamped with the WGS84 SRID.
	 */
	protected Point preparePointInWgsSrid(Point p) {

		if (p == null) {
			return null;
		}

		Point coordsWGS84 = p;
		if (mapToWgsTransform != null) {
			coordsWGS84 = mapToWgsTransform.getTransformation().transform(coordsWGS84);
		}
		if (coordsWGS84 != null) {
			coordsWGS84.setSRID(SpatialReferenceSystem.WGS84.srid);
		}
		
		return coordsWGS84;
	}

	/**
	 * metoda odświeża panele
	 */
	private void updatePanels() {
		// With no marker, both panels are cleared to null values and redrawn.
		if (coordsPointLayerBg.getRowsCount() == 0) {
			coordsMapInfoModel.setX(null);
			coordsMapInfoModel.setY(null);
			coordsWgsInfoModel.setLatitude(null);
			coordsWgsInfoModel.setLongitude(null);
			getMapView().getInfoPanelManager().updateInfoPanel(coordsMapInfoModel);
			getMapView().getInfoPanelManager().updateInfoPanel(coordsWgsInfoModel);
			return;
		}

		Point p = coordsPointLayerBg.getGeometry(0);
		p.setSRID(gf.getSRID());
		// wyrysuj PL-ke jeżeli jest to mozliwe
		Point coordsInProjectReference = preparePointInProjectSrid(p);
		if (coordsInProjectReference == null) {
			coordsMapInfoModel.setX(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x), outOfBoundsString));
			coordsMapInfoModel.setY(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y), outOfBoundsString));
		} else {
			DecimalFormat df;
			String dstr;
			// The project point carries the project EPSG code, so five decimals are used only when
			// the project system is WGS84; otherwise, for example, 1234.5678 shows as 1234.57.
			df = new DecimalFormat(coordsInProjectReference.getSRID() == SpatialReferenceSystem.WGS84.srid ? wgsDecimalFormat : defaultDecimalFormat);
			dstr = df.format(coordsInProjectReference.getX());
			coordsMapInfoModel.setX(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x), dstr));
			df = new DecimalFormat(coordsInProjectReference.getSRID() == SpatialReferenceSystem.WGS84.srid ? wgsDecimalFormat : defaultDecimalFormat);
			dstr = df.format(coordsInProjectReference.getY());
			coordsMapInfoModel.setY(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y), dstr));
		}
		// wyrysuj WGS
		Point coordsWGS84 = preparePointInWgsSrid(p);
		// The degree string is built from the absolute value, so the sign is carried only by the
		// suffix: zero or positive latitude gets the N string, negative gets S. Longitude works
		// the same way with E and W.
		coordsWgsInfoModel.setLatitude(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lat), convertDecimalToDegreeString(coordsWGS84.getY())) + (coordsWGS84.getY() >=0 ? getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_n): getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_s)));
		coordsWgsInfoModel.setLongitude(String.format(getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lon), convertDecimalToDegreeString(coordsWGS84.getX())) + (coordsWGS84.getX() >=0 ? getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_e): getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_w)));
		getMapView().getInfoPanelManager().updateInfoPanel(coordsMapInfoModel);
		getMapView().getInfoPanelManager().updateInfoPanel(coordsWgsInfoModel);
	}

	/**
	 * Minutes are the whole part of (d*60)%60 and seconds are (d*3600)%60 with two decimals in the
	 * default locale. For example, 52.5 gives 52°30'0.00" (the decimal separator depends on the
	 * locale).
	 */
	private String convertDecimalToDegreeString(double decimalDegree) {
		double decimal = Math.abs(decimalDegree); // 76,3333333
		int degree = (int) decimal; // 76
		int minute = (int) (((decimal * 60) % 60)); // 19
		float second = (float) ((decimal * 3600) % 60); // 59,9998925
		return String.valueOf(degree) + DEGREE_CHAR + String.valueOf(minute) + "'" + String.format("%.2f", second) + "\"";
	}

	/**
	 * Wstawia znacznik w podanej pozycji
	 * 
	 * @param p
	 *            - punkt w układzie mapy
	 */
	private void insertCoord(Point p) {
		// Clearing first keeps the layer at one point. currentMapPoint is recorded so the position
		// survives state saving.
		clearPointLayers();
		coordsPointLayerBg.addGeometry(p);
		
		currentMapPoint = new MapPoint(p.getX(), p.getY());
	}

	/**
	 * Builds two line strings, each 2*radius screen pixels long and centred on (x, y), converted
	 * to map coordinates so they are drawn as a map layer. With radius 15 at (100, 200), the
	 * horizontal arm runs from (85, 200) to (115, 200). Clearing first keeps only one cross.
	 */
	private void modCross(float x, float y) {
		coordsLineLayer.clear();
		MapViewSettings viewSettings = getMapComponent().getMapViewSettings();
		Coordinate v1 = JtsGeometryHelper.createCoordinate(viewSettings.mapCoordsFromScreenCoords(x - radius, y));
		Coordinate v2 = JtsGeometryHelper.createCoordinate(viewSettings.mapCoordsFromScreenCoords(x + radius, y));
		LineString line = gf.createLineString(new Coordinate[] {v1, v2});
		coordsLineLayer.addGeometry(line);
		v1 = JtsGeometryHelper.createCoordinate(viewSettings.mapCoordsFromScreenCoords(x, y - radius));
		v2 = JtsGeometryHelper.createCoordinate(viewSettings.mapCoordsFromScreenCoords(x, y + radius));
		line = gf.createLineString(new Coordinate[] {v1, v2});
		coordsLineLayer.addGeometry(line);
	}

	/**
	 * Przesuwa znacznik do podanej pozycji
	 * 
	 * @param p
	 *            - punkt w układzie mapy
	 */
	private void moveCoord(Point p) {
		// Only replaces an existing row; with no marker yet the layer is unchanged, but
		// currentMapPoint is still updated.
		if (coordsPointLayerBg != null && coordsPointLayerBg.getRowsCount() > 0) {
			coordsPointLayerBg.setGeometry(0, p);
		}
		
		currentMapPoint = new MapPoint(p.getX(), p.getY());
	}

	/**
	 * Kasuje cały punkt
	 */
	private void clearPointLayers() {
		// The view is invalidated only when a point was actually removed.
		if (coordsPointLayerBg.getRowsCount() > 0) {
			coordsPointLayerBg.clear();

			getMapView().invalidateView();
		}
	}

	/**
	 * Modyfikuje parametry krzyża (kolor i grubosc linii)
	 */
	private void updatePaintProperties(DisplayMetrics metrics) {
		currentCrossPaint = new Paint();
		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
		// The full-screen crosshair stroke is 2 dp, converted to pixels.
		currentCrossPaint.setStrokeWidth(calculateDipValue(metrics, currentCrossLineWidth));
		currentCrossPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint mapViewPaint) {
		if (!isRecycled()) {
			if (currentTouchPoint == null) {
				return;
			}

			// Lines span the whole canvas width and height through the finger position.
			canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth() - 1, currentTouchPoint.y, currentCrossPaint);
			canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight() - 1, currentCrossPaint);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the event unconsumed, both after recycling and in navigation
		// mode.
		if (isRecycled()) {
			return false;
		}
		if (mapNavigationMode) {
			return false;
		}

		// Events with more than one pointer are ignored but still consumed, since the method falls
		// through to return true.
		if (event.getPointerCount() == 1) { // reagujemy tylko na 1 palca
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				onOnePointerDown(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				onOnePointerMove(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				onOnePointerUp();
				break;
			}
		}
		// event has been obsluzone wiec zwracamy true, zeby inne nie dostawaly;
		return true;
	}

	/**
	 * The marker is moved before updatePanels because the panels read row 0 of the point layer.
	 */
	private void onOnePointerMove(float x, float y) {
		if (currentTouchPoint == null) {
			currentTouchPoint = new PointF();
		}
		currentTouchPoint.set(x, y);

		modCross(x, y);
		moveCoord(JtsGeometryHelper.createPoint(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y)));
		updatePanels();
		invalidateMapView();
	}

	private void onOnePointerUp() {
		// Hides only the full-screen crosshair; the marker and the small cross stay on the map.
		currentTouchPoint = null;
		updatePanels();
		invalidateMapView();
	}

	private void onOnePointerDown(float x, float y) {
		if (currentTouchPoint == null) {
			currentTouchPoint = new PointF();
		}
		currentTouchPoint.set(x, y);

		setTouchPoint(x, y);
	}

	/**
	 * Used by touch-down and by state restore. It does not set currentTouchPoint or invalidate the
	 * view, so after a restore only the marker and small cross appear.
	 */
	public void setTouchPoint(float x, float y) {
		insertCoord(JtsGeometryHelper.createPoint(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y)));
		modCross(x, y);
		updatePanels();
	}

	/**
	 * Without metrics, the value is returned unchanged and used as pixels; otherwise it is
	 * converted from dp to pixels.
	 */
	private float calculateDipValue(DisplayMetrics metrics, float value) {
		if (metrics == null) {
			return value;
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}
}
