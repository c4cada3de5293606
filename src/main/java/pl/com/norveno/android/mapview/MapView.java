/*
 * Map screen view that adds GPS controls, a magnifier, licence text, and goto-point and
 * rangefinder managers on top of the toolbar base view. Commands reach it as local broadcasts
 * whose actions start with "mapView:". The constructor registers one receiver for all of them, and
 * the receiver hands each command to a GUI manager, the magnifier or a new map tool.
 * lateInitialization adds overlay drawings once the base is ready, resume reapplies settings read
 * from AppProperties, and recycle unregisters the receiver and releases the helpers before the
 * base class.
 */
package pl.com.norveno.android.mapview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.mapview.delegates.GpsGUIManager;
import pl.com.norveno.android.mapview.delegates.RangefinderGUIManager;
import pl.com.norveno.android.mapview.drawings.GpsFixInfoPanel;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollGpsTrackingTool;
import pl.com.norveno.android.mapview.views.GpsButtonView;
import pl.com.norveno.android.mapview.views.MapActionButtons;
import pl.com.norveno.android.mapview.views.MapViewLicenceText;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapView extends MapViewBaseWithToolbar {
    /**
     * Request code passed to requestPermissions so that the permission result can be matched to
     * this request.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51423;

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view;
	}

	private GpsButtonView gpsButtonView;
	private MapViewMagnifier magnifier;
	// the magnifier mode setting last applied (-1: none yet)
	private int magnifierModeSetting = -1;
	private MapViewLicenceText licenceTextView;
	private GpsFixInfoPanel gpsFixInfoPanel;
	private final GpsGUIManager gpsGUIManager;
    private final GotoPointGUIManager gotoPointGUIManager;
    private final RangefinderGUIManager rangefinderGUIManager;
    private final HapticFeedback hapticFeedback;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One listener serves both the GPS button and the centre-on-position button and tells them
		// apart by view id.
		MapViewAnyButtonClickListener clickListener = new MapViewAnyButtonClickListener();
		gpsButtonView = findViewById(R.id.map_view_gpsButton);
		gpsButtonView.setOnClickListener(clickListener);

		View centerPosButton = findViewById(R.id.map_view_centerPosButton);
		centerPosButton.setOnClickListener(clickListener);

		magnifier = findViewById(R.id.map_view_magnifier);
		licenceTextView = findViewById(R.id.map_view_licenceText);

		// mapComponent is a base-class field, so these helpers can only be built after
		// super(context, attrs) has returned.
		gpsFixInfoPanel = new GpsFixInfoPanel(this, mapComponent.getGpsComponent());

		// Each action is dispatched by mapViewReceiver, so a new action needs both a registration
		// here and a branch there.
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:updateGpsButton"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:updateMockGpsState"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showMockGpsDisabledError"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsConfig"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsError"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:gpsInterruptedError"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:showGpsAlert"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:updateMagnifier"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:restoreMagnifier"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:scrollGps"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startMeasureLine"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startMeasureArea"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:startCoordinateTool"));
		localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:refreshGoto"));
        localBroadcastManager.registerReceiver(mapViewReceiver, new IntentFilter("mapView:send"));
		gpsGUIManager = new GpsGUIManager(this, mapComponent.getGpsComponent());
		gotoPointGUIManager = new GotoPointGUIManager(this, mapComponent);
        rangefinderGUIManager = new RangefinderGUIManager(this, mapComponent);
        hapticFeedback = new HapticFeedback(getContext());
	}

	/**
	 * The field initializer runs before the constructor body, so the receiver is non-null when the
	 * constructor registers it. Actions are matched by exact string, and the first matching branch
	 * wins.
	 */
	private BroadcastReceiver mapViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Actions without the mapView: prefix are dropped.
			if (!intent.getAction().startsWith("mapView:"))
				return;
			else if ("mapView:updateGpsButton".equals(intent.getAction())) {
				boolean gpsLocationEnabled = intent.getBooleanExtra("locationEnabled", false);
				// fixState must hold the name of a GpsComponentStateType constant; a missing or
				// unknown name makes valueOf throw.
				GpsComponentStateType fixState = GpsComponentStateType.valueOf(intent.getStringExtra("fixState"));
				gpsButtonView.updateState(fixState, gpsLocationEnabled);
				gpsGUIManager.updateButtons();
				// The GPS info button is shown only while location is enabled.
				if (gpsLocationEnabled) {
					mapActionButtons.showGpsInfoButton();
				} else {
					mapActionButtons.hideGpsInfoButton();
				}
			} else if ("mapView:showMockGpsDisabledError".equals(intent.getAction())) {
				gpsGUIManager.showMockOptionDisabled();
			} else if ("mapView:updateMockGpsState".equals(intent.getAction())) {
				mapComponent.getGpsComponent().updateMockGpsState();
			} else if ("mapView:showGpsConfig".equals(intent.getAction())) {
				GpsReader.ConfigType configType = GpsReader.ConfigType.valueOf(intent.getStringExtra("gpsConfigType"));
				gpsGUIManager.showGpsConfig(configType);
			} else if ("mapView:showGpsError".equals(intent.getAction())) {
				gpsGUIManager.showGpsError();
			} else if ("mapView:gpsInterruptedError".equals(intent.getAction())) {
				Toast.makeText(context, R.string.gps_connection_interrupted, Toast.LENGTH_LONG).show();
				vibrateCall(150L);
			} else if ("mapView:showGpsAlert".equals(intent.getAction())) {
				GpsPacketValidator.GpsPacketAlert gpsAlert = intent.getParcelableExtra("gpsAlert");
				// notice type is a bit field: 1 and 2 are haptic options, 4 is a popup
				if (isSet(gpsAlert.getNoticeType(), GpsPacketValidator.GpsPacketAlert.NOTICE_VIBRATE)
						|| isSet(gpsAlert.getNoticeType(), GpsPacketValidator.GpsPacketAlert.NOTICE_BEEP)) {
					// Vibrate and beep both go through hapticFeedback with the whole alert; the
					// toast bit is tested separately, so one alert can give both haptic feedback
					// and a toast.
					hapticFeedback.notify(gpsAlert);
				}
				if (isSet(gpsAlert.getNoticeType(), GpsPacketValidator.GpsPacketAlert.NOTICE_TOAST)) {
					Toast.makeText(context, gpsAlert.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else if ("mapView:updateMagnifier".equals(intent.getAction())) {
				// Each extra is applied only when present, so one broadcast can change the
				// visibility, the preview source or both; absent extras leave the magnifier as it
				// is.
				if (intent.hasExtra("magnifierVisibilityMode")) {
					String visibility = intent.getStringExtra("magnifierVisibilityMode");
					MapViewMagnifier.VisibilityMode mode = MapViewMagnifier.VisibilityMode.valueOf(visibility);
					magnifier.setVisibilityMode(mode);
				}
				if (intent.hasExtra("magnifierPreviewSource")) {
					String source = intent.getStringExtra("magnifierPreviewSource");
					MapViewMagnifier.PreviewSource previewSource = MapViewMagnifier.PreviewSource.valueOf(source);
					magnifier.setPreviewSource(previewSource);
				}
			} else if ("mapView:restoreMagnifier".equals(intent.getAction())) {
				magnifier.restorePreviewSource();
			} else if ("mapView:send".equals(intent.getAction())) {
                // Copies the broadcast's EXTRA_TEXT into a plain-text share intent started from
                // the host activity.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
                activity.startActivity(sendIntent);
			} else if ("mapView:startMeasureLine".equals(intent.getAction())) {
				// The tool is started before the optional startingPoint, a screen coordinate given
				// as a PointF, is added to it.
				MeasureMapTool tool = new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_LINE);
                executeCustomTool(tool);
				if (intent.hasExtra("startingPoint")) {
					PointF startingPoint = intent.getParcelableExtra("startingPoint");
					tool.addMeasureScreenCoord(startingPoint.x, startingPoint.y);
				}
			} else if ("mapView:startMeasureArea".equals(intent.getAction())) {
				MeasureMapTool tool = new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_AREA);
                executeCustomTool(tool);
				if (intent.hasExtra("startingPoint")) {
					PointF startingPoint = intent.getParcelableExtra("startingPoint");
					tool.addMeasureScreenCoord(startingPoint.x, startingPoint.y);
				}
			} else if ("mapView:scrollGps".equals(intent.getAction())) {
				// Without centerPoint nothing scrolls; a missing duration defaults to 0 ms.
				PointF centerPoint = intent.getParcelableExtra("centerPoint");
				int duration = intent.getIntExtra("duration", 0);
				if (centerPoint != null) {
					ScrollGpsTrackingTool tool = new ScrollGpsTrackingTool(centerPoint.x, centerPoint.y);
					tool.setDurationMillis(duration);
					executeNavigationTool(tool);
				}
            } else if ("mapView:startCoordinateTool".equals(intent.getAction())) {
                CoordinatesMapTool tool = new CoordinatesMapTool();
                executeCustomTool(tool);
                // The touch point is set only when centerPoint is supplied.
                if(intent.hasExtra("centerPoint")){
                    PointF centerPoint = intent.getParcelableExtra("centerPoint");
                    tool.setTouchPoint(centerPoint.x, centerPoint.y);
                }
			} else if ("mapView:refreshGoto".equals(intent.getAction())) {
				// zoomToActive defaults to false when the extra is absent.
				gotoPointGUIManager.refreshView(intent.getBooleanExtra("mapView:zoomToActive", false));
			} else if ("mapView:startCoordinateTool".equals(intent.getAction())) {
                CoordinatesMapTool tool = new CoordinatesMapTool();
                executeCustomTool(tool);
                if(intent.hasExtra("centerPoint")){
                    PointF centerPoint = intent.getParcelableExtra("centerPoint");
                    tool.setTouchPoint(centerPoint.x, centerPoint.y);
                }
            }
		}
	};

	/**
	 * True only when every bit of option is set in field. For example, isSet(6, 2) gives 6 & 2 =
	 * 2, which is true; isSet(6, 1) gives 0, false; isSet(6, 3) gives 2, false.
	 */
	private boolean isSet(int field, int option) {
		return (field & option) == option;
	}

	static final boolean DEBUG = false;

	static final String TAG = MapView.class.getSimpleName();

	public static final String KEY_ZOOM_BUTTONS_POSITION = "keyZoomButtonsPosition";
    /**
     * Built by a field initializer after the base constructor has run, so activity and
     * findViewById from the base class are usable here. The receiver uses it to show and hide the
     * GPS info button.
     */
    private final MapActionButtons mapActionButtons = new MapActionButtons(activity, (ViewGroup) findViewById(R.id.map_action_buttons));
	/**
	 * On a selection change, the toolbar items are refreshed and the view is redrawn; an
	 * MLasMainActivity host also reloads its top layers.
	 */
	private SelectionLayerManager.OnSelectionChangeListener selectionChangeListener = new SelectionLayerManager.OnSelectionChangeListener() {
		@Override
		public void onSelectionChange(SelectionLayerManager layer) {
			refreshToolbarItems();
			invalidateView();
			if (activity instanceof MLasMainActivity) {
				((MLasMainActivity) activity).reloadTopLayers();
			}
		}
	};

	@Override
	public boolean lateInitialization() {
		if (super.lateInitialization()) {
			mapViewDrawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));
			mapComponent.runOnInitializedMap(new Runnable() {
				@Override
				public void run() {
					mapViewDrawings.addOnTopDrawing(new MapViewGotoPointDrawing(gotoPointGUIManager, MapView.this.getContext()));
					mapViewDrawings.addOnTopDrawing(new MapViewGpsDrawing(MapView.this));
				}
			});
			mapComponent.getSelectionLayerManager().setOnSelectionChangeListener(selectionChangeListener);
			magnifier.setMapView(this);
			return true;
		}
		return false;
	}

	public MapViewMagnifier getMagnifier()
	{
		return magnifier;
	}

	/**
	 * The map settings of the settings screen (colour filter, magnifier) take effect when the map
	 * screen shows again. The magnifier's mode is set only when its setting changed, so a mode the
	 * magnifier button chose stays.
	 */
	@Override
	public void resume() {
		super.resume();
		AppProperties properties = AppProperties.getInstance();
		setColorFilter(MapViewColorFilter.valueOf(properties.getColorFilter()));
		magnifier.setMagnification(MapViewMagnifier.Magnification.valueOf(properties.getMagnifierMagnification()));
		// magnifierModeSetting starts at -1, so the first resume applies the stored mode (say 1)
		// and records it. Later resumes with 1 still stored leave the magnifier's current mode
		// alone.
		if (properties.getMagnifierVisibilityMode() != magnifierModeSetting) {
			magnifierModeSetting = properties.getMagnifierVisibilityMode();
			magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.valueOf(magnifierModeSetting));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Magnifier state is saved after the base state and restored before it.
		magnifier.onSaveInstanceState(state);
	}

	@Override
	protected void actuallyRestoreInstanceState(Bundle state) {
		magnifier.onRestoreInstanceState(state);
		super.actuallyRestoreInstanceState(state);
	}

	@Override
	public void recycle() {
		// The receiver is unregistered first, so no broadcast reaches managers that are being
		// recycled. The magnifier is recycled only if it has not been already, and the base class
		// comes last.
		localBroadcastManager.unregisterReceiver(mapViewReceiver);
		gpsFixInfoPanel.recycle();
		gpsGUIManager.recycle();
		gotoPointGUIManager.recycle();
        rangefinderGUIManager.recycle();
		if (!magnifier.isRecycled()) {
			magnifier.recycle();
		}
		super.recycle();
	}

	public void setLicenseTextView(String attribution) {
		licenceTextView.setLicenceText(attribution);
	}

	public void updateKeepScreenOnWindowFlag(final boolean keepScreenMode) {
		// Window flags are changed on the UI thread, so callers on other threads can use this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (keepScreenMode) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	protected class MapViewAnyButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// With location already enabled, the tap just toggles GPS. Otherwise it toggles only
			// when fine location permission is already granted; after a permission request,
			// nothing is toggled here.
			if (v.getId() == R.id.map_view_gpsButton) {
                if (gpsGUIManager.isLocationEnabled()) {
                    switchGPS();
                } else {
                    if(!requestLocationPermissionIfNeeded()) {
                        switchGPS();
                    }
                }
			} else if (v.getId() == R.id.map_view_centerPosButton) {
				gpsGUIManager.toggleGpsLocalizationCenterOnUser();
			}
		}
	}

	/**
	 * Returns true when the permission was missing and a request was sent, and false when it is
	 * already granted.
	 */
	protected boolean requestLocationPermissionIfNeeded() {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			return true;
		}
        return false;
	}

	@Override
	protected void updateMapViewControlsState() {
		super.updateMapViewControlsState();
		// The GPS button and the magnifier stay disabled until the map component is initialised.
		gpsButtonView.setEnabled(mapComponent.isInitialized());
		magnifier.setEnabled(mapComponent.isInitialized());
	}

	public void switchGPS() {
		gpsGUIManager.gpsLocalizationToggle();
	}

}
