/*
 * Identifies the forest subarea polygon under a tap on the map and opens the forest info screen
 * for it. In FOREST_INFO mode, touch events are filtered into single taps. The tap point becomes a
 * small square map extent, and the polygon table is queried inside it through AMLDatabase. The
 * first hit is drawn in a temporary memory layer and blinked on a background thread. Its id_adres
 * value is then checked against f_subarea and passed to ForestInfoActivity. The search extent is
 * saved with the instance state so the highlight can be redrawn after a restore without blinking
 * or reopening the screen, and showStarted makes touches pass to the map while a search runs.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Registered as the map's touch listener, the tool consumes taps only in FOREST_INFO mode. The
 * toolbar button switches between that mode and PAN, where every event goes to the map.
 */
public class MLasProForestInfoTool extends CustomMapToolBase implements OnTouchListener {
	/**
	 * Bundle key that onSaveInstanceState writes and the Bundle constructor reads, so a recreated
	 * tool keeps its mode.
	 */
	private static final String SINGLE_SHOW_MODE = "silngle_show_mode";
	/**
	 * Bundle key for fingerExtent, present only after at least one search.
	 */
	private static final String finger_extend = "finger_extend";

	private static enum ToolMode {
		FOREST_INFO, PAN
	}

	/**
	 * in single show mode the tool adds no toolbar items and finishes after
	 * showing one object
	 */
	private final boolean singleShowMode;
	private ImageButton forestInfoImageButton = null;
	private String layerTableName = null;
	private Integer selectedItemIndex = null;
	/**
	 * Geometry type the current selection layer was created for; showSelectedRecord compares it to
	 * decide whether the layer can be reused.
	 */
	private GeometryType selectionLayerGeometryType = null;
	private MemoryMapLayer<MultiPolygon, Object> selectionMemoryLayer = null;
	/**
	 * Applied again on every executeTool, so each run searches this table.
	 */
	private static final String layerTableNameDefault = "wydz_pol";

	private ToolMode toolMode = ToolMode.PAN;
	private static final String idAdresColumnName = "id_adres";
	private static final String fSubareaTable = "f_subarea";
	private static final String arodesIntNumColumnName = "arodes_int_num";
	/**
	 * Half width, in dp, of the square searched around a tap; calcFingerOffset converts it to map
	 * units.
	 */
	private static final int fingerOffset = 15;
	private static final float screenSearchRadius = 8;

	private static final String selectionColorDefault = "#FFA040";
	private static final int selectionFillOpacityDefault = 128;
	private static final int selectionStrokeWidthDefault = 2;
	/**
	 * Largest distance between down and up that still counts as a tap; executeTool converts it to
	 * pixels, e.g. 8 dp at density 2.0 gives 16 px.
	 */
	private static final float touchDownToUpToleranceDip = 8;
	private float touchDownToUpTolerancePix;
	/**
	 * The value (0, 0) marks that no tap is pending; multi-touch, a long drag or a finished tap
	 * resets it.
	 */
	private PointF touchDownPoint = new PointF(0, 0);
	/**
	 * True while searchForLayerObject runs; onTouch passes every event through in that time.
	 */
	private boolean showStarted = false;
	/**
	 * Milliseconds after which the "no subarea" toast is cancelled, shorter than LENGTH_SHORT.
	 */
	private static final int toastShortenDisplayTime = 650;

	/**
	 * Last search square in map coordinates, kept for the saved state.
	 */
	MapExtent fingerExtent = null;
	private PolygonSymbolizer selectionStylePolygon;

	/**
	 * Returns null when the map view's context is not a TaxusOrmLiteActivity.
	 */
	protected MetaDatabaseHelper getHelper() {
		Context context = getMapView().getContext();
		if (context instanceof TaxusOrmLiteActivity) {
			return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
		}
		return null;
	}

	/**
	 * A missing SINGLE_SHOW_MODE key reads as false. The selection style is an orange fill at
	 * opacity 128 with a 2-wide stroke, visible from scale 0 to Float.MAX_VALUE.
	 */
	public MLasProForestInfoTool(Bundle configurationData) {
		super(configurationData);
		this.singleShowMode = configurationData.getBoolean(SINGLE_SHOW_MODE);
		selectionStylePolygon = new PolygonSymbolizer(null, 0.0F, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(selectionColorDefault);
		fill.setFillOpacity(selectionFillOpacityDefault);
		selectionStylePolygon.setFill(fill);
		Stroke polygonStroke = new Stroke();
		polygonStroke.setStrokeColor(selectionColorDefault);
		polygonStroke.setStrokeWidth(selectionStrokeWidthDefault);
		selectionStylePolygon.setStroke(polygonStroke);
	}

	/**
	 * Constructor
	 * 
	 * @param singleShowMode in single show mode the tool shows one object and finishes
	 */
	public MLasProForestInfoTool(boolean singleShowMode) {
		// Builds the same selection style as the Bundle constructor.
		this.singleShowMode = singleShowMode;
		selectionStylePolygon = new PolygonSymbolizer(null, 0.0F, Float.MAX_VALUE);
		Fill fill = new Fill();
		fill.setFillColor(selectionColorDefault);
		fill.setFillOpacity(selectionFillOpacityDefault);
		selectionStylePolygon.setFill(fill);
		Stroke polygonStroke = new Stroke();
		polygonStroke.setStrokeColor(selectionColorDefault);
		polygonStroke.setStrokeWidth(selectionStrokeWidthDefault);
		selectionStylePolygon.setStroke(polygonStroke);
	}

	@Override
	protected void finishTool() {
		super.finishTool();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(SINGLE_SHOW_MODE, singleShowMode);
		// Skipped until a search has built an extent, so onRestoreInstanceState then finds no key
		// and redraws nothing.
		if (fingerExtent != null) {
			bundle.putParcelable(finger_extend, fingerExtent);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// Repeats the saved search and highlights the first hit with suppressOtherActionsOnShow
		// set, so restoring neither blinks nor starts the info activity again.
		if (bundle.containsKey(finger_extend)) {
			this.fingerExtent = bundle.getParcelable(finger_extend);
			AMLDatabase db = AMLDatabase.getInstance();
			int layerCrs = db.getLayerCrs(layerTableName);
			List<String> fieldsList = new ArrayList<String>(2);
			fieldsList.add(idAdresColumnName);
			// A CRS of -1 means the layer's CRS could not be found, and the query is skipped.
			if (-1 != layerCrs) {
				List<GeometryWithDataRow> selectedObjectsUsingRtreeIndex = db.getObjectForIdentification(
						AppProperties.getInstance().getSelectedMapCrs(), layerCrs, fingerExtent, fieldsList,
						layerTableName, null, null);
				if (selectedObjectsUsingRtreeIndex != null && selectedObjectsUsingRtreeIndex.size() > 0) {
					showSelectedRecord(selectedObjectsUsingRtreeIndex.get(0), true);
				}
			}
		}
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Builds the ForestInfoActivity intent from the arod id, the database path and the LITE app
	 * type. When the selection service holds filters for this id, their searchFilters strings go
	 * in a list and the search type comes from the last one. For example, filters A then B give
	 * [A, B] with B's searchType. With no filters, no filter extras are added.
	 */
	protected Intent createForestInfoActivityIntent(Context context, int arodesIntNum, String dbPath) {
		ArrayList<RecordSelectionInfo> currentFilters = (ArrayList<RecordSelectionInfo>) RecordSelectionServiceFactory
				.getInstance().getService().getSelectionList(arodesIntNum);

		Intent intent = new Intent(context, ForestInfoActivity.class);

		intent.putExtra("key_arod_id", arodesIntNum);
		intent.putExtra("key_db_path", dbPath);

		intent.putExtra("key_app_type", ForestInfoActivity.AppType.LITE.toString());

		if (currentFilters.size() > 0) {
			String searchType = currentFilters.get(currentFilters.size() - 1).searchType;

			ArrayList<String> searchFilterList = new ArrayList<String>();
			for (RecordSelectionInfo searchFilter : currentFilters) {
				searchFilterList.add(searchFilter.searchFilters);
			}

			intent.putStringArrayListExtra("key_search_filters", searchFilterList);
			intent.putExtra("key_search_type", searchType);
		}

		return intent;
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		// No button is added, and super is not called, so the toolbar stays untouched.
		if (singleShowMode)
			return false;
		clearToolbar();
		forestInfoImageButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null,
				R.drawable.forest_info_tool, false, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each click toggles between the two modes; setOperationMode updates the
						// button state.
						setOperationMode(ToolMode.FOREST_INFO.equals(toolMode) ? ToolMode.PAN : ToolMode.FOREST_INFO);
					}
				}, null);
		updateMapToolbarItems();
		return super.addMapToolbarItems(mapView);
	}

	@Override
	protected void executeTool() {
		// The tolerance is computed here because it needs display metrics from the app context,
		// and it must exist before the first tap is handled.
		setLayerTableName(layerTableNameDefault);
		touchDownToUpTolerancePix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchDownToUpToleranceDip,
				getMapComponent().getAppContext().getResources().getDisplayMetrics());
		super.executeTool();
		// Single show mode stays in PAN, so touches reach the map and a search comes only through
		// showScreenPositionInfo.
		if (!singleShowMode) {
			setOperationMode(ToolMode.FOREST_INFO);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns true only for a down event and a completed tap; every other event is left for
		// the map.
		if (ToolMode.FOREST_INFO.equals(toolMode)) {
			if (!isRecycled()) {
				if (showStarted) {
					return false;
				}
				// multi-touch gestures are passed on to the map
				if (event.getPointerCount() > 1) {
					touchDownPoint.set(0, 0);
					return false;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownPoint.set(event.getX(), event.getY());
					return true;
				case MotionEvent.ACTION_UP:
					// An up event with no pending down, cleared by a drag or multi-touch, is not a
					// tap.
					if (touchDownPoint.equals(0, 0)) {
						return false;
					}
					// With a 16 px tolerance, down (100,100) and up (110,108) are about 12.8 px
					// apart and count as a tap. The finally block clears the marker even when the
					// search throws.
					if (GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(),
							event.getY()) <= touchDownToUpTolerancePix) {
						
						try {
							 showScreenPositionInfo(touchDownPoint.x, touchDownPoint.y);
						 } finally {
							 touchDownPoint.set(0, 0);
						 }
						 return true;
					}
					// fall through
				case MotionEvent.ACTION_MOVE:
					// A move beyond the tolerance cancels the pending tap, so that gesture opens
					// nothing.
					if (GeometryUtility.distance(touchDownPoint.x, touchDownPoint.y, event.getX(),
							event.getY()) > touchDownToUpTolerancePix) {
						touchDownPoint.set(0, 0);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes the selection layer when the tool is discarded.
	 */
	@Override
	protected void recycleTool() {
		super.recycleTool();
		// Runs after super.recycleTool, so the temporary highlight is removed from the map along
		// with the tool.
		removeSelectionMemoryLayer();
	}

	/**
	 * Detaches the layer from the map's temporal layers and recycles it; the field still holds the
	 * recycled layer.
	 */
	private void removeSelectionMemoryLayer() {
		if (selectionMemoryLayer == null) {
			return;
		}
		MapViewBase mapView = getMapView();
		mapView.getTemporalLayers().removeLayer(selectionMemoryLayer);
		selectionMemoryLayer.recycle();
	}

	private void setSelectedItemIndex(Integer selectedItemIndex) {
		if (!NumberUtils.equals(this.selectedItemIndex, selectedItemIndex)) {
			this.selectedItemIndex = selectedItemIndex;
			invalidateMapView();
		}
	}

	private void setLayerTableName(String layerTableName) {
		if (!StringUtils.equals(this.layerTableName, layerTableName)) {
			this.layerTableName = layerTableName;
		}
	}

	private void setOperationMode(ToolMode operationMode) {
		// The toolbar is refreshed only when the mode really changes.
		if (!this.toolMode.equals(operationMode)) {
			this.toolMode = operationMode;
			updateMapToolbarItems();
		}
	}

	/**
	 * True when f_subarea holds a row whose arodes_int_num equals the given value.
	 */
	private boolean existsArodesInSubarea(int arodesIntNum) {
		AMLDatabase db = AMLDatabase.getInstance();
		return DorvoZaDatabaseHelper.existsRecordInTable(db, fSubareaTable, arodesIntNumColumnName, arodesIntNum);
	}

	/**
	 * Counts the layers of the selected map whose vector data table is layerTableName, joining
	 * map_layer to layer to layer_vector; true when the count is positive.
	 */
	protected boolean isMapContainsForrestVectorLayer() throws SQLException {
		MetaDatabaseHelper db = getHelper();
		Dao<Layer, ?> dao = db.getDao(Layer.class);
		GenericRawResults<String[]> rawR = dao
				.queryRaw("SELECT COUNT(*) FROM map_layer JOIN layer ON layer.id=map_layer.layer_id "
						+ "JOIN layer_vector ON layer.layer_data_id=layer_vector.id "
						+ "WHERE map_layer.map_id=? AND layer_vector.data_table_name=?",
						String.valueOf(AppProperties.getInstance().getSelectedMapId()), layerTableName);
		String[] values = rawR.getFirstResult();
		// The single row's first column holds the count as text.
		int count = Integer.parseInt(values[0]);
		return (count > 0);
	}

	/**
	 * Order of steps: check the layer is on the map, turn the tap into a map extent, query objects
	 * in it, and highlight the first hit. With no layer or no hit, a toast is shown, and in single
	 * show mode the tool finishes.
	 */
	private void searchForLayerObject(float startX, float startY) throws SQLException {
		if (isMapContainsForrestVectorLayer()) {
			showStarted = true;

			MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
			MapPoint startMapPoint = mapViewSettings.mapCoordsFromScreenCoords(startX, startY);
			// This local value is in map units and hides the dp constant of the same name.
			float fingerOffset = calcFingerOffset(mapViewSettings);

			// An offset of 15 with a tap at map point (500, 1000) gives the extent (485, 985) to
			// (515, 1015).
			fingerExtent = new MapExtent(startMapPoint.x - fingerOffset, startMapPoint.y - fingerOffset,
					startMapPoint.x + fingerOffset, startMapPoint.y + fingerOffset);

			AMLDatabase db = AMLDatabase.getInstance();
			int layerCrs = db.getLayerCrs(layerTableName);

			List<String> fieldsList = new ArrayList<String>(2);
			fieldsList.add(idAdresColumnName);

			if (-1 != layerCrs) {
				List<GeometryWithDataRow> selectedObjectsUsingRtreeIndex = db.getObjectForIdentification(
						AppProperties.getInstance().getSelectedMapCrs(), layerCrs, fingerExtent, fieldsList,
						layerTableName, null, null);

				if (selectedObjectsUsingRtreeIndex != null && selectedObjectsUsingRtreeIndex.size() > 0) {
					GeometryWithDataRow objectData = selectedObjectsUsingRtreeIndex.get(0);
					showSelectedRecord(objectData, false);

				} else {
					Toast.makeText(getMapComponent().getAppContext(), R.string.forestinfotool_no_gemetry_in_search_point,
							Toast.LENGTH_SHORT).show();
					if (singleShowMode) {
						finish();
					}
				}
			} else {
				// An unknown layer CRS finishes the tool in either mode.
				finish();
			}
		} else {
			Toast.makeText(getMapComponent().getAppContext(), R.string.forestinfotool_no_gemetry_in_search_point,
					Toast.LENGTH_SHORT).show();
			if (singleShowMode) {
				finish();
			}
		}
		// Cleared when the search returns; the background blink and the info step run after this.
		showStarted = false;
	}

	/**
	 * An SQLException is logged and not rethrown, and the user sees no message for it.
	 */
	public void showScreenPositionInfo(float startX, float startY) {
		try {
			searchForLayerObject(startX, startY);
		} catch (SQLException e) {
			Log.e("showScreenPositionInfo", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * @param objectData selected object with its geometry and id_adres value
	 * @param suppressOtherActionsOnShow when true, the geometry is only highlighted, without blinking and without opening the forest info screen.
	 */
	private void showSelectedRecord(GeometryWithDataRow objectData, boolean suppressOtherActionsOnShow) {
		// A layer of the same geometry type is cleared and reused; otherwise it is rebuilt. Only
		// MULTIPOLYGON has a style, and getStyleForSelectionLayer throws for any other type.
		GeometryType geometryType = JtsGeometryHelper.getGeometryType(objectData.geometry);

		if (selectionMemoryLayer != null && geometryType == selectionLayerGeometryType) {
			selectionMemoryLayer.clear();
		} else {
			removeSelectionMemoryLayer();
			selectionLayerGeometryType = geometryType;
			addSelectionMemoryLayer();
		}
		addGeometryToSelectionLayer((MultiPolygon) objectData.geometry);

		// Blinks the selected geometry in the background, then opens forest info.
		if (!isRecycled() && !suppressOtherActionsOnShow) {
			String idAdres = objectData.getColumnValue(idAdresColumnName);
			// With no id_adres value the highlight stays, but nothing blinks or opens.
			if (StringUtils.isNullOrEmpty(idAdres)) {
				showStarted = false;
				return;
			}
			// The blink runs on a pool thread, and onPostExecute opens the info on the UI thread.
			// Integer.valueOf throws NumberFormatException for a non-numeric id.
			new AsyncTask<Integer, Void, Integer>() {

				@Override
				protected Integer doInBackground(Integer... params) {
					blinkSelectionLayer();
					return params[0];
				}

				@Override
				protected void onPostExecute(Integer id_adres) {
					if (!isRecycled() || AMLDatabase.getInstance().isOpened()) {
						showForestObjectInfo(id_adres);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(idAdres));
		}
	}

	/**
	 * Runs in background
	 */
	private void blinkSelectionLayer() {
		// Three 300 ms sleeps, hiding the layer after the first and showing it after the second,
		// delay the info screen by about 900 ms.
		if (isRecycled()) {
			return;
		}
		try {
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(false);
			invalidateMapView();
			Thread.sleep(300);
			selectionMemoryLayer.setVisible(true);
			invalidateMapView();
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Log.w(tag, "InterruptedException: " + e.getMessage());
		}
	}

	/**
	 * The id_adres value is used as the arodes_int_num key. When no f_subarea row matches, a toast
	 * is shown and a Handler on the calling thread cancels it after 650 ms.
	 */
	private void showForestObjectInfo(int arodesIntNum) {
		showStarted = false;
		if (existsArodesInSubarea(arodesIntNum)) {
			showForestInfoData(AMLDatabase.getInstance().getDbPath(), arodesIntNum);
		} else if (getMapComponent() != null && getMapComponent().getAppContext() != null) {
			final Toast toast = Toast.makeText(getMapComponent().getAppContext(),
					R.string.forestinfotool_no_subarea_entry_in_db, Toast.LENGTH_SHORT);
			toast.show();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			}, toastShortenDisplayTime);
		}
		// Single show mode finishes here whether or not a row was found.
		if (singleShowMode) {
			finish();
		}
	}

	private void showForestInfoData(String path, int arodesIntNum) {
		if (isRecycled()) {
			return;
		}
		MapViewBase mapView = getMapView();
		Context context = mapView.getContext();
		context.startActivity(createForestInfoActivityIntent(context, arodesIntNum, path));
	}

	private void addGeometryToSelectionLayer(MultiPolygon geometryObject) {
		selectionMemoryLayer.addGeometry(geometryObject);
		invalidateMapView();
	}

	/**
	 * Converts the dp offset to pixels and multiplies it by the scale resolution of the current
	 * scale index. For example, 15 dp at density 2 gives 30 px, and with a resolution of 0.5 that
	 * is 15 map units.
	 */
	private float calcFingerOffset(MapViewSettings mapViewSettings) {
		DisplayMetrics metrics = MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
		double scaleResolution = mapViewSettings.getMapReferenceSystem()
				.getScaleResolution(mapViewSettings.getScaleIndex());
		float worldFingerWidth = (float) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fingerOffset, metrics)
				* scaleResolution);
		return worldFingerWidth;
	}

	private BaseSymbolizer getStyleForSelectionLayer() {
		switch (selectionLayerGeometryType) {
		case MULTIPOLYGON:
			return selectionStylePolygon;

		default:
			throw new IllegalStateException(
					String.format("Unsupported geometry type: %s.", selectionLayerGeometryType));
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends Geometry> void addSelectionMemoryLayer() {
		selectionMemoryLayer = getMapView().getTemporalLayers()
				.addMemoryLayer(selectionLayerGeometryType, getStyleForSelectionLayer());
	}

	private void updateMapToolbarItems() {
		if (isRecycled()) {
			return;
		}
		// The button looks pressed only while taps are being identified.
		forestInfoImageButton.setSelected(ToolMode.FOREST_INFO.equals(toolMode));
	}

	@Override
	public void onBackPressed() {
		// Back leaves the tool instead of passing the key on.
		stopCustomTool();
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType mapToolType) {
		// Any navigation tool may run alongside this one.
		return true;
	} 

}
