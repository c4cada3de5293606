/*
 * Keeps the map's info panels in step with a geometry being drawn: a summary panel with vertex
 * count, length or perimeter, and area, plus optional coordinate panels showing the last vertex in
 * project and WGS84 coordinates. The constructor registers a preference listener and builds the
 * panels, and updateSrid sets the map SRID and the two coordinate transformations. After that,
 * updateGeometry turns each coordinate array into measurements and formatted strings on the panel
 * models and pushes them to the InfoPanelManager. recycle undoes the listener registration and
 * removes every panel this object added.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import static pl.com.norveno.android.geo.MeasureHelper.getAreaWithUnit;
import static pl.com.norveno.android.geo.MeasureHelper.getLengthWithUnit;
import static pl.com.norveno.android.libs.commons.lang.StringUtils.isNullOrEmpty;

import android.content.Context;
import android.content.SharedPreferences;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.InfoPanels;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;

/**
 * Class holds information about current coordinates of drawn geometry components
 */
public class SurveyPanels {

	/**
	 * Five decimals, used for project coordinates when the project EPSG is WGS84, where the values
	 * are degrees.
	 */
	private static final String wgsDecimalFormat = "#.#####";

	/**
	 * Two decimals for metric project coordinates; mapCoordsDecimalFormat switches between the two
	 * whenever the coordinate panels are rebuilt.
	 */
	private static final String defaultDecimalFormat = "#.##";
	private String mapCoordsDecimalFormat = defaultDecimalFormat;

	private static final char DEGREE_CHAR = '\u00B0';

	private final Context context;
	private InfoPanelManager infoPanelManager;

	private final String wgsLatString;
	private final String wgsLonString;
	private final String projectXString;
	private final String projectYString;

	/**
	 * Zero until updateSrid runs; calcLength and calcArea pass it to MeasureHelper as the SRID of
	 * the drawn coordinates.
	 */
	private int mapSrid;

	/**
	 * Null when the map SRID is already WGS84, and then coordinates go to the WGS panel unchanged;
	 * the project transformation is null in the same way when the map SRID equals the project
	 * EPSG.
	 */
	private SRSTransformation toWgsTransformaiton = null;
	private SRSTransformation toProjectTransformaiton = null;

	/**
	 * Created on first use in calcArea and then reused for every later area.
	 */
	private GeometryFactory geometryFactory = null;

	/**
	 * Stays null in point mode, so the vertex, length and area updates are skipped there.
	 */
	private SurveyInfoModel surveyInfoModel;
	private CoordsMapInfoModel coordsMapInfoModel;
	private CoordsWgsInfoModel coordsWgsInfoModel;

	private OperationMode operationMode;

	/**
	 * Rebuilds only the coordinate panels, and only when the visible-panel preference changes; the
	 * survey panel is left alone.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("measurementToolVisibleInfoPanels")) {
				updatePanelsState();
			}
		}
	};

	/**
	 * Registers the listener before anything else, so recycle must be called to unregister it. The
	 * four strings are String.format templates filled with one argument, or with "" for an empty
	 * field.
	 */
	public SurveyPanels(Context context, InfoPanelManager panelManager, OperationMode operationMode) {
		AppProperties.getInstance().registerOnSharedPreferenceChangeListener(changeListener);
		this.context = context;
		this.infoPanelManager = panelManager;
		this.operationMode = operationMode;
		wgsLatString = context.getString(R.string.gps_measurment_point_wgs_panel_lat);
		wgsLonString = context.getString(R.string.gps_measurment_point_wgs_panel_lon);
		projectXString = context.getString(R.string.gps_measurment_point_pl_panel_x);
		projectYString = context.getString(R.string.gps_measurment_point_pl_panel_y);
		initPanels();
	}

	/**
	 * Only swaps the mode used for later measuring and formatting; the panels built in the
	 * constructor for the old mode are not rebuilt.
	 */
	public void updateOperationMode(OperationMode newMode) {
		operationMode = newMode;
	}

	/**
	 * Must run before coordinates are shown or measured, because the transformations and mapSrid
	 * are set only here.
	 */
	public void updateSrid(int srid) {
		mapSrid = srid;

		if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
			toWgsTransformaiton = new SRSTransformation(mapSrid, SpatialReferenceSystem.WGS84.srid);
		} else {
			toWgsTransformaiton = null;
		}
		// The target system comes from the project proj4 definition and EPSG stored in
		// AppProperties, not from a built-in SRS table.
		if (mapSrid != AppProperties.getInstance().getProjectEpsg()) {
			toProjectTransformaiton = new SRSTransformation(mapSrid, AppProperties.getInstance().getProjectProj4Def(), AppProperties.getInstance().getProjectEpsg());
		} else {
			toProjectTransformaiton = null;
		}

		// Rebuilds the coordinate panels so that they pick up the current preferences and the
		// matching decimal format.
		updatePanelsState();
	}

	private void initPanels() {

		// The survey panel exists only for polygon and line modes; point mode gets only coordinate
		// panels.
		if (!OperationMode.MEASURE_POINT.equals(operationMode)) {

			if (OperationMode.MEASURE_POLYGON.equals(operationMode)) {

				surveyInfoModel = new SurveyInfoModel();
				surveyInfoModel.setTitleOpened(context.getString(R.string.survey_info_panel_poly_open));
				// Before any vertex is drawn, the closed title and area show zero square metres,
				// the perimeter shows zero metres and the vertex count shows "0".
				surveyInfoModel.setTitleClosed(String.format(context.getString(R.string.survey_info_panel_poly_closed),
						getAreaWithUnit(context, 0, AreaUnits.SQ_METER)));
				surveyInfoModel.setArea(String.format(
						context.getString(R.string.survey_info_panel_area),
						getAreaWithUnit(context, 0, AreaUnits.SQ_METER)));
				surveyInfoModel.setVertex(String.format(context.getString(R.string.survey_info_panel_vertex), "0"));
				surveyInfoModel.setLength(String.format(context.getString(R.string.survey_info_panel_perimeter), getLengthWithUnit(context, 0, LengthUnits.METER)));
			}
			else if (OperationMode.MEASURE_LINE.equals(operationMode)) {
				surveyInfoModel = new SurveyInfoModel();
				surveyInfoModel.setTitleOpened(context.getString(R.string.survey_info_panel_line_open));
				surveyInfoModel.setTitleClosed(String.format(context.getString(R.string.survey_info_panel_line_closed), getAreaWithUnit(context, 0, AreaUnits.SQ_METER)));
				surveyInfoModel.setVertex(String.format(context.getString(R.string.survey_info_panel_vertex), "0"));
				surveyInfoModel.setLength(String.format(context.getString(R.string.survey_info_panel_length), getLengthWithUnit(context, 0, LengthUnits.METER)));
			}
		}

		if (surveyInfoModel != null) {
			infoPanelManager.addInfoPanel(surveyInfoModel);
		}

		initCoordinatesPanles();
	}

	/**
	 * Entries from getPointPanels can be null; comparing each constant against the entry with
	 * equals simply skips them. Each model starts with blank coordinates until a point is set.
	 */
	private void initCoordinatesPanles() {
		InfoPanels[] panelList = getPointPanels();
		if ((panelList != null) && (panelList.length > 0)) {
			for (InfoPanels panel: panelList) {
				if (InfoPanels.COORDINATES_IN_WGS.equals(panel)) {
					coordsWgsInfoModel = new CoordsWgsInfoModel(context.getString(R.string.coords_wgs_title_info_format), context.getString(R.string.coords_wgs_title_info_format));
					coordsWgsInfoModel.setLatitude(String.format(wgsLatString, ""));
					coordsWgsInfoModel.setLongitude(String.format(wgsLonString, ""));
					infoPanelManager.addInfoPanel(coordsWgsInfoModel);
				}
				if (InfoPanels.COORDINATES_IN_MAP.equals(panel)) {
					coordsMapInfoModel = new CoordsMapInfoModel(context.getString(R.string.coords_map_title_info_format), context.getString(R.string.coords_map_title_info_format));
					coordsMapInfoModel.setX(String.format(projectXString, ""));
					coordsMapInfoModel.setY(String.format(projectYString, ""));
					infoPanelManager.addInfoPanel(coordsMapInfoModel);
				}
			}
			// The format follows the project EPSG, because the map panel shows coordinates after
			// the project transformation.
			if (SpatialReferenceSystem.WGS84.srid == AppProperties.getInstance().getProjectEpsg()) {
				mapCoordsDecimalFormat = wgsDecimalFormat;
			} else {
				mapCoordsDecimalFormat = defaultDecimalFormat;
			}
		}
	}

	/**
	 * Removal comes first so that rebuilding does not leave the old coordinate panels on screen
	 * next to the new ones.
	 */
	private void updatePanelsState() {
		removeCoordinatesPanels();
		initCoordinatesPanles();
	}

	/**
	 * Unregisters the preference listener and removes the survey panel and both coordinate panels
	 * from the manager.
	 */
	public void recycle() {
		AppProperties.getInstance().unregisterOnSharedPreferenceChangeListener(changeListener);
		if (surveyInfoModel != null) {
			infoPanelManager.removePanel(surveyInfoModel);
		}
		removeCoordinatesPanels();
	}

	/**
	 * The fields are nulled so that updates after removal skip these panels until
	 * initCoordinatesPanles creates them again.
	 */
	private void removeCoordinatesPanels() {
		if (coordsMapInfoModel != null) {
			infoPanelManager.removePanel(coordsMapInfoModel);
			coordsMapInfoModel = null;
		}
		if (coordsWgsInfoModel != null) {
			infoPanelManager.removePanel(coordsWgsInfoModel);
			coordsWgsInfoModel = null;
		}
	}

	/**
	 * Maps the stored panel names to InfoPanels by position, leaving null slots for empty names;
	 * for example ["", name] gives [null, its panel]. If every name is empty, or no names are
	 * stored, point mode falls back to the map-coordinate panel alone. Any other mode then gets
	 * null, which means no coordinate panels.
	 */
	private InfoPanels[] getPointPanels() {
		InfoPanels[] result = null;
		String[] panels = AppProperties.getInstance().getMeasurementToolVisibleInfoPanels();
		if ((panels != null) && (panels.length != 0)) {
			for (int i = 0; i < panels.length; i++) {
				if (!isNullOrEmpty(panels[i])) {
					if (result == null) {
						result = new InfoPanels[panels.length];
					}
					result[i] = InfoPanels.findInfoPanelByName(panels[i]);
				}
			}
			if ((result == null || result.length == 0) && OperationMode.MEASURE_POINT.equals(operationMode)) {
				result = new InfoPanels[]{InfoPanels.COORDINATES_IN_MAP};
			}
			return result;
		} else if (OperationMode.MEASURE_POINT.equals(operationMode)) {
			return new InfoPanels[]{InfoPanels.COORDINATES_IN_MAP};
		}
		return null;
	}

	/**
	 * Expects a non-null array and a non-null operation mode. The last coordinate is taken as the
	 * current point; an empty array blanks the coordinate panels instead.
	 */
	public void updateGeometry(Coordinate[] coordinateList) {

		switch (operationMode) {
		case MEASURE_POINT:
			updateGeometryDimensions(coordinateList.length, null, null);
			break;
		case MEASURE_POLYGON:
			updateGeometryDimensions(coordinateList.length, calcLength(coordinateList), calcArea(coordinateList));
			break;
		case MEASURE_LINE:
			updateGeometryDimensions(coordinateList.length, calcLength(coordinateList), null);
			break;
		}
		if (coordinateList.length > 0) {
			Coordinate currentPointCoordinate = coordinateList[coordinateList.length - 1];
			setSelectedPoint(currentPointCoordinate);
		} else {
			clearLastCoordsPanels();
		}
	}

	/**
	 * Length and area are null for modes that do not show them, and
	 * prepareGeometryDimensionsString reads only the values its mode needs.
	 */
	private void updateGeometryDimensions(int vertexCount, Double length, Double area) {
		if (this.surveyInfoModel != null) {
			surveyInfoModel.setVertex(String.format(context.getString(R.string.survey_info_panel_vertex), String.valueOf(vertexCount)));
			prepareGeometryDimensionsString(length, area);
			infoPanelManager.updateInfoPanel(surveyInfoModel);
		}
	}

	public void setSelectedPoint(Coordinate currentPointCoordinate) {
		updateEditedPointPanel(currentPointCoordinate);
	}

	/**
	 * Writes straight into surveyInfoModel and always returns null. In line mode the closed title
	 * repeats the length text; in polygon mode it repeats the area text.
	 */
	private String prepareGeometryDimensionsString(Double length, Double area) {
		if (operationMode.MEASURE_LINE.equals(operationMode)) {
			surveyInfoModel.setTitleClosed(String.format(context.getString(R.string.survey_info_panel_length), getLengthWithUnit(context, length, LengthUnits.METER)));
			surveyInfoModel.setLength(String.format(context.getString(R.string.survey_info_panel_length), getLengthWithUnit(context, length, LengthUnits.METER)));

		} else if (operationMode.MEASURE_POLYGON.equals(operationMode)) {
			surveyInfoModel.setTitleClosed(String.format(context.getString(R.string.survey_info_panel_area), getAreaWithUnit(context, area, AreaUnits.SQ_METER)));
			surveyInfoModel.setArea(String.format(context.getString(R.string.survey_info_panel_area), getAreaWithUnit(context, area, AreaUnits.SQ_METER)));
			surveyInfoModel.setLength(String.format(context.getString(R.string.survey_info_panel_perimeter), getLengthWithUnit(context, length, LengthUnits.METER)));
		}
		return null;
	}

	private void clearLastCoordsPanels() {
		if (coordsWgsInfoModel != null) {
			coordsWgsInfoModel.setLatitude(String.format(wgsLatString, ""));
			coordsWgsInfoModel.setLongitude(String.format(wgsLonString, ""));
			infoPanelManager.updateInfoPanel(coordsWgsInfoModel);
		}
		if (coordsMapInfoModel != null) {
			coordsMapInfoModel.setX(String.format(projectXString, ""));
			coordsMapInfoModel.setY(String.format(projectYString, ""));
			infoPanelManager.updateInfoPanel(coordsMapInfoModel);
		}
	}

	/**
	 * Each coordinate panel is converted and pushed on its own, so either one may be turned off in
	 * the preferences.
	 */
	private void updateEditedPointPanel(Coordinate currentPointCoordinate) {
		if (coordsMapInfoModel != null) {
			prepareMapString(prepareProjectCoordinate(currentPointCoordinate));
			infoPanelManager.updateInfoPanel(coordsMapInfoModel);
		}
		if (coordsWgsInfoModel != null) {
			prepareWgsString(prepareWgsCoordinate(currentPointCoordinate));
			infoPanelManager.updateInfoPanel(coordsWgsInfoModel);
		}
	}

	/**
	 * With no transformation, or with a null point, the coordinate is returned as given.
	 */
	private Coordinate prepareWgsCoordinate(Coordinate currentPointCoordinate) {
		if (currentPointCoordinate != null && toWgsTransformaiton != null) {
			currentPointCoordinate = toWgsTransformaiton.getTransformation().transform(currentPointCoordinate);
		}
		return currentPointCoordinate;
	}

	private Coordinate prepareProjectCoordinate(Coordinate currentPointCoordinate) {
		if (currentPointCoordinate != null && toProjectTransformaiton != null) {
			// coordinates outside the supported transfer area are shown as NaN
			if (!ReferenceSystemCompatibility.isCenterTransfer(currentPointCoordinate, toProjectTransformaiton.getSrcSRID(), toProjectTransformaiton.getDstSRID())) {
				// The NaN values pass through DecimalFormat in prepareMapString instead of showing
				// a transformed number.
				currentPointCoordinate = new Coordinate(Double.NaN, Double.NaN);
			} else {
				currentPointCoordinate = toProjectTransformaiton.getTransformation().transform(currentPointCoordinate);
			}
		}
		return currentPointCoordinate;
	}

	/**
	 * A null coordinate leaves both fields blank; otherwise x and y are formatted with the current
	 * decimal pattern.
	 */
	private void prepareMapString(Coordinate transformed) {
		if (transformed == null) {
			coordsMapInfoModel.setX(String.format(projectXString, ""));
			coordsMapInfoModel.setY(String.format(projectYString, ""));
		} else {
			coordsMapInfoModel.setX(String.format(projectXString, new DecimalFormat(mapCoordsDecimalFormat).format(transformed.x)));
			coordsMapInfoModel.setY(String.format(projectYString,new DecimalFormat(mapCoordsDecimalFormat).format(transformed.y)));
		}
	}

	/**
	 * Latitude comes from y and longitude from x; the hemisphere letter follows the sign, with
	 * zero counted as N or E.
	 */
	private void prepareWgsString(Coordinate transformed) {
		if (transformed == null) {
			coordsWgsInfoModel.setLatitude(String.format(wgsLatString, ""));
			coordsWgsInfoModel.setLongitude(String.format(wgsLonString, ""));
		} else {
			coordsWgsInfoModel.setLatitude(String.format(wgsLatString, convertDecimalToDegreeString(transformed.y) + ((((transformed.y) >= 0) ? 'N' : 'S'))));
			coordsWgsInfoModel.setLongitude(String.format(wgsLonString, convertDecimalToDegreeString(transformed.x) + ((((transformed.x) >= 0) ? 'E' : 'W'))));
		}
	}



	/**
	 * Works on the absolute value, because the caller adds the hemisphere letter. For example,
	 * -52.2525 gives 52, then 52.2525*60 % 60 = 15.15, shown as 15', then 52.2525*3600 % 60 = 9.0,
	 * giving 52°15'9.00". The seconds use the default locale's decimal separator.
	 */
	private String convertDecimalToDegreeString(double decimalDegrees) {
		decimalDegrees = Math.abs(decimalDegrees);
		return ((int) decimalDegrees) +
				String.valueOf(DEGREE_CHAR) +
				((int) ((decimalDegrees * 60) % 60)) +
				'\'' +
				String.format("%.2f", ((float) ((decimalDegrees * 3600) % 60))) +
				"\"";
	}

	/**
	 * The minimum point count of line mode also applies to polygon perimeters, and anything below
	 * it measures zero.
	 */
	private Double calcLength(Coordinate[] coordinateList) {
		Double length;
		if (coordinateList.length < operationMode.MEASURE_LINE.minPoints) {
			length = 0d;
		} else {
			length = MeasureHelper.measureLineLength(coordinateList, mapSrid);
		}
		return length;
	}

	/**
	 * Below the polygon minimum point count the area is zero, because no ring can be built.
	 */
	private Double calcArea(Coordinate[] coordinateList) {
		if (coordinateList.length < operationMode.MEASURE_POLYGON.minPoints) {
			return Double.valueOf(0);
		} else {
			if (geometryFactory == null) {
				geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
			}
			// close the ring by repeating the first vertex
			final Coordinate[] coordinateListClosed = new Coordinate[coordinateList.length + 1];
			// For a three-vertex input A, B, C the closed array becomes A, B, C, A; the first
			// vertex is copied and not shared.
			System.arraycopy(coordinateList, 0, coordinateListClosed, 0, coordinateList.length);
			coordinateListClosed[coordinateListClosed.length - 1] = new Coordinate(coordinateList[0]);
			return MeasureHelper.measurePolygonArea(geometryFactory.createPolygon(coordinateListClosed), mapSrid);
		}
	}

}
