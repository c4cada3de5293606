/*
 * A map tool that lets the user point at a road, either by dragging a finger or by following GPS
 * fixes. It snaps a red cross marker to the road point returned by the road database and keeps an
 * info panel filled with that road's attributes, nearby infrastructure objects and safety devices.
 * executeTool creates the marker layers and the panel, and the touch, GPS and scale callbacks all
 * draw into those layers, so it must run first. The identify button reads the marker position back
 * and looks up every record tied to the road section there in the background. It then blinks the
 * first found geometry and opens a results dialog. The GPS data listener is registered only in
 * setOperationMode, and operationMode is static, so every instance shares it.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.db.RoadDb;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDojazdPoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DInwent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKierWywoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKonstOp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DNawierz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObInfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObciazPr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOdcinek;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOgranicz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DPodbud;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DRowPrzydr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DStanNaw;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerJezd;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerKoron;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUrzadzenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUtwPob;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWezel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWodosp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWydziel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DZalecenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GObinfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.GUrzadz;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.SelectionStyleHolder;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.infopanels.models.RoadInfoModel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

/**
 * The class serves as its own touch, GPS, property-change, button-switch and scale-change
 * listener, so one instance is handed to each of those sources.
 */
public class RoadIdentificationTool extends CustomMapToolBase
		implements View.OnTouchListener, PropertyChangeListener, GpsMapComponent.GpsDataChangedListener,
		MultiImageButton.MultiImageButtonSwitchListener, MapViewSettings.OnScaleChangeListener {

	public static final String CENTER_POINT_PARAM = "centerPoint";
	/**
	 * Bundle key under which onSaveInstanceState stores singleShowMode and from which the Bundle
	 * constructor reads it back.
	 */
	public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";
	static final boolean DEBUG = false;
	static final String TAG = "ObjectIdentificationTool";

	/**
	 * Half-size of the search box in screen pixels; calcFingerOffset multiplies it by the map
	 * units per pixel at the current scale.
	 */
	private static final int fingerOffset = 5;
	/**
	 * Half the marker size in pixels after dip conversion, set in executeTool; each cross arm
	 * reaches this far to either side of the marker centre.
	 */
	private float radius;

	private static final String measurePointColorBg = "#FF0000";
	/**
	 * Marker diameter in dip; on a screen with density 2 it becomes 30 px, which makes radius 15
	 * px.
	 */
	private static final int measurePointSizeBg = 15;

	private ImageButton identifyRoadButton = null;
	private MultiImageButton pointRoadButton = null;
	private DisplayMetrics metrics = null;
	private Resources resources = null;

	/**
	 * Geometry type the current selection layer was built for; showSelectedRecord rebuilds the
	 * layer when the next highlighted geometry has a different type.
	 */
	private GeometryType selectionLayerGeometryType = null;
	/**
	 * Layer that highlights the first identification result; it is created lazily and blinked
	 * before the dialog opens.
	 */
	private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;
	/**
	 * Holds the two cross arms drawn around the marker.
	 */
	private MemoryMapLayer<LineString, Object> coordsLineLayer = null;
	/**
	 * Holds at most one point, the current marker; row 0 is read back by the identify button, on
	 * scale change and by moveCoord.
	 */
	private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;

	/**
	 * Last results dialog added by showResult.
	 */
	IdentifiedRoadInfoDialog objectDialog;

	private GpsMapComponent gpsMapComponent;
	/**
	 * Static, so the chosen mode carries over to every instance of the tool; FINGER_POINTER is the
	 * starting value.
	 */
	private static OperationMode operationMode =  OperationMode.FINGER_POINTER;
	private RoadInfoModel roadInfoPanel;

	/**
	 * Search distance handed to the road database queries for infrastructure objects and safety
	 * devices around the found road.
	 */
	private static final double distance = 5d;

	/**
	 * Cached transformation from WGS84 to the selected map CRS; it is rebuilt only when that CRS
	 * changes.
	 */
	private SRSTransformation lastTransformation;
	/**
	 * Road found by the previous search; it is passed into each new getGRoad call and then
	 * replaced by that call's result, null included.
	 */
	private GDroga currentRoad;

	/**
	 * When true, the tool shows one identification and finishes. It adds no toolbar buttons and no
	 * info panel, and it does not subscribe to the GPS component.
	 */
	private boolean singleShowMode = false;

	/**
	 * Set through setShowStarted; while true, onTouch ignores every event. finishIdentification
	 * with no results and showResult set it back to false.
	 */
	private boolean showStarted = false;

	/**
	 * Restores only the single-show flag. Unlike the boolean constructor, it does not attach to
	 * the GPS component, so gpsMapComponent stays null and setOperationMode refuses GPS_POINTER.
	 */
	public RoadIdentificationTool(Bundle savedInstanceState) {
		super(savedInstanceState);
		singleShowMode = savedInstanceState.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
	}

	/**
	 * Outside single-show mode, it subscribes to property changes of the GPS component so the
	 * toolbar refreshes when localization is switched; finishTool removes this subscription.
	 */
	public RoadIdentificationTool(boolean singleShowMode) {
		super();
		this.singleShowMode = singleShowMode;
		if(!singleShowMode) {
			gpsMapComponent = MapComponent.getInstance().getGpsComponent();
			gpsMapComponent.addPropertyChangeListener(this);
		}
	}

	/**
	 * Called for each new GPS fix while registered, and acts only in GPS_POINTER mode. The fix's
	 * longitude and latitude are transformed from WGS84 into the map CRS and used as the search
	 * point.
	 */
	@Override
	public void onDataChanged(GpsMapComponent component) {
		if (OperationMode.GPS_POINTER.equals(operationMode)) {
			GpsPacketData packet = component.getLastGpsPacket();
			searchForPointOnSegment(getTransformationIfRequired()
					.transform(new Coordinate(packet.longitude, packet.latitude)));
		}
	}

	/**
	 * Builds a square box around the point with half-side calcFingerOffset, asks the road database
	 * for the road inside it given the previous road and the mode, and stores the answer in
	 * currentRoad. At 0.5 map units per pixel the offset is 2.5, so point (100, 200) gives the box
	 * (97.5, 197.5)-(102.5, 202.5). A found road moves the cross to its getWspolrzedneKilometrazu
	 * coordinate and refills the panel.
	 */
	private GDroga searchForPointOnSegment(Coordinate point) {
		MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
		double searchObjectsBoxOffset = calcFingerOffset(mapViewSettings);

		MapExtent gpsBox = new MapExtent(point.x - searchObjectsBoxOffset, point.y - searchObjectsBoxOffset,
				point.x + searchObjectsBoxOffset, point.y + searchObjectsBoxOffset);
		int lastCrsId = AppProperties.getInstance().getSelectedMapCrs();
		RoadDb roadDb = new RoadDb(AMLDatabase.getInstance());

		GDroga road = roadDb.getGRoad(lastCrsId, gpsBox, currentRoad, operationMode);
		currentRoad = road;
		if (road == null) {
			// With no road, the panel is emptied and its identify button is disabled. Both marker
			// layers are cleared, so the identify click handler finds no position until the next
			// touch or fix.
			updateInfoPanel(null, null, null);
			coordsLineLayer.clear();
			coordsPointLayerBg.clear();
		} else {
			// Both lookups use the same distance; only the infrastructure query also takes the
			// search box.
			List<GObinfr> objInfra = roadDb.getAllGObinfrAtDistance(lastCrsId, gpsBox, distance, road);
			List<GUrzadz> safDevices = roadDb.getAllGUrzadzAtDistance(lastCrsId, distance, road);
			updateCross(road.getWspolrzedneKilometrazu());
			updateInfoPanel(road, objInfra, safDevices);
		}
		return road;
	}

	/**
	 * Removes the panel from the map view and drops the reference, so any later updateInfoPanel
	 * call returns early.
	 */
	private void clearPanel() {
		if (roadInfoPanel != null) {
			getMapView().getInfoPanelManager().removePanel(roadInfoPanel);
			roadInfoPanel = null;
		}
	}

	/**
	 * Fills the info panel from the road; a null road shows the "no road" title, clears every
	 * field and disables the identify button. Does nothing once the tool has no map component or
	 * no info panel.
	 */
	public void updateInfoPanel(GDroga road, List<GObinfr> objInfra, List<GUrzadz> safDevices) {
		if (getMapComponent() == null || roadInfoPanel == null) {
			return;
		}

		if (road == null) {
			roadInfoPanel
					.setTitleClosed(getMapComponent().getAppContext().getString(R.string.road_identification_tool_no_road));
			roadInfoPanel
					.setTitleOpened(getMapComponent().getAppContext().getString(R.string.road_identification_tool_no_road));
			roadInfoPanel.setSzerokosc(null);
			roadInfoPanel.setWlasnosc(null);
			roadInfoPanel.setNrDrogi(null);
			roadInfoPanel.setRodzaj(null);
			roadInfoPanel.setStan(null);
			roadInfoPanel.setMaterial(null);
			roadInfoPanel.setOgraniczenie(null);
			identifyRoadButton.setEnabled(false);
		}
		else {
			identifyRoadButton.setEnabled(true);
			roadInfoPanel.setTitleClosed(getDrogaAndWlasnoscType(road));
			roadInfoPanel.setTitleOpened(getDrogaAndWlasnoscType(road));
			// Width is shown only when getSzerJ is positive; a null or zero width passes null to
			// getValueOrNull and so clears the field.
			String szerokosc = road.getSzerJ() != null && road.getSzerJ() > 0 ? String.valueOf(road.getSzerJ()) : null;
			roadInfoPanel.setSzerokosc(getValueOrNull(R.string.road_identification_tool_width, szerokosc));
			roadInfoPanel.setNrDrogi(getValueOrNull(R.string.road_identification_road_number, String.valueOf(road
					.nrDrogi)));
			// substring(2) drops the first two characters of rodzaj, so "ABxyz" is shown as "xyz";
			// a value shorter than two characters throws.
			roadInfoPanel.setRodzaj(getValueOrNull(R.string.road_identification_road_type,
					road.rodzaj == null ? null : road.rodzaj.substring(2)));
			roadInfoPanel.setStan(getValueOrNull(R.string.road_identification_road_condition, road.stan));
			roadInfoPanel.setMaterial(getValueOrNull(R.string.road_identification_road_material, road.material));
			roadInfoPanel.setOgraniczenie(getValueOrNull(R.string.road_identification_road_limit, road.ograniczenie));
			// Overwrites the limit set just above and adds the value in brackets when
			// ograniczenieWart parses to a positive number, so limit "X" with value "3.5" becomes
			// "X (3.5)". A non-numeric value throws NumberFormatException.
			if (road.ograniczenie != null && road.ograniczenieWart != null && Double.parseDouble(road.ograniczenieWart) > 0) {
				roadInfoPanel.setOgraniczenie(getValueOrNull(R.string.road_identification_road_limit, road.ograniczenie
						+ " (" + road.ograniczenieWart + ")"));
			}
		}

		// A single infrastructure object uses the singular string. Several are joined into lines
		// that each start with a newline, tab and bullet, and use the plural string. Null or
		// empty, as after a failed road search, clears the field.
		if (objInfra != null && objInfra.size() == 1) {
			roadInfoPanel.setObiektInfra(getValueOrNull(R.string.road_identification_road_infr_obj,
					objInfra.get(0).kodOb));
		} else if (objInfra != null && objInfra.size() > 1) {
			StringBuilder sb = new StringBuilder();
			for (GObinfr gObinfr : objInfra) {
				sb.append("\n" + "\t" + "\u2022").append(gObinfr.kodOb);
			}
			roadInfoPanel.setObiektInfra(getValueOrNull(R.string.road_identification_road_infr_obj_plural, sb.toString()));
		}
		else {
			roadInfoPanel.setObiektInfra(null);
		}

		// Safety devices follow the same singular, bulleted-plural and cleared pattern as the
		// infrastructure objects above.
		if (safDevices != null && safDevices.size() == 1) {
			roadInfoPanel.setUrzadzBezp(getValueOrNull(R.string.road_identification_road_safety_devices, safDevices.get(0)
					.urzadz));
		} else if (safDevices != null && safDevices.size() > 1) {
			StringBuilder sb = new StringBuilder();
			for (GUrzadz gUrzadz : safDevices) {
				sb.append("\n" + "\t" + "\u2022").append(gUrzadz.urzadz);
			}
			roadInfoPanel.setUrzadzBezp(getValueOrNull(R.string.road_identification_road_safety_devices_plural,
					sb.toString()));
		}
		else {
			roadInfoPanel.setUrzadzBezp(null);
		}
		// Hands the fully updated model to the panel manager so the shown panel reflects it.
		getMapView().getInfoPanelManager().updateInfoPanel(roadInfoPanel);
	}

	/**
	 * Fills the value into the string resource used as a format; a null value returns null, so the
	 * caller clears that panel field.
	 */
	private String getValueOrNull(int valueStringId, String value) {
		if (value != null) {
			return String.format(getMapComponent().getAppContext().getString(valueStringId), value);
		} else {
			return null;
		}
	}

	/**
	 * Uses only the last character of getWlasnosc, so "ABC3" gives the title string followed by "
	 * 3"; an empty value throws.
	 */
	private String getDrogaAndWlasnoscType(GDroga road) {
		return getMapComponent().getAppContext().getString(R.string.road_identification_d_droga_title) + " "
				+ road.getWlasnosc().substring(road.getWlasnosc().length() - 1);
	}

	/**
	 * GPS fixes arrive in WGS84. The transformation is created when none exists yet or when the
	 * selected map CRS differs from its destination, and is reused otherwise.
	 */
	private SRSTransformation getTransformationIfRequired() {
		if (lastTransformation == null
				|| lastTransformation.getDstSRID() != AppProperties.getInstance().getSelectedMapCrs()) {
			lastTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, AppProperties.getInstance()
					.getSelectedMapCrs());
		}
		return lastTransformation;
	}

	/**
	 * The marker is stored in map coordinates, but the cross arms have a fixed pixel length. After
	 * a zoom the cross is therefore rebuilt from the marker's map position so its on-screen size
	 * stays the same.
	 */
	@Override
	public void onScaleChange(int scaleIndex) {
		if (coordsPointLayerBg.getRowsCount() > 0) {
			updateCross(coordsPointLayerBg.getRow(0).geometry.getCoordinate());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(SINGLE_SHOW_MODE_PARAM,singleShowMode);
	}

	/**
	 * Returns the database helper only when the map view's context is a TaxusOrmLiteActivity, and
	 * null otherwise.
	 */
	protected MetaDatabaseHelper getHelper() {
		Context context = getMapView().getContext();
		if (context instanceof TaxusOrmLiteActivity) {
			return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
		}
		else {
			return null;
		}
	}

	protected DisplayMetrics getMetrics() {
		return metrics;
	}

	/**
	 * Converts the fixed pixel offset to map units at the current scale index; 5 px at 2 map units
	 * per pixel gives 10.
	 */
	protected double calcFingerOffset(MapViewSettings mapViewSettings) {
		double fingerOffsetPixels = fingerOffset;
		double mapResolution = mapViewSettings.getMapReferenceSystem().getScaleResolution(mapViewSettings.getScaleIndex());
		return fingerOffsetPixels * mapResolution;
	}

	/**
	 * Builds an extent one tile wide in map units at the current resolution and lets
	 * AMLTileRenderer derive the scale from the tile size and horizontal dpi.
	 */
	protected double calcMapScale(MapViewSettings settings) {
		MapExtent ext = new MapExtent(0, 0, settings.getMapReferenceSystem().getScaleResolution(settings.getScaleIndex())*settings.tileSize, 0);
		return AMLTileRenderer.countScale(settings.tileSize, settings.xdpi, ext, settings.getMapReferenceSystem());
	}

	protected boolean isInSingleShowMode() {
		return singleShowMode;
	}

	protected void setShowStarted(boolean showStarted) {
		this.showStarted = showStarted;
	}

	/**
	 * Runs on the thread pool. It converts the screen point to map coordinates, finds the road
	 * section in a box around it and publishes the section's coordinate. It then loads every
	 * record kind tied to that section and converts each into an IdentifiedGeometryObject. Single
	 * records are added when non-null and lists when non-empty, always in this fixed order.
	 */
	private void searchForObject(final float x, final float y) {
		new AsyncTask<PointF, Coordinate, List<IdentifiedGeometryObject>>() {

			protected List<IdentifiedGeometryObject> doInBackground(PointF... points) {
				MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
				MapPoint objectPoint = mapViewSettings.mapCoordsFromScreenCoords(points[0].x, points[0].y);

				double searchObjectsBoxOffset = calcFingerOffset(mapViewSettings);
				MapExtent searchBox = new MapExtent(objectPoint.x - searchObjectsBoxOffset, objectPoint.y
						- searchObjectsBoxOffset, objectPoint.x + searchObjectsBoxOffset, objectPoint.y
						+ searchObjectsBoxOffset);
				int lastCrsId = AppProperties.getInstance().getSelectedMapCrs();
				List<IdentifiedGeometryObject> foundGeometries = new ArrayList<>();

				RoadDb roadDb = new RoadDb(AMLDatabase.getInstance());

				DOdcinek section = roadDb.getSection(lastCrsId, searchBox);
				// No section in the box yields an empty list, which finishIdentification reports
				// with a toast.
				if(section == null){
					return new ArrayList<>();
				}

				// The cross update goes through publishProgress so that it runs in
				// onProgressUpdate on the UI thread, not on this worker thread.
				Coordinate cp = section.getWspolrzedneKilometrazu();
				publishProgress(cp);

				// The section is attached to the road record before that record is converted into
				// the first result.
				final DDroga droga = roadDb.getRoads(section);
				droga.setSection(section);
				final DNawierz nawierz = roadDb.getRoadSurface(section);
				final DStanNaw stanNaw = roadDb.getRoadSurfaceCondition(section);
				final DSzerJezd szerJezd = roadDb.getRoadWidth(section);
				final DSzerKoron szerKoron = roadDb.getTreeCrown(section);
				final DDojazdPoz dojazdPoz = roadDb.getFireProtectionRoute(section);
				final List<DOgranicz> ogranicz = roadDb.getLimitations(section);
				final List<DObciazPr> prawne = roadDb.getLegalBurdens(section);
				final List<DPodbud> podbud = roadDb.getRoadFoundation(section);
				final DRowPrzydr rowPrzydr = roadDb.getRoadsideDitch(section);
				final List<DKonstOp> dKonstOp = roadDb.getRetainingStructures(section);
				final DInwent dInwent = roadDb.getInventory(section);
				final List<DZalecenie> dZalecenie = roadDb.getOrders(section);
				final List<DWydziel> dWydziel = roadDb.getSubareas(section);
				final DKierWywoz dKierWywoz = roadDb.getRoadDirection(section);
				final List<DWodosp> dWodosp = roadDb.getWaterfalls(section);
				final DUtwPob dUtwPob = roadDb.getPavedRoadside(section);
				final List<DUrzadzenie> dUrzadzenie = roadDb.getTrafficSafetyDevices(section);
				final List<DObInfr> dObInfr = roadDb.getInfrastructureObjects(section);
				final List<DWezel> dWezel = roadDb.getNodes(section);

				// The road is always the first entry, and showSelectedRecord highlights only the
				// geometry at index 0.
				foundGeometries.add(droga.toIdentifiedGeometryObject(resources));
				if (nawierz != null) {
					foundGeometries.add(nawierz.toIdentifiedGeometryObject(resources));
				}
				if (stanNaw != null) {
					foundGeometries.add(stanNaw.toIdentifiedGeometryObject(resources));
				}
				if (szerJezd != null) {
					foundGeometries.add(szerJezd.toIdentifiedGeometryObject(resources));
				}
				if (szerKoron != null) {
					foundGeometries.add(szerKoron.toIdentifiedGeometryObject(resources));
				}
				if (dojazdPoz != null) {
					foundGeometries.add(dojazdPoz.toIdentifiedGeometryObject(resources));
				}
				if (ogranicz != null && !ogranicz.isEmpty()) {
					for (DOgranicz dOgranicz : ogranicz) {
						foundGeometries.add(dOgranicz.toIdentifiedGeometryObject(resources));
					}
				}
				if (prawne != null && !prawne.isEmpty()) {
					for (DObciazPr dObciazPr : prawne) {
						foundGeometries.add(dObciazPr.toIdentifiedGeometryObject(resources));
					}
				}
				if (podbud != null && !podbud.isEmpty()) {
					for (DPodbud dPodbud : podbud) {
						foundGeometries.add(dPodbud.toIdentifiedGeometryObject(resources));
					}
				}
				if (rowPrzydr != null) {
					foundGeometries.add(rowPrzydr.toIdentifiedGeometryObject(resources));
				}
				if (dKonstOp != null && !dKonstOp.isEmpty()) {
					for (DKonstOp kons : dKonstOp) {
						foundGeometries.add(kons.toIdentifiedGeometryObject(resources));
					}
				}
				if (dInwent != null) {
					foundGeometries.add(dInwent.toIdentifiedGeometryObject(resources));
				}
				if (dZalecenie != null && !dZalecenie.isEmpty()) {
					for (DZalecenie dZal : dZalecenie) {
						foundGeometries.add(dZal.toIdentifiedGeometryObject(resources));
					}
				}
				if(dWydziel != null && !dWydziel.isEmpty()) {
					for(DWydziel dWyd : dWydziel) {
						foundGeometries.add(dWyd.toIdentifiedGeometryObject(resources));
					}
				}
				if (dKierWywoz != null) {
					foundGeometries.add(dKierWywoz.toIdentifiedGeometryObject(resources));
				}
				if (dWodosp != null && !dWodosp.isEmpty()) {
					for (DWodosp wod : dWodosp) {
						foundGeometries.add(wod.toIdentifiedGeometryObject(resources));
					}
				}
				if (dUtwPob != null) {
					foundGeometries.add(dUtwPob.toIdentifiedGeometryObject(resources));
				}
				if (dUrzadzenie != null && !dUrzadzenie.isEmpty()) {
					for (DUrzadzenie dUrz : dUrzadzenie) {
						foundGeometries.add(dUrz.toIdentifiedGeometryObject(resources));
					}
				}
				if (dObInfr != null && !dObInfr.isEmpty()) {
					for (DObInfr obInfr : dObInfr) {
						foundGeometries.add(obInfr.toIdentifiedGeometryObject(resources));
					}
				}
				if (dWezel != null && !dWezel.isEmpty()) {
					for (DWezel wez : dWezel) {
						foundGeometries.add(wez.toIdentifiedGeometryObject(resources));
					}
				}
				return foundGeometries;
			}

			@Override
			protected void onProgressUpdate(Coordinate... coords) {
				updateCross(coords[0]);
			}

			// Locks screen orientation for the duration of the search and asks the map view,
			// through the local broadcast manager, to show a progress dialog with the in-progress
			// message.
			protected void onPreExecute() {
				// lock orientation
				ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());

				Intent showProgressBarIntent = new Intent("mapView:showProgressDialog");
				showProgressBarIntent.putExtra("message", getMapComponent().getAppContext().getString(
						R.string.object_identification_in_progress));
				getMapComponent().getLocalBroadcastManager().sendBroadcast(showProgressBarIntent);
				ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
				super.onPreExecute();
			}

			// Unlocks orientation, hides the progress dialog only while the tool still has a map
			// component, and passes any non-null result to finishIdentification.
			@Override
			protected void onPostExecute(List<IdentifiedGeometryObject> result) {
				// unlock orientation
				ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
				MapComponent mapComponent = getMapComponent();
				if (mapComponent != null) {
					mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
				}

				if (result != null) {
					finishIdentification(result);
				}
				ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PointF(x, y));
	}

	/**
	 * Stops GPS data and property-change notifications, then removes the marker layers and the
	 * info panel before the base class finishes the tool. The selection layer is removed
	 * separately, in recycleTool.
	 */
	@Override
	protected void finishTool() {
		if(gpsMapComponent!=null) {
			gpsMapComponent.removePropertyChangeListener(this);
			disableGpsIfWaiting();
		}
		getMapView().getTemporalLayers().removeLayer(coordsPointLayerBg);
		getMapView().getTemporalLayers().removeLayer(coordsLineLayer);
		clearPanel();
		super.finishTool();
	}

	/**
	 * Converts a map coordinate to screen pixels and draws the cross there; it does nothing when
	 * the tool has no map component.
	 */
	private void updateCross(Coordinate coord) {
		MapComponent mapComponent = getMapComponent();
		if (mapComponent != null) {
			MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
			PointF newPoint = mapViewSettings.screenCoordsFromMapCoords(coord.x, coord.y);
			updateCross(newPoint.x, newPoint.y);
		}
	}

	/**
	 * Rebuilds the marker as a horizontal and a vertical line reaching radius pixels to each side
	 * of (x, y), converted to map coordinates, plus the centre point. With radius 15 at (100,
	 * 200), the screen arms run from (85, 200) to (115, 200) and from (100, 185) to (100, 215).
	 */
	private void updateCross(float x, float y) {
		if (getMapComponent() == null) {
			return;
		}
		// Clearing first leaves exactly one point and two lines in the layers after each redraw.
		coordsLineLayer.clear();
		coordsPointLayerBg.clear();

		MapComponent mapComponent = getMapComponent();
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		GeometryFactory gf = new GeometryFactory();
		LineString lineHorizontal = gf.createLineString(new Coordinate[] {
				JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x - radius, y)),
				JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(radius + x, y)) });
		coordsLineLayer.addGeometry(lineHorizontal);
		LineString lineVertical = gf.createLineString(new Coordinate[] {
				JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, y - radius)),
				JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(x, radius + y)) });
		coordsLineLayer.addGeometry(lineVertical);
		coordsPointLayerBg.addGeometry(JtsGeometryHelper.createPoint(mapViewSettings.mapCoordsFromScreenCoords(x, y)));
	}

	/**
	 * With results, it highlights the first geometry, and showSelectedRecord shows the dialog
	 * afterwards. With none, it shows a toast, ends the tool in single-show mode and re-enables
	 * touch by clearing showStarted.
	 */
	protected void finishIdentification(List<IdentifiedGeometryObject> foundGeometries) {
		if (foundGeometries.size() >= 1) {
			invalidateMapView();
			showSelectedRecord(foundGeometries);
		} else {
			Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.road_identification_tool_no_data, Toast.LENGTH_SHORT).show();
			if (singleShowMode) {
				finish();
			}
			showStarted = false;
		}
	}
	/**
	 * Adds the results dialog with the list under "searchResultKey". commitAllowingStateLoss lets
	 * the commit go through even after the activity has saved its state. In single-show mode the
	 * tool finishes afterwards, even for an empty list, unless the tool was already recycled.
	 */
	protected void showResult(List<IdentifiedGeometryObject> foundGeometries) {
		if (foundGeometries.size() > 0) {
			if (isRecycled()) {
				return;
			}
			FragmentTransaction ft = getMapView().getFragmentManager().beginTransaction();
			Bundle args = new Bundle();
			args.putParcelableArrayList("searchResultKey", new ArrayList<IdentifiedGeometryObject>(
					foundGeometries));
			objectDialog = new IdentifiedRoadInfoDialog();
			objectDialog.setArguments(args);
			ft.add(objectDialog, "dialog");
			ft.commitAllowingStateLoss();
		}
		if (singleShowMode) {
			finish();
		}
		showStarted = false;
	}

	/**
	 * Single-show mode adds no buttons and returns false. Otherwise it adds the identify button,
	 * which searches at the marker's current screen position, and the mode button, which starts
	 * selected and flips its selection on each click. Map views without a toolbar are rejected
	 * with an exception.
	 */
	public boolean addMapToolbarItems(final MapViewBase mapView) {
		clearToolbar();
		if (mapView instanceof MapViewBaseWithToolbar) {
			MapViewBaseWithToolbar mapViewBaseToolbar = (MapViewBaseWithToolbar) mapView;
			if (singleShowMode) {
				return false;
			}
			identifyRoadButton = addImageButtonToMapToolbar(mapViewBaseToolbar, null, R.drawable.road_identification, true, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Nothing can be identified until a touch or a snap has placed a marker.
					if (coordsPointLayerBg == null || coordsPointLayerBg.getRowsCount() <= 0) {
						return;
					}
					MapViewSettings mapViewSettings = mapView.getMapComponent().getMapViewSettings();
					PointF point = mapViewSettings.screenCoordsFromMapCoords(coordsPointLayerBg.getRow(0).geometry.getX(),
							coordsPointLayerBg.getRow(0).geometry.getY());
					searchForObject(point.x, point.y);
				}
			}, null);
			pointRoadButton = addMultiImageButtonToMapToolbar(mapViewBaseToolbar, R.layout.button_point_road, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean buttonState = pointRoadButton.isSelected();
					pointRoadButton.setSelected(!buttonState);
					setMapNavigationMode();
				}
			}, this);
			// The mode button starts selected, so the tool opens in a pointing mode rather than in
			// panning.
			pointRoadButton.setSelected(true);
			setMapNavigationMode();
			updateMapToolbarItems();

			return super.addMapToolbarItems(mapView);
		} else {
			throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
		}
	}

	/**
	 * Derives the mode from the mode button. The selected finger image gives FINGER_POINTER, with
	 * the magnifier following the touch. The selected GPS image gives GPS_POINTER, with the
	 * magnifier on the map centre. Anything else, including an unselected button, gives
	 * MOVE_AROUND. A null map view does nothing, and only a MapView is accepted.
	 */
	private void setMapNavigationMode() {
		MapViewBase mapView = getMapView();

		if (mapView != null) {
			if (mapView instanceof MapView) {
				if (pointRoadButton.getButtonState().pickedButtonRes == R.drawable.road_identification_point_ext
						&& pointRoadButton.getButtonState().isSelected) { // tryb MANUALNY
					((MapView) mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
					setOperationMode(OperationMode.FINGER_POINTER);
					identifyRoadButton.setEnabled(true);
					showMapMagnifier();
				} else if (pointRoadButton.getButtonState().pickedButtonRes == R.drawable.road_identification_point_gps_ext
						&& pointRoadButton.getButtonState().isSelected) {
					((MapView) mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
					setOperationMode(OperationMode.GPS_POINTER);
					identifyRoadButton.setEnabled(true);
				} else { // tryb przesuwania mapy
					((MapView) mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
					setOperationMode(OperationMode.MOVE_AROUND);
				}
			} else {
				throw new IllegalStateException("Cannot perform measurements on non MapView instances");
			}
		}
	}

	/**
	 * Returns false when no GPS component exists; otherwise it returns whether that component has
	 * localization enabled.
	 */
	private boolean isGpsEnabled() {
		MapComponent mapComponent = MapComponent.getInstance();
		if (mapComponent.getGpsComponent() != null) {
			return mapComponent.getGpsComponent().isLocalizationEnabled();
		}
		else return false;
	}

	/**
	 * Sets up everything the callbacks rely on. It registers for scale changes, caches the display
	 * metrics and resources, sizes the marker radius and creates the red hollow-circle point layer
	 * and the red line layer for the cross. The info panel is created only outside single-show
	 * mode.
	 */
	protected void executeTool() {
		super.executeTool();
		getMapComponent().getMapViewSettings().addOnScaleChangeListener(this);

		this.metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
		this.resources = MapComponent.getInstance().getAppContext().getResources();
		TemporalMapLayerCollection memoryLayers = getMapView().getTemporalLayers();
		// The dip size is converted to pixels and halved; the circle below is drawn at twice this
		// radius, which is the full converted size.
		radius = calculateDipValue(metrics, measurePointSizeBg) / 2f;
		PointSymbolizer psBg = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
		psBg.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		psBg.setPointSize(2 * radius, null);
		psBg.setMarksBorderWidth(2, metrics);
		psBg.setPointColor(measurePointColorBg);

		LineSymbolizer lsBg = new LineSymbolizer(null, 0f, Float.MAX_VALUE);
		Stroke strokeBg = new Stroke();
		strokeBg.setStrokeColor(measurePointColorBg);
		lsBg.setStroke(strokeBg);

		// The point layer is created before the line layer; finishTool removes both again.
		coordsPointLayerBg = memoryLayers.addMemoryLayer(GeometryType.POINT, psBg);
		coordsLineLayer = memoryLayers.addMemoryLayer(GeometryType.LINESTRING, lsBg);

		if (!singleShowMode) {
			roadInfoPanel = new RoadInfoModel(getMapComponent().getAppContext().getString(
					R.string.road_identification_tool_point_road), getMapComponent().getAppContext().getString(
					R.string.road_identification_tool_point_road));
			getMapView().getInfoPanelManager().addInfoPanel(roadInfoPanel);
		}
		showMapMagnifier();
	}

	/**
	 * Panning is refused only in FINGER_POINTER mode, where drags move the marker instead; every
	 * other tool type, and panning in the other modes, is allowed.
	 */
	@Override
	public boolean isNavigationToolAllowed(MapToolType toolType) {
		return OperationMode.MOVE_AROUND.equals(operationMode) || OperationMode.GPS_POINTER.equals(operationMode)
				|| toolType != MapToolType.PAN;
	}

	/**
	 * Acts only in FINGER_POINTER mode, while the tool is not recycled, while no result display is
	 * running, and only for single-pointer events. It always returns false, so the event is never
	 * consumed here.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (OperationMode.MOVE_AROUND.equals(operationMode) || OperationMode.GPS_POINTER.equals(operationMode)) {
			return false;
		}
		if (isRecycled()) {
			return false;
		}

		if (showStarted) {
			return false;
		}

		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					onOnePointerDown(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					onOnePointerMove(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					onOnePointerUp();
					break;
				default:
					break;
			}
		}
		return false;
	}

	private void onOnePointerMove(final float x, final float y) {
		snapToRoad(x, y);
	}

	/**
	 * Searches for a road at the touched point. A found road makes the cross and the marker jump
	 * to the road's coordinate; otherwise they stay under the finger.
	 */
	private void snapToRoad(final float x, final float y) {
		MapViewSettings mvs = getMapComponent().getMapViewSettings();
		MapPoint touchPoint = mvs.mapCoordsFromScreenCoords(x, y);
		GDroga droga = searchForPointOnSegment(JtsGeometryHelper.createCoordinate(touchPoint));
		// When no road is found, the search has just cleared both layers, so updateCross redraws
		// them at the finger before moveCoord sets the point.
		if (droga == null) {
			updateCross(x, y);
			moveCoord(JtsGeometryHelper.createPoint(touchPoint));
		} else {
			PointF pointOnSegment = getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(
					droga.getWspolrzedneKilometrazu().x, droga.getWspolrzedneKilometrazu().y);
			updateCross(pointOnSegment.x, pointOnSegment.y);
			moveCoord(JtsGeometryHelper.createPoint(droga.getWspolrzedneKilometrazu().x, droga.getWspolrzedneKilometrazu().y));
		}
		invalidateMapView();
	}

	/**
	 * Replaces the marker point in place and does nothing when the layer is empty.
	 */
	private void moveCoord(Point point) {
		if (coordsPointLayerBg != null && coordsPointLayerBg.getRowsCount() > 0) {
			coordsPointLayerBg.setGeometry(0, point);
		}
	}

	private void onOnePointerUp() {
		invalidateMapView();
	}

	/**
	 * A press first places the marker under the finger and refreshes the toolbar, then snaps the
	 * marker the same way a move does.
	 */
	private void onOnePointerDown(final float x, final float y) {
		setTouchPoint(x, y);
		snapToRoad(x, y);
	}

	/**
	 * Places the marker at a screen position and refreshes the toolbar, so the identify button
	 * becomes enabled.
	 */
	public void setTouchPoint(float x, float y) {
		MapViewSettings mvs = getMapComponent().getMapViewSettings();
		insertCoord(JtsGeometryHelper.createPoint(mvs.mapCoordsFromScreenCoords(x, y)));
		updateCross(x, y);
		updateMapToolbarItems();
	}

	/**
	 * Keeps the point layer at a single row by clearing it before adding.
	 */
	private void insertCoord(Point point) {
		clearPointLayers();
		coordsPointLayerBg.addGeometry(point);
	}

	/**
	 * Invalidates the view only when there was something to remove.
	 */
	private void clearPointLayers() {
		if (coordsPointLayerBg.getRowsCount() > 0) {
			coordsPointLayerBg.clear();
			getMapView().invalidateView();
		}
	}

	/**
	 * After the base class recycles the tool, the selection layer is taken off the map as well.
	 */
	@Override
	protected void recycleTool() {
		super.recycleTool();
		removeSelectionMemoryLayer();
	}

	/**
	 * Takes the selection layer off the map view and recycles it; it returns at once when nothing
	 * was ever highlighted.
	 */
	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer == null) {
			return;
		}
		getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
		selectionMemoryLayer.recycle();
	}

	/**
	 * GPS_POINTER registers for GPS data only when a GPS component exists and localization is on;
	 * otherwise the mode stays unchanged and a toast is shown. Switching to another mode calls
	 * disableGpsIfWaiting while the old mode is still stored, so the GPS listener is dropped
	 * first.
	 */
	private void setOperationMode(OperationMode mode) {
		if (mode == operationMode) {
			return;
		}
		switch (mode) {
			case FINGER_POINTER:
				disableGpsIfWaiting();
				operationMode = mode;
				break;
			case GPS_POINTER:
				if (gpsMapComponent != null && isGpsEnabled()) {
					gpsMapComponent.registerGpsDataChangedListener(this);
					operationMode = mode;
				} else {
					Toast.makeText(getMapComponent().getAppContext(), R.string.road_identification_tool_no_gps, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case MOVE_AROUND:
				disableGpsIfWaiting();
				operationMode = mode;
				break;
		}
		updateMapToolbarItems();
	}

	/**
	 * Must run while operationMode still holds the old value, because it unregisters only when
	 * that value is GPS_POINTER.
	 */
	private void disableGpsIfWaiting() {
		if (OperationMode.GPS_POINTER.equals(operationMode)) {
			gpsMapComponent.unregisterGpsDataChangedListener(this);
		}
	}

	/**
	 * Runs the full identification at a given screen position without moving the marker.
	 */
	public void showScreenPositionInfo(float x, float y) {
		searchForObject(x, y);
	}

	/**
	 * Highlights the first result's geometry, then blinks it on a worker thread and shows the
	 * dialog when the blink ends. Orientation stays locked throughout, and the finally block
	 * unlocks it even if showResult throws.
	 */
	private void showSelectedRecord(final List<IdentifiedGeometryObject> foundGeometries) {
		final Geometry geometry = foundGeometries.get(0).getGeometry();

		GeometryType newGeomType = JtsGeometryHelper.getGeometryType(geometry);
		// A null layer means nothing has been highlighted yet; a different geometry type needs a
		// new layer with a matching symbolizer.
		if (selectionMemoryLayer == null || newGeomType != selectionLayerGeometryType) {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = newGeomType;
			addSelectionMemoryLayer();
		} else {
			selectionMemoryLayer.clear();
		}

		addGeometryToSelectionLayer(geometry);

		if (isRecycled()) {
			return;
		}

		new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>() {

			@Override
			protected void onPreExecute() {
				// lock orientation
				ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
			}

			@Override
			protected List<IdentifiedGeometryObject> doInBackground(List<IdentifiedGeometryObject>... params) {
				blinkSelectionLayer();
				return params[0];
			}

			@Override
			protected void onPostExecute(List<IdentifiedGeometryObject> result) {
				try {
					showResult(result);
				} finally {
					ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView().getContext());
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, foundGeometries);
	}

	/**
	 * Runs on a worker thread. It waits 300 ms and hides the highlight, waits 300 ms and shows it,
	 * then waits 300 ms and removes it, so about 900 ms pass before the dialog appears.
	 */
	private void blinkSelectionLayer() {
		if (isRecycled()) {
			return;
		}
		try {
			// Wait to notify user about selection change
			Thread.sleep(300);
			// Hide selection
			selectionMemoryLayer.setVisible(false);
			invalidateMapView();
			Thread.sleep(300);
			// Show selection
			selectionMemoryLayer.setVisible(true);
			invalidateMapView();
			Thread.sleep(300);
			// Remove selection
			selectionMemoryLayer.clear();
			invalidateMapView();
		} catch (InterruptedException e) {
			Log.w(tag, "InterruptedException: " + e.getMessage());
		}
	}

	private void addGeometryToSelectionLayer(Geometry geometry) {
		selectionMemoryLayer.addGeometry(geometry);
		invalidateMapView();
	}

	/**
	 * Takes its style from SelectionStyleHolder for the stored geometry type, so
	 * selectionLayerGeometryType must be set before this call.
	 */
	private <T extends Geometry> void addSelectionMemoryLayer() {
		selectionMemoryLayer = getMapView().getTemporalLayers().addMemoryLayer(selectionLayerGeometryType,
				SelectionStyleHolder.getSelectionSymbolizerFor(getMapView().getContext(), selectionLayerGeometryType));
	}

	/**
	 * Enables the identify button exactly when a marker point exists; it is skipped after
	 * recycling and before the toolbar has been built.
	 */
	private void updateMapToolbarItems() {
		if (isRecycled() || identifyRoadButton == null) {
			return;
		}
		identifyRoadButton.setEnabled(coordsPointLayerBg != null && !coordsPointLayerBg.getRows().isEmpty());
		identifyRoadButton.setSelected(false);
	}

	/**
	 * The back key stops the tool.
	 */
	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	public void onSwitchMultiImageButton(Integer idBtnResource) {
	}

	/**
	 * Without metrics the value is returned unchanged as pixels; otherwise dip are scaled by
	 * display density, so 15 dip at density 1.5 gives 22.5 px.
	 */
	private float calculateDipValue(DisplayMetrics metrics, float value) {
		return metrics == null ? value : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}

	/**
	 * Only the "localizationEnabled" property triggers a toolbar refresh.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("localizationEnabled")) {
			updateMapToolbarItems();
		}
	}

	public void onStartUpdatingGps() {
	}

	public void onStopUpdatingGps() {
	}

	/**
	 * In FINGER_POINTER drags move the marker, in GPS_POINTER each fix moves it, and in
	 * MOVE_AROUND touches are left to map panning.
	 */
	public enum OperationMode {
		FINGER_POINTER, GPS_POINTER, MOVE_AROUND
	}

}
