/*
 * Lets the user choose an area and a deepest scale for offline map data, shows the estimated
 * download size and an example tile preview, then starts OfflineMapCreatorService and shows its
 * progress. onCreate reads the geometry, map id and base map name from the intent or the saved
 * state. It picks the scale range, then starts CalculateDownloadSizeTask, which estimates the size
 * per scale off the UI thread. Moving the seek bar shows the size for the chosen scale. The
 * "create" click sends the area, scale range and output format to the service. Local broadcasts
 * from the service drive the progress and finished views while the activity is started.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.dao.RawRowMapper;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;

public class OfflineMapDownloadActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
		OnClickListener, OnSeekBarChangeListener {

	public static final String CREATE_TEMP = "createTemp";
	public static final String GEOPACKAGE_MAP_ID = "geopackageMapId";
	private static final String TAG = OfflineMapDownloadActivity.class
			.getSimpleName();
	private MapViewSettings mapViewSettings;
	private Button okBtn;
	private Button cancelBtn;
	private View legalNotice;
	private View offlineMode;
	private TextView cacheMsg;
	private TextView createOfflineResult;
	private LinearLayout createOfflineLayout;
	private ProgressBar createOfflineProgress;
	private TextView createOfflineProgressText;
	private static final String WAS_STARTED_PARAM = "wasStarted";
	private static final String DOWNLOAD_AS_OFFLINE_MAP = "offlineMap";
	private static final String MAP_EXTENT_PARAM = "mapExtent";
	private boolean wasStarted = false;
	private boolean isDestroyed = false;
	private View progressView;
	private final CreateOfflineMapServiceReceiver eventReceiver = new CreateOfflineMapServiceReceiver();
	/**
	 * Static, so it is shared by every instance; it is set from the visible layer count and
	 * multiplies the tile total in the progress display.
	 */
	private static int numberOfLayers = 1;
	private MapExtent mapExtent;
	Button offlineMap;
	Button geoPackage;
	boolean isOfflineMapSelected = false;
	/**
	 * Fraction of the raw pixel bytes used as the assumed compressed tile size when no cached
	 * average exists.
	 */
	private static final double APPROX_PNG_RATIO = 0.03;
	private static final int BYTES_PER_PIXEL = 4;
	private static final String MAP_DOWNLOADING_CURRENT_SCALE = "map_downloading_current_scale";
	private static final String MAP_DOWNLOADING_SCALE = "map_downloading_scale";
	/**
	 * Non-null only when a map id came with the intent or saved state; this switches the screen
	 * into single map mode with a WMTS scale range.
	 */
	private Integer oldSelectedMapId;
	/**
	 * Name fragment matched with LIKE against layer names to find the WMTS zoom limits; defaults
	 * to "orto".
	 */
	private String tempMap;
	SeekBar downloadScale;
	private static final String SIZE_TO_DOWNLOAD = "sizeToDownload";
	private static final String LAST_SEEK_SCALE_VALUE = "lastSeekScaleValue";
	private static final String CREATE_OFFLINE_PROGRESS_TEXT = "createOfflineProgressText";
	/**
	 * Target size of 200 MiB (209,715,200 bytes); the initial seek position is the scale whose
	 * estimate is closest to it.
	 */
	private static final Long PREFERED_VALUE = 1024 * 1024 * 200L;
	/**
	 * Keys are scale indexes; each value is the cumulative bytes for all levels from the first
	 * scale up to that key.
	 */
	private HashMap<Integer, Long> sizeToDownload;
	private TextView previewAccuracy;
	private OfflineMapTilePreview preview;
	/**
	 * Absolute index of the deepest scale the user selected, which is getScaleIndex() plus the
	 * seek bar progress.
	 */
	private int scale;
	/**
	 * Zero-based position of the level the service is working on, relative to getScaleIndex(); it
	 * is only used for progress text.
	 */
	private long currentScale;
	private TextView showMapList;
	private CalculateDownloadSizeTask task;
	private Geometry geometry;
	private int geometryEpsg;
	private Integer maxWmtsScale;
	private Integer minWmtsScale;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so resources load in the locale chosen by LocaleManager.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_offline_map);
		setTitle(R.string.create_offline_cache_title);

		// Pobieranie referencji do widoków
		progressView = findViewById(R.id.progress);
		legalNotice = findViewById(R.id.create_offline_legal);
		showMapList = findViewById(R.id.create_offline_map_list);
		offlineMode = findViewById(R.id.create_offline_in_offline_mode);
		offlineMap = findViewById(R.id.wms_download_as_offline_map);
		geoPackage = findViewById(R.id.wms_download_as_geopackage);
		View.OnClickListener clickListener = null;
		// On first launch the values come from the intent; after recreation they come from the
		// saved bundle. -100 marks a missing map id.
		if (savedInstanceState == null) {
			tempMap = getIntent().getStringExtra(CREATE_TEMP);
			if (tempMap == null)
				tempMap = "orto";
			oldSelectedMapId = getIntent().getIntExtra(GEOPACKAGE_MAP_ID, -100);

			if (oldSelectedMapId == -100)
				oldSelectedMapId = null;
		} else {

			if (savedInstanceState.containsKey(GEOPACKAGE_MAP_ID))
				oldSelectedMapId = savedInstanceState.getInt(GEOPACKAGE_MAP_ID);
			tempMap = savedInstanceState.getString(CREATE_TEMP);

		}
		// A specific map was passed in, so the format choice is hidden.
		if (oldSelectedMapId != null){
			offlineMap.setVisibility(View.GONE);
			geoPackage.setVisibility(View.GONE);
		}

		// Without the GeoPackage feature, offline map output is forced and the choice row is
		// hidden; clickListener then stays null, so the buttons get no handler later.
		if (!AppFeatures.getInstance().stateOfGeoPackage()
				.equals(AppFeatureState.ENABLED)) {
			setOfflineMapSelected(true);
			findViewById(R.id.offline_map_download_option).setVisibility(
					View.GONE);
		} else
			clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.wms_download_as_offline_map) {
						isOfflineMapSelected = true;
						setOfflineMapSelected(true);
					} else if (v.getId() == R.id.wms_download_as_geopackage) {
						isOfflineMapSelected = false;
						setOfflineMapSelected(false);
					}

				}
			};

		downloadScale = findViewById(R.id.offline_map_tiles_preview_max_scale);

		// Must run after offlineMap, geoPackage and showMapList are found, because it updates
		// them.
		numberOfLayers = setUpLayersInfo(savedInstanceState);

		cacheMsg = findViewById(R.id.download_size_msg);
		offlineMsgView = findViewById(R.id.offline_map_msg);
		createOfflineLayout = findViewById(R.id.create_offline_layout);
		createOfflineProgress = findViewById(R.id.create_offline_progress);
		createOfflineProgressText = findViewById(R.id.create_offline_progress_text);
		createOfflineResult = findViewById(R.id.create_offline_result);
		okBtn = findViewById(R.id.create_cache);
		cancelBtn = findViewById(R.id.cancel);

		// Nasłuchiwanie na guziki
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// Odczytywanie stanu z obrotów
		Bundle extras;
		// wasStarted is read from saved state after rotation, so a finished run still shows its
		// result.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState;
		}

		if (extras != null) {
			wasStarted = extras.getBoolean(WAS_STARTED_PARAM, false);
		}
		// The geometry must be loaded before the size task is built, because the task gets the
		// geometry and its EPSG code.
		if (savedInstanceState != null) {
			getGeometryData(savedInstanceState);
			scale = savedInstanceState.getInt(MAP_DOWNLOADING_SCALE);
			currentScale = savedInstanceState.getLong(MAP_DOWNLOADING_CURRENT_SCALE);
		} else {
			if (getIntent().getExtras()!=null && getIntent().getExtras() != null) {
				getGeometryData(getIntent().getExtras());
			}
		}
		// Przywracanie odpowiedniego widoku w zależności od stanu
		if (OfflineMapCreatorService.isCurrentlyRunning()) {
			downloadScale.setEnabled(false);
			showProgressState();
		} else if (wasStarted) {
			downloadScale.setEnabled(false);
			createOfflineResult.setText(R.string.create_offline_result_ok);
			showFinishedState();
		} else {
			offlineMap.setOnClickListener(clickListener);
			geoPackage.setOnClickListener(clickListener);
		}
		// setupPreview sets scale and, in single map mode, minWmtsScale. getScaleIndex() needs
		// those, so this call must come before the task is built.
		setupPreview(savedInstanceState);
		if (savedInstanceState == null) {
			task = new CalculateDownloadSizeTask(this, geometry, geometryEpsg, scale + getScaleIndex());
			task.execute(mapExtent);
		} else {
			// The size map is restored rather than recalculated, so rotation does not repeat a
			// finished background estimate.
			sizeToDownload = (HashMap<Integer, Long>) savedInstanceState
					.getSerializable(SIZE_TO_DOWNLOAD);
			// If rotation happened before the estimate finished, no map was saved and the estimate
			// is started again.
			if (sizeToDownload == null) {
				task = new CalculateDownloadSizeTask(this, geometry, geometryEpsg, scale + getScaleIndex());
				task.execute(mapExtent);
			}
			// Replays the restored seek position so the size text, preview tiles and accuracy
			// label match it.
			onProgressChanged(downloadScale, downloadScale.getProgress(), false);
			createOfflineProgressText
					.setText(savedInstanceState
							.getString(CREATE_OFFLINE_PROGRESS_TEXT));
		}
	}

	/**
	 * Parses the "geometryWkt" entry of the given bundle. The SRID always comes from the intent,
	 * defaulting to the selected map CRS. The geometry's bounding box becomes mapExtent and is
	 * reprojected into the selected map CRS when the SRIDs differ. A parse error is only printed,
	 * and the fields keep their previous values.
	 */
	private void getGeometryData(Bundle savedInstanceState) {
		try {
			geometry = new WKTReader().read(savedInstanceState.getString("geometryWkt"));
			geometryEpsg = getIntent().getIntExtra("srid",
					AppProperties.getInstance().getSelectedMapCrs());
			Envelope bounds = geometry
					.getEnvelopeInternal();
			mapExtent = new MapExtent(bounds.getMinX(), bounds.getMinY(),
					bounds.getMaxX(), bounds.getMaxY());
			if (geometryEpsg != AppProperties.getInstance()
					.getSelectedMapCrs()) {
				mapExtent = new SRSTransformation(geometryEpsg,
						AppProperties.getInstance()
								.getSelectedMapCrs())
						.transform(mapExtent);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private View offlineMsgView;

	/**
	 * Highlights the chosen format button and clears the other one, keeping isOfflineMapSelected
	 * in sync.
	 */
	private void setOfflineMapSelected(boolean selected) {
		int select = this.getResources().getColor(R.color.selected_background_color);
		int unSelect = this.getResources().getColor(android.R.color.transparent);
		isOfflineMapSelected = selected;
		offlineMap.setBackgroundColor((selected ? select
				: unSelect));
		geoPackage.setBackgroundColor((selected ? unSelect
				: select));
	}

	/**
	 * Sets the seek bar range to the scale levels that can be downloaded, with the highest
	 * progress meaning the deepest level. In single map mode the range runs from minWmtsScale to
	 * maxWmtsScale; for example 7..18 gives max 11, and progress 11 means scale 18. Otherwise it
	 * runs from the current view scale index to the reference system's maximum.
	 */
	private void setupPreview(Bundle dataBundle) {
		preview = findViewById(R.id.offline_map_tiles_preview);
		previewAccuracy = findViewById(R.id.wms_accuracy_parameter);

		mapViewSettings = MapComponent.getInstance().getMapViewSettings();
		int max;
		if (isInSingleMapMode()) {
			maxWmtsScale = determineWmtsMaxScaleSingleLayerMode();
			minWmtsScale = determineWmtsMinScaleSingleLayerMode();
			// With no WMTS zoom data for the named layer, the screen cannot build a range, so it
			// closes.
			if (maxWmtsScale == null) {
				Toast.makeText(this, R.string.edit_layer_details_read_failed,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			max = maxWmtsScale - minWmtsScale;
			scale = maxWmtsScale;
		} else {
			max = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex()
					- mapViewSettings.getScaleIndex();
			scale = mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
		}
		downloadScale.setMax(max);

		int progress = max;
		// Restores the last seek position; without saved state the deepest level is preselected.
		if (dataBundle != null) {
			progress = dataBundle.getInt(LAST_SEEK_SCALE_VALUE, progress);
		}

		downloadScale.setProgress(progress);
		downloadScale.setOnSeekBarChangeListener(this);
		ExampleOrtoImagesHelper.prepare(getAssets());
		preview.setTiles(ExampleOrtoImagesHelper.getWmsExamplesPath(), scale,
				mapViewSettings.getMapReferenceSystem().getSRID());

		previewAccuracy.setText(String.format(
				getString(R.string.wms_accuracy_parameter),
				getDistanseInHumanRedableFormat(
						getApplicationContext(),
						mapViewSettings.getMapReferenceSystem()
								.getScaleResolution(scale),
						mapViewSettings.getMapReferenceSystem().getSRID())));
	}

	/**
	 * Uses the scale index mapViewSettings returns for LayerUtils.getOddzPolDataExtent(), plus 2.
	 * It returns 5 when that extent is null or zero.
	 */
	private Integer determineWmtsMinScaleSingleLayerMode() {
		MapExtent mapExtent = LayerUtils.getOddzPolDataExtent();
		if (mapExtent != null && !mapExtent.isEqualZero()) {
			return new Integer(
					mapViewSettings.getScaleIndexForExtent(mapExtent)) + 2;
		}
		return 5;
	}

	/**
	 * Joins layer_wmts through layer to map_layer and takes zoom_max from the first row whose
	 * layer name contains tempMap. It returns null if no row matches or the query fails.
	 */
	private Integer determineWmtsMaxScaleSingleLayerMode() {
		try {
			Pair<Integer, Integer> rv = getHelper().getDaoFor(LayerWmts.class)
					.queryRaw(
							"select zoom_min,zoom_max from layer_wmts lw join "
									+ "layer l on l.layer_data_id = lw.id join map_layer ml on ml.layer_id = l.id "
									+ "where l.name like ?", new RawRowMapper<Pair<Integer, Integer>>() {
								@Override
								public Pair<Integer, Integer> mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
									return new Pair<>(Integer.valueOf(resultColumns[0]), Integer.valueOf(resultColumns[1]));
								}
							}, "%" + tempMap + "%").getFirstResult();
			if (rv != null) {
				return rv.second;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * For SRIDs 4326 and 3857 the resolution is first multiplied by a fixed factor; other SRIDs
	 * are used as given. Below 1 the value is shown in centimetres (0.42 gives "42.0" plus the
	 * unit; under 0.01 gives the "less than" text). Below 1000 it is shown as metres with two
	 * decimals, below 10000 as kilometres with one decimal (1234.5 gives "1.2"), and above that as
	 * whole kilometres (25000 gives "25").
	 */
	public static String getDistanseInHumanRedableFormat(Context context,
			double value, int EPSG) {
		if (EPSG == 4326) {
			value = 81333.33 * value;
		} else if (EPSG == 3857) {
			value = 0.6214 * value;
		}

		if (value < 1) {
			value = value * 100;
			if (value < 1) {
				return context.getString(R.string.less_then_cm)
						+ context.getString(R.string.distance_centimeters);
			} else
				return (formatDec(value, 0))
						+ context.getString(R.string.distance_centimeters);

		} else if (value < 1000) {
			return formatDec(value, 2)
					+ context.getString(R.string.distance_meters);
		} else if (value < 10000) {
			value /= 1000;
			return formatDec(value, 1)
					+ context.getString(R.string.distance_kilometers);
		} else {
			int km = (int) (value / 1000);
			return km + context.getString(R.string.distance_kilometers);
		}
	}

	/**
	 * Truncates rather than rounds. For example, 4.0625 with two places gives factor 100, integer
	 * part "4", and fraction 406 % 100 = 6, padded to "06", so the result is "4.06". With zero
	 * places the fraction is always "0", so 42 gives "42.0".
	 */
	static String formatDec(double result, int decimal_place) {
		StringBuilder sb = new StringBuilder();
		int factor = (int) Math.pow(10, decimal_place);
		sb.append((int) (result)).append('.');
		String fraction = String.valueOf((int) Math.abs(result * factor) % factor);
		// keep leading zeros of the fractional part
		while (fraction.length() < decimal_place) {
			fraction = "0" + fraction;
		}
		sb.append(fraction);

		return sb.toString();
	}

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		// Stops a size estimate that is still running, so its result is not delivered to a dead
		// screen.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean isDestroyed() {
		return super.isDestroyed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(WAS_STARTED_PARAM, wasStarted);
		outState.putBoolean(DOWNLOAD_AS_OFFLINE_MAP, isOfflineMapSelected);
		// Everything onCreate and setupPreview read back is stored here. That includes the size
		// map, so the estimate need not be repeated.
		outState.putParcelable(MAP_EXTENT_PARAM, mapExtent);
		outState.putInt(MAP_DOWNLOADING_SCALE, scale);
		outState.putLong(MAP_DOWNLOADING_CURRENT_SCALE, currentScale);
		outState.putInt(LAST_SEEK_SCALE_VALUE, downloadScale.getProgress());
		outState.putSerializable(SIZE_TO_DOWNLOAD, sizeToDownload);
		outState.putString(CREATE_OFFLINE_PROGRESS_TEXT, createOfflineProgressText.getText().toString());
		if (oldSelectedMapId != null)
			outState.putInt(GEOPACKAGE_MAP_ID, oldSelectedMapId);
		if (tempMap != null)
			outState.putString(CREATE_TEMP, tempMap);
		// Stored under the same key getGeometryData reads, so the area survives recreation.
		outState.putString("geometryWkt", geometry.toText());

		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the notices and result, shows the progress block, and removes the start button so the
	 * download cannot be started twice.
	 */
	private void showProgressState() {
		legalNotice.setVisibility(View.GONE);
		offlineMode.setVisibility(View.GONE);
		offlineMsgView.setVisibility(View.GONE);
		createOfflineResult.setVisibility(View.GONE);

		createOfflineLayout.setVisibility(View.VISIBLE);

		okBtn.setEnabled(false);
		okBtn.setVisibility(View.GONE);

		cancelBtn.setText(R.string.cancel);
	}

	/**
	 * After a run, the cancel button reads "close". onClick uses that text to tell the finished
	 * state apart.
	 */
	private void showFinishedState() {
		legalNotice.setVisibility(View.GONE);
		offlineMode.setVisibility(View.GONE);
		offlineMsgView.setVisibility(View.GONE);

		createOfflineLayout.setVisibility(View.GONE);
		createOfflineResult.setVisibility(View.VISIBLE);

		okBtn.setVisibility(View.GONE);

		cancelBtn.setText(R.string.close);
	}

	@Override
	public void onClick(View v) {
		// Cancelling always asks the service to stop. If the button shows "close", the user is
		// sent back to MapLayerConfigActivity with the activities above it cleared; otherwise only
		// this screen closes.
		if (v.getId() == R.id.cancel) {
			OfflineMapCreatorService.stopCreatingMap();
			if (cancelBtn.getText().toString()
					.equals(getString(R.string.close))) {
				Intent intent = new Intent(this, MapLayerConfigActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				finish();
			}

		} else if (v.getId() == R.id.create_cache) {
			wasStarted = true;
			showProgressState();
			MapComponent.getInstance()
					.getMapViewSettings();
			Intent intent = new Intent(this, OfflineMapCreatorService.class);
			intent.setAction("map:createOfflineMap");
			// The service gets the first and last absolute scale index, the extent, the geometry
			// as WKT with its EPSG code, and the optional map id. "geopackage" is the opposite of
			// the offline map choice.
			intent.putExtra("initScale",
					getScaleIndex());
			intent.putExtra("mapExtent",
					mapExtent);
			intent.putExtra("endScale", scale);
			intent.putExtra("geometyParameter", geometry.toText());
			intent.putExtra("geometryEPSG", geometryEpsg);
			if (oldSelectedMapId != null)
				intent.putExtra(GEOPACKAGE_MAP_ID, oldSelectedMapId);
			intent.putExtra("geopackage",
					!isOfflineMapSelected);
			downloadScale.setEnabled(false);
			// From Android O on, a service started from the app must be started as a foreground
			// service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
			wasStarted = true;
		}
	}

	/**
	 * First downloadable scale index: the WMTS minimum in single map mode, otherwise the map
	 * view's current scale. Seek progress and progress texts are all relative to this value.
	 */
	private int getScaleIndex() {
		if (isInSingleMapMode()) {
			return minWmtsScale;
		} else {
			return mapViewSettings.getScaleIndex();
		}
	}

	private boolean isInSingleMapMode() {
		return oldSelectedMapId != null;
	}

	/**
	 * Can be called from the size task's background thread, so the view change is posted to the UI
	 * thread. The same holds for the other show methods below.
	 */
	public void showLegalNotice() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				legalNotice.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Counts the visible layers by type (WMS, WMTS, TMS); other types are ignored. The breakdown
	 * is shown only when there is more than one layer. It also restores the output format choice.
	 * The returned total multiplies the tile count in the progress display; a query error leaves
	 * it at 0.
	 */
	private int setUpLayersInfo(Bundle savedInstanceState) {
		int wmsCount = 0;
		int wmtsCount = 0;
		int tmsCount = 0;
		try {
			List<MapLayer> mapLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());
			for (MapLayer layer : mapLayers) {
				if (layer.isVisible()) {
					if (Layer.LayerType.WMS.toString().equals(
							layer.getLayer().getType())) {
						wmsCount++;
					} else if (Layer.LayerType.WMTS.toString().equals(
							layer.getLayer().getType())) {
						wmtsCount++;
					} else if (Layer.LayerType.TMS.toString().equals(
							layer.getLayer().getType())) {
						tmsCount++;
					}
				}
			}

			if (wmsCount + wmtsCount + tmsCount > 1) {
				showMapList.setVisibility(View.VISIBLE);
				showMapList.setText(String.format(
						getString(R.string.wms_map_list),
						String.valueOf(wmsCount), String.valueOf(wmtsCount),
						String.valueOf(tmsCount)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (savedInstanceState != null) {
			setOfflineMapSelected(savedInstanceState.getBoolean(
					DOWNLOAD_AS_OFFLINE_MAP, false));
		} else {
			setOfflineMapSelected(isOfflineMapSelected);
		}

		return wmsCount + wmtsCount + tmsCount;
	}

	public void showOfflineModeWarning() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				offlineMode.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.cancel);
			}
		});
	}

	public void showNoLayers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				cacheMsg.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.ok);
				cacheMsg.setText(R.string.create_offline_cache_no_layers);
			}
		});
	}

	public void showNoNetwork() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				cacheMsg.setVisibility(View.VISIBLE);
				okBtn.setVisibility(View.GONE);
				cancelBtn.setText(R.string.ok);
				cacheMsg.setText(R.string.create_offline_cache_no_internet);
			}
		});
	}

	/**
	 * Shows the cumulative size for the current scale. If there is no result, or no entry for that
	 * scale, the activity closes instead.
	 */
	public void showSizeToDownload(HashMap<Integer, Long> sizeToDownload) {
		if (sizeToDownload == null || sizeToDownload.get(scale) == null) {
			finish();
			return;
		}
		this.sizeToDownload = sizeToDownload;
		final String sizeText = SizePresenter
				.humanReadableByteCount(sizeToDownload.get(scale));
		final String createCacheMsg = String.format(
				getString(R.string.create_offline_cache_msg), sizeText);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
				cacheMsg.setVisibility(View.VISIBLE);
				cacheMsg.setText(createCacheMsg);
			}
		});
	}

	/**
	 * Picks the scale whose cumulative size is closest to PREFERED_VALUE. For example, with {10:
	 * 50 MB, 11: 180 MB, 12: 700 MB}, scale 11 wins. The seek bar is set to that scale minus
	 * getScaleIndex(), and its listener then updates scale and the preview. An empty map keeps
	 * defaultScaleValue.
	 */
	private void setScaleToClosestValue(HashMap<Integer, Long> sizeMap,
			int defaultScaleValue) {
		int bestValue = defaultScaleValue;
		Long leastDiff = Long.MAX_VALUE;
		Long diff;
		for (Map.Entry<Integer, Long> entry : sizeMap.entrySet()) {
			diff = Math.abs(entry.getValue() - PREFERED_VALUE);
			if (diff < leastDiff) {
				leastDiff = diff;
				bestValue = entry.getKey();
			}
		}
		SeekBar seek = findViewById(R.id.offline_map_tiles_preview_max_scale);
		seek.setProgress(bestValue - getScaleIndex());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// No-op
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Converts relative progress back to an absolute scale index. Then it refreshes the size
		// text, the example tiles and the resolution label for that scale.
		scale = getScaleIndex() + progress;
		if (sizeToDownload != null) {
			showSizeToDownload(sizeToDownload);
		}
		preview.setTiles(ExampleOrtoImagesHelper.getWmsExamplesPath(), scale,
				mapViewSettings.getMapReferenceSystem().getSRID());
		previewAccuracy.setText(String.format(
				getString(R.string.wms_accuracy_parameter),
				getDistanseInHumanRedableFormat(
						getApplicationContext(),
						mapViewSettings.getMapReferenceSystem()
								.getScaleResolution(scale),
						mapViewSettings.getMapReferenceSystem().getSRID())));

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * WMS layers have no zoom limit of their own, so the reference system's deepest index is used.
	 */
	private static int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
		return mapReferenceSystem.getMaxScaleIndex();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is only registered between onStart and onStop, so progress broadcasts sent
		// while the screen is hidden are not shown. onCreate rebuilds the view from the service
		// state instead.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("map:offlineMapProgressScale");
		intentFilter.addAction("map:offlineMapProgressTile");
		intentFilter.addAction("map:offlineMapProgressTileGpkg");
		intentFilter.addAction("map:offlineMapProgressCounting");
		intentFilter.addAction("map:offlineMapCreated");
		LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
				intentFilter);
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				eventReceiver);
		super.onStop();
	}

	/**
	 * Handles five actions from the service: per-tile progress for the offline map, per-tile
	 * progress for GeoPackage, scale change, tile counting, and completion. Scale values arrive as
	 * absolute indexes and are shown one-based relative to getScaleIndex(). For example, with
	 * first scale 12, deepest scale 16 and a broadcast currentScale of 14, the text shows 3 of 5.
	 */
	private class CreateOfflineMapServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(
					"map:offlineMapProgressTile")) {
				final long current = intent.getLongExtra(
						"currentTile", 0L);
				final long total = intent.getLongExtra(
						"totalTiles", 0L);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The bar's maximum is the per-layer tile total times numberOfLayers. For
						// example, 500 tiles over 3 layers gives 1500.
						createOfflineProgress.setMax((int) total
								* numberOfLayers);
						createOfflineProgress.setProgress((int) current
								);
						createOfflineProgressText.setText(String.format(
								getString(R.string.wms_offline_progres),
								"" + (currentScale + 1), ""
										+ (scale - getScaleIndex() + 1),
								"" + current,
								"" + total * numberOfLayers));
					}
				});
			} else if (intent.getAction().equals(
					"map:offlineMapProgressTileGpkg")) {
				final long current = intent.getLongExtra(
						"currentTile", 0L);
				final long total = intent.getLongExtra(
						"totalTiles", 0L);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// GeoPackage progress uses the totals from the broadcast as they are,
						// without the layer multiplier.
						createOfflineProgress.setMax((int) total);
						createOfflineProgress.setProgress((int) current
								);
						createOfflineProgressText.setText(String.format(
								getString(R.string.wms_offline_progres_gpkg),
								current, total));
					}
				});
			} else if (intent.getAction().equals(
					"map:offlineMapProgressScale")) {
				final long curScale = intent.getLongExtra("currentScale", 0L);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentScale = curScale - getScaleIndex();
						createOfflineProgressText.setText(String.format(
								getString(R.string.wms_offline_progres_scale),
								"" + (currentScale + 1),
								"" + (scale - getScaleIndex() + 1)));
					}
				});
			} else if (intent.getAction().equals(
					"map:offlineMapProgressCounting")) {
				final long curScale = intent.getLongExtra("currentScale", 0L);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentScale = curScale - getScaleIndex();
						createOfflineProgressText.setText(String.format(
								getString(R.string.wms_offline_progres_counting),
								"" + (currentScale + 1),
								"" + (scale - getScaleIndex() + 1)));
					}
				});
			} else if (intent.getAction().equals(
					"map:offlineMapCreated")) {
				// A missing "createdSuccessfully" extra counts as failure and shows the error
				// result.
				if (intent.getBooleanExtra(
						"createdSuccessfully", false)) {
					createOfflineResult
							.setText(R.string.create_offline_result_ok);
				} else {
					createOfflineResult
							.setText(R.string.create_offline_result_errors);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFinishedState();

					}
				});

			}
		}
	}

	/**
	 * Estimates the download bytes per scale on a background thread. Failures are reported in the
	 * same map under key ERROR (-1), with a negative code as the value. onPostExecute treats a map
	 * without that key as success.
	 */
	private class CalculateDownloadSizeTask extends
			AsyncTask<MapExtent, Void, HashMap<Integer, Long>> {
		private static final int ERROR = -1;
		private static final long ERROR_RESULT = -2L;
		private static final boolean DEBUG = true;
		private static final long NO_LAYERS_RESULT = -1L;
		private static final long NO_NETWORK_RESULT = -3L;
		private static final long IN_OFFLINE_MODE_RESULT = -4L;
		private final OfflineMapDownloadActivity activity;
		private final Geometry geometry;
		private final int geometryEpsg;
		private long diff = 0;
		private final int endScale;

		public CalculateDownloadSizeTask(OfflineMapDownloadActivity activity,
				Geometry geometry, int geometryEpsg, int scale) {
			super();
			this.activity = activity;
			this.geometry = geometry;
			this.geometryEpsg = geometryEpsg;
			// The deepest scale that still adds bytes; levels above it are still written to the
			// map, with the size unchanged.
			this.endScale = scale;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(
				HashMap<Integer, Long> sizeMap) {
			// The activity may be gone once the background work ends, so nothing is updated then.
			if (activity.isDestroyed())
				return;
			// Success path: the seek bar jumps to the scale nearest the preferred size, then the
			// size for the selected scale is shown. The outer field scale is passed as the
			// fallback.
			if (sizeMap == null || sizeMap.get(ERROR) == null) {
				activity.setScaleToClosestValue(sizeMap, scale);
				activity.showSizeToDownload(sizeMap);
			} else {
				if (sizeMap.get(ERROR) == NO_LAYERS_RESULT) {
					activity.showNoLayers();
				} else if (sizeMap.get(ERROR) == NO_NETWORK_RESULT) {
					activity.showNoNetwork();
				} else if (sizeMap.get(ERROR) == IN_OFFLINE_MODE_RESULT) {
					activity.showOfflineModeWarning();
				}

			}

		}

		/**
		 * Reports false when there is no active network. Otherwise it reports whether that network
		 * is connected or connecting.
		 */
		private boolean isOnline(Activity activity) {
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				return false;
			}
			return netInfo.isConnectedOrConnecting();
		}

		private boolean wmsServerHasAttribution(LayerWms wms) {
			WmsServer wmsServer = wms.getWmsServer();
			if (wmsServer != null && !TextUtils.isEmpty(wmsServer.getAttribution())) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected HashMap<Integer, Long> doInBackground(MapExtent... args) {
			HashMap<Integer, Long> sizeMap = new HashMap<>();
			if (MapComponent.getInstance().isOfflineMode()) {
				sizeMap.put(ERROR, IN_OFFLINE_MODE_RESULT);
				return sizeMap;
			}
			try {
				List<MapLayer> layers = QueryHelper.getVisibleNonVectorNonRasterLayers(activity
						.getHelper());
				if (layers.isEmpty()) {
					sizeMap.put(ERROR, NO_LAYERS_RESULT);
					return sizeMap;
				}
				if (!isOnline(activity)) {
					sizeMap.put(ERROR, NO_NETWORK_RESULT);
					return sizeMap;
				}
				long size = 0;
				MapViewSettings mapViewSettings = MapComponent.getInstance()
						.getMapViewSettings();
				MapReferenceSystem mapReferenceSystem = mapViewSettings
						.getMapReferenceSystem();
				MapExtent extent = args[0];
				int startScaleIndex = getScaleIndex();
				for (int scale = startScaleIndex; scale <= mapReferenceSystem
						.getMaxScaleIndex(); scale++) {
					for (MapLayer layer : layers) {
						// Only leaves the layer loop; the outer scale loop continues to the
						// maximum and still stores the totals.
						if (activity.isDestroyed()) {
							break;
						}
						double tileSize = 0;
						String type = layer.getLayer().getType();
						QueryHelper.getLayerData(activity.getHelper(), layer.getLayer());
						if (Layer.LayerType.TMS.toString()
								.equals(type)) {
							LayerTms tms = (LayerTms) layer.getLayer().getData();
							// TMS levels beyond the layer's own zoom maximum, or beyond endScale,
							// add nothing.
							if (scale > tms.getZoomMax()) {
								continue;
							} else if (scale > endScale) {
								continue;
							} else {
								tileSize = TMSDatabaseCache.getInstance()
										.getAvgTileSize(layer.getLayer().getId());
								if (!TextUtils.isEmpty(tms.getAttribution())) {
									activity.showLegalNotice();
								}
								// Fallback size: tileSize squared times 4 bytes times 0.03. For
								// 256-pixel tiles that is 256×256×4×0.03 ≈ 7864 bytes.
								if (0.0 == tileSize) {
									tileSize = mapViewSettings.tileSize
											* APPROX_PNG_RATIO
											* mapViewSettings.tileSize * BYTES_PER_PIXEL;
								}
								// TMS tiles are counted one by one
								size += (long) (mapViewSettings
										.calculateTileCountForExtentAndScale(extent, scale)
										* tileSize);
								// TMS is counted per single tile, so it skips the meta-tile
								// counting below.
								continue;
							}
						} else if (Layer.LayerType.WMTS.toString()
								.equals(layer.getLayer().getType())) {
							LayerWmts wmts = (LayerWmts) layer.getLayer().getData();
							if (!TextUtils.isEmpty(wmts.getAttribution())) {
								activity.showLegalNotice();
							}
							if (scale > wmts.getZoomMax()) {
								continue;
							} else if (scale > endScale) {
								continue;
							} else {
								// WMTS uses the cached average tile size for this layer and CRS; a
								// zero average falls back to the estimate below.
								tileSize = WMTSDatabaseCache.getInstance()
										.getAvgTileSize(layer.getLayer().getId(),
												wmts.getCrs());
							}

						} else if (Layer.LayerType.WMS.toString()
								.equals(layer.getLayer().getType())) {
							if (scale > getMaxWmsZoomLevel(mapReferenceSystem)) {
								continue;
							} else if (scale > endScale) {
								continue;
							} else {
								LayerWms wms = (LayerWms) layer.getLayer().getData();
								tileSize = WMSDatabaseCache.getInstance().getAvgTileSize(
										layer.getLayer().getId(), wms.getCrs());
								// A legal notice is shown as soon as any WMS layer's server has a
								// non-empty attribution.
								if (wmsServerHasAttribution(wms)) {
									activity.showLegalNotice();
								}
							}

						}
						// For WMS and WMTS a request covers a 2×2 meta tile, so the fallback is
						// four single tiles. For 256-pixel tiles that is about 31,457 bytes.
						if (0.0 == tileSize) {
							tileSize = mapViewSettings.tileSize
									* APPROX_PNG_RATIO
									* mapViewSettings.tileSize * BYTES_PER_PIXEL;
							tileSize *= 2.0 * 2.0; // Requesting 4 tiles
						}
						long metaTileCount;
						// Spans of more than 6 levels past the first are counted over the whole
						// bounding extent. Narrower spans count only the meta tiles touching the
						// polygon, taking the geometry's EPSG code and the layer map's CRS into
						// account.
						if (endScale - startScaleIndex > 6) {
							// calculating whole extent
							metaTileCount = mapViewSettings
									.calculateMetaTileCountForExtentAndScale(
											extent, scale, mapViewSettings.tileSize * 2);
						} else {
							// calculating polygon
							metaTileCount = mapViewSettings
									.calculateMetaTileCountForExtentAndScale(
											geometry, geometryEpsg, layer.getMap()
													.getCrs(), extent, scale,
											mapViewSettings.tileSize * 2);
						}

						size = (long) (size + metaTileCount * tileSize);
						if (DEBUG) {
							// Logs the milliseconds since the previous log entry, then resets the
							// timer for the next layer.
							Log.d(TAG,
									"scale " + scale + " counting time :"
											+ (new Date().getTime() - diff));
							diff = new Date().getTime();
						}

					}
					sizeMap.put(scale, size);

				}
				return sizeMap;
			} catch (SQLException e) {
				Log.e(TAG, "Error while retrieving visible layers");
				// A database error is reported as ERROR_RESULT. onPostExecute has no branch for
				// it, so the screen stays unchanged.
				sizeMap.put(ERROR, ERROR_RESULT);
				return sizeMap;
			}
		}

	}

}
