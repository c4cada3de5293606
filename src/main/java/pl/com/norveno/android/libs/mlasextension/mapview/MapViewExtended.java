/*
 * Adds sync, tracklog, firelog and measurement controls to the base map view, and turns local
 * broadcasts and EventBus events into map actions. Each broadcast action is routed by the
 * constructor's single receiver to one of three outcomes: it starts a custom map tool (survey,
 * identification, path finder, print extent picker), it feeds a result to the running tool, or it
 * shows a dialog. Survey requests pass a coordinate-system check on the map centre before a new
 * tool is started. The constructor registers the receiver, a toolbar listener and the EventBus
 * subscription, and recycle undoes all three. A static field holds the receiver of the most
 * recently built instance, so only that instance's receiver stays registered.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.jaldetra.pdfprint.PdfPrintActivity;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.MtaksAddressIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.LocationPermissionHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.pathfindertool.PathFinderTool;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.RoadIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.GeometryBlinker;
import pl.com.norveno.android.libs.mlasextension.mapview.delegates.LayerMeasurementGUIManager;
import pl.com.norveno.android.libs.mlasextension.mapview.views.FirelogShortcutView;
import pl.com.norveno.android.libs.mlasextension.mapview.views.TracklogShortcutView;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.PrintExtentPickerTool;

/**
 * Map view whose layout adds the extra buttons and whose behaviour is driven mostly by broadcasts
 * handled in getReciver and events handled in onMapViewExtendedEvent.
 */
public class MapViewExtended extends MapView{
	private static final String TAG = MapViewExtended.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when the PDF print activity is opened for a
	 * picked print extent.
	 */
	private static final int REQUEST_FOR_PDF_DOCUMENT = 8880;
	/**
	 * One listener instance is shared by the sync and add-measurement buttons and tells them apart
	 * by view id; clicks from any other view do nothing.
	 */
	protected class ExtendedMapButtonClickListener implements
			MapViewBase.MapButtonClickListener {
		public void onClick(View view) {
			if (view.getId() == R.id.map_view_syncProjectButton) {
				// The sync button is disabled and hidden before the sync activity opens, so a
				// second tap cannot start a second sync; queued map tasks are cancelled first when
				// a map component exists.
				projectSyncButton.setEnabled(false);
				projectSyncButton.setVisibility(View.GONE);
				if (mapComponent != null) {
					mapComponent.cancelTasksFromQueue();
				}
				startProjectSync();
			}
			else if(view.getId() == R.id.map_view_addMeasurementButton) {
				// Looks up the registered factory for measurement-start commands and runs a fresh
				// command bound to the current map component.
				CommandFactoryContainer commandFactoryContainer = CommandFactoryContainer.getInstance();
				StartLayerMeasurementCommandFacotry factory = commandFactoryContainer.getFactory(StartLayerMeasurementCommandFacotry.class);
				StartLayerMeasurementCommand command = factory.createCommand(mapComponent);
				command.executeCommand();
			}
		}

		@Override
		public boolean onLongClick(View mapButton) {
			// Returns false, so long clicks on these buttons are not consumed.
			return false;
		}

	}

	/**
	 * Shared by all instances. A new instance unregisters whatever receiver is stored here before
	 * storing and registering its own, so broadcasts reach only the newest map view.
	 */
	private static BroadcastReceiver mapViewExtendedReceiver;
	/**
	 * Lets recycle tell whether the static slot still holds this instance's receiver; if a newer
	 * view has replaced it, recycle leaves the newer one registered.
	 */
	private BroadcastReceiver ownReceiver;

	/**
	 * Only "OpenedSection" changes matter. The tracklog shortcut is visible only when no section
	 * is open (new value null) and the shortcut is enabled in settings; every other combination
	 * hides it.
	 */
	private PropertyChangeListener toolbarChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (event.getPropertyName().equals("OpenedSection")) {
				int visibility = View.GONE;
				if (TrackLogSettingPersister.isTracklogShortcutEnabled(getContext())
						&& event.getNewValue() == null) {
					visibility = View.VISIBLE;
				}
				tracklogShortcutButton.setVisibility(visibility);
			}
		}
	};

	/**
	 * Created during field initialisation with this view. It shows the measurement dialogs and
	 * layer selector used by the receiver and the event handler.
	 */
	private final LayerMeasurementGUIManager layerMeasurementGUIManager = new LayerMeasurementGUIManager(
			this);
	private final View projectSyncButton;
	private final TracklogShortcutView tracklogShortcutButton;
	private final FirelogShortcutView firelogShortcutButton;
	private final View addMeasurementButton;
	/**
	 * Created in the constructor and used both by blinkGeometry and by the blink broadcast.
	 */
	private final GeometryBlinker geometryBlinker;

	/**
	 * The four controls are looked up right after super returns. The casts require the shortcut
	 * ids to resolve to TracklogShortcutView and FirelogShortcutView, and both shortcuts refresh
	 * their state once at creation.
	 */
	public MapViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		ExtendedMapButtonClickListener listener = new ExtendedMapButtonClickListener();

		projectSyncButton = this.findViewById(R.id.map_view_syncProjectButton);
		projectSyncButton.setOnClickListener(listener);

		tracklogShortcutButton = (TracklogShortcutView) this
				.findViewById(R.id.map_view_tracklog_shortcut);
		tracklogShortcutButton.updateState();

		firelogShortcutButton = (FirelogShortcutView) this
				.findViewById(R.id.map_view_firelog_shortcut);
		firelogShortcutButton.updateState();

		addMeasurementButton = this
				.findViewById(R.id.map_view_addMeasurementButton);
		addMeasurementButton.setOnClickListener(listener);
		addMeasurementButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());

		// Replaces the previous instance's receiver so the same action is not handled twice by two
		// map views.
		if (mapViewExtendedReceiver != null) {
			localBroadcastManager.unregisterReceiver(mapViewExtendedReceiver);
		}
		mapViewExtendedReceiver = getReciver();
		ownReceiver = mapViewExtendedReceiver;
		// The same receiver object is registered once per action, and onReceive tells the actions
		// apart by their strings. A new action needs both a filter here and a branch in
		// getReciver.
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:startLayerMeasurement"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:zoomToAnimation"));

		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter(
						"mapView:startIdentification"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:startRoadIdentification"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:startPathFinder"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:insertPolygonWithArea"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:averageGpsPoints"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:blinkGeometry"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:showInsertShapeDialog"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter(
						"mapView:measurementsClear"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:updateTracklogShortcut"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver,
				new IntentFilter("mapView:updateFirelogShortcut"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:fireExtend"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:startIdentificationmTaks"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:printMap"));
		localBroadcastManager.registerReceiver(mapViewExtendedReceiver, new IntentFilter("mapView:printMapextentPicked"));
		// Runs only after addMeasurementButton is assigned. The override's null check makes any
		// earlier call do nothing.
		updateMapViewControlsState();

		geometryBlinker = new GeometryBlinker(this);

		// The listener covers later toolbar changes. A toolbar that is already about to open hides
		// the shortcut immediately, matching what the listener does for an opened section.
		getToolbarView().addPropertyChangeListener(toolbarChangeListener);
		if (getToolbarView().isAboutToBeOpened()) {
			tracklogShortcutButton.setVisibility(GONE);
		}

		// Subscribes this view to @Subscribe methods; recycle must unregister it, or the bus keeps
		// a reference to the view.
		EventBus.getDefault().register(this);
	}

	@Override
	public boolean isPaused() {
		return super.isPaused();
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
	}

	@Override
	public void recycle() {
		// Undoes the constructor's registrations in turn (toolbar listener, receiver, EventBus),
		// then lets the base class recycle.
		getToolbarView().removePropertyChangeListener(toolbarChangeListener);
		// Unregisters and clears the shared slot only while it still holds this instance's
		// receiver.
		if (mapViewExtendedReceiver == ownReceiver) {
			localBroadcastManager.unregisterReceiver(mapViewExtendedReceiver);
			mapViewExtendedReceiver = null;
		}
		EventBus.getDefault().unregister(this);
		super.recycle();
	}
	
	/**
	 * Dispatches on event type. The survey-coordinate and stop branches act only when the running
	 * custom tool is a SurveyTool and are otherwise ignored; RELOAD_MAP reloads the renderer
	 * regardless of the running tool.
	 */
	@Subscribe
	public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
		if (MapViewExtendedEvent.EventType.NO_SURVEY_LAYERS.equals(event.getType())) {
			layerMeasurementGUIManager.onNoMeasurementLayers();
		} else if (MapViewExtendedEvent.EventType.REMOVE_SURVEY_COORDS.equals(event.getType())) {
			CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
			if (mapToolExtendedExecuting != null && mapToolExtendedExecuting instanceof SurveyTool) {
				((SurveyTool) mapToolExtendedExecuting).removeAllCoordinates();
			}
		} else if (MapViewExtendedEvent.EventType.RESTORE_SURVEY_SOURCE.equals(event.getType())) {
			CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
			if (mapToolExtendedExecuting != null && mapToolExtendedExecuting instanceof SurveyComm) {
				((SurveyTool) mapToolExtendedExecuting).restorePreviousSurveyTool();
			}
		} else if (MapViewExtendedEvent.EventType.STOP_SURVEY.equals(event.getType())) {
			CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
			if (mapToolExtendedExecuting != null && mapToolExtendedExecuting instanceof SurveyTool) {
				((SurveyTool) mapToolExtendedExecuting).cancelMeasurement();
			}
		} else if (MapViewExtendedEvent.EventType.RELOAD_MAP.equals(event.getType())) {
			reloadMapRenderer();
		}
	}

	@Override
	protected void updateMapViewControlsState() {
		// The measurement button is enabled only once the map component is initialized. The base
		// update is inside the same null check, so base controls are not updated until this button
		// exists.
		if (addMeasurementButton != null) {
			addMeasurementButton.setEnabled(mapComponent.isInitialized());
			super.updateMapViewControlsState();
		}
	}

	public void setAddMeasurementButtonSelection(boolean isSelected) {
		// Changes the selection only when it differs from the current state, so repeated calls
		// with the same value do nothing.
		if (addMeasurementButton.isSelected() != isSelected) {
			addMeasurementButton.setSelected(isSelected);
		}
	}

	/**
	 * Assumes the add-measurement view is an ImageButton; switches between the edit-mode and
	 * normal measurement icons.
	 */
	public void setAddMeasurementButtonInEditMode(boolean inEditMode) {
		((ImageButton) addMeasurementButton)
				.setImageResource(inEditMode ? R.drawable.layer_measurement_in_edit
						: R.drawable.layer_measurement);
	}

	/**
	 * Counterpart of hideProjectNeedsSyncButton; the click handler hides the button the same way
	 * before starting a sync.
	 */
	public void showProjectNeedsSyncButton() {
		projectSyncButton.setEnabled(true);
		projectSyncButton.setVisibility(View.VISIBLE);
	}

	public void hideProjectNeedsSyncButton() {
		projectSyncButton.setEnabled(false);
		projectSyncButton.setVisibility(View.GONE);
	}

	/**
	 * True only when a custom tool is running and it is a SurveyTool or a subclass of it.
	 */
	public boolean isMeasurementToolExecuting() {
		CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
		return mapToolExtendedExecuting != null
				&& mapToolExtendedExecuting instanceof SurveyTool;
	}

	/**
	 * Forwards an already-WKT geometry and a duration to the blinker; the blink broadcast instead
	 * parses WKT itself and uses the blinker's default duration.
	 */
	public void blinkGeometry(final String wktGeometry, long duration) {
		geometryBlinker.blink(wktGeometry, duration);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view_ext;
	}

	/**
	 * The data URI is the sync base URL string followed by the download path string. For the TMAP
	 * grid configuration, a second URI (base URL plus layers path) is added as the
	 * measurement-permissions extra. The sync activity is always asked to log in before
	 * downloading.
	 */
	private void startProjectSync(){
		Intent syncIntent = new Intent(activity, DatabaseSyncActivity.class);
		syncIntent.setAction(Intent.ACTION_VIEW);
		StringBuilder sb = new StringBuilder();
		sb.append(activity.getString(R.string.synchronization_url));
		sb.append(activity.getString(R.string.synchronization_download));
		if (InitConfigType.TYPE_TMAP_GRID.equals(InitConfigType
				.getCurrentConfig(getContext()))) {
			StringBuilder permissionsUri = new StringBuilder();
			permissionsUri.append(activity.getString(R.string.synchronization_url));
			permissionsUri.append(activity.getString(R.string.synchronization_layers));
			syncIntent.putExtra("syncMeasurementPermissionsUri", permissionsUri.toString());
		}
		syncIntent.putExtra("loginBeforeDownload", true);
		syncIntent.setData(Uri.parse(sb.toString()));
		activity.startActivity(syncIntent);
	}

	/**
	 * An unfinished measurement means a backup file exists and holds more than one byte, so an
	 * empty or one-byte file counts as no backup.
	 */
	private boolean hasUnfinishedMeasurement(Context context) {
		return SurveyToolXmlFileBackup.backupFileExists()
				&& SurveyToolXmlFileBackup.getBackupFile().length() > 1;
	}

	/**
	 * Tags the map centre with the selected map CRS and checks that it lies within the project's
	 * reference system. When it does not, a dialog names the project EPSG. Callers start a new
	 * survey tool only when this returns true.
	 */
	private boolean canStartSurveyHere() {
		int projectEpsg = AppProperties.getInstance().getSelectedMapCrs();
		Point mapCentrePoint = JtsGeometryHelper
				.createPoint(mapComponent.getMapViewSettings().getMapCenter());
		// Set coordinate system.
		mapCentrePoint.setSRID(projectEpsg);

		final boolean fitsReferenceSystem = ReferenceSystemCompatibility
				.checkIfGeometryFitsProjectsReferenceSystem(mapCentrePoint);

		if (!fitsReferenceSystem) {
			// Prepare message with information about the current coordinate
			// system.
			String message = String.format(
					getResources().getString(
							R.string.layermeasurementtool_measurement_out_of_map_extent),
					AppProperties.getInstance().getProjectEpsg());

			SurveyDialogs.showGeometryOutOfSridBoundsDialog(getContext(),
					message);
		}

		return fitsReferenceSystem;
	}

	/**
	 * Builds the receiver for every action registered in the constructor. Each branch compares the
	 * intent action with one string, and an unmatched action falls through with no effect.
	 */
	private BroadcastReceiver getReciver() {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Guards first: a running survey tool that refuses a layer change gets a message
				// and the request ends. Extras are then checked in a fixed order: layerName with
				// pkuid, layerName alone, backupFilePath, and finally no extras.
				if ("mapView:startLayerMeasurement".equals(intent
						.getAction())) {
					if (isMeasurementToolExecuting()) {
						CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
						if (mapToolExtendedExecuting != null && mapToolExtendedExecuting instanceof SurveyTool) {
							SurveyTool surveyTool = (SurveyTool) mapToolExtendedExecuting;
							if(!surveyTool.canChangeLayer()) {
								layerMeasurementGUIManager.cantChangeLayer();
								return;
							}
						}
					}

					// With both extras, a running survey tool is reloaded with the new layer and
					// id; otherwise a new tool is started only if the map centre passes the CRS
					// check. pkuid reads as 0 when it is not a long, and the recent-survey flag
					// defaults to false.
					if (intent.hasExtra("layerName")
							&& intent.hasExtra("pkuid")) {
						String layerName = intent
								.getStringExtra("layerName");
						long pUid = intent.getLongExtra(
								"pkuid", 0);
						if (isMeasurementToolExecuting()) {
							CustomMapTool mapToolExtendedExecuting = getMapToolExecutor()
									.getExecutingCustomTool();
							if (mapToolExtendedExecuting != null
									&& mapToolExtendedExecuting instanceof SurveyTool) {
								((SurveyTool) mapToolExtendedExecuting)
										.reloadTool(layerName, pUid);
							}
						} else if (canStartSurveyHere()) {
							executeCustomTool(createSurveyTool(layerName, pUid, 
									intent.getBooleanExtra("surveyIsRecnetSurvey", false)));
						}
						// The drawer closes after a layer-and-id request whether or not a tool
						// started; the cast requires the view's context to be an Activity.
						Activity hostActivity = (Activity) getContext();
						if (hostActivity instanceof MLasExtendedMainActivity) {
							MLasExtendedMainActivity extendedMainActivity = (MLasExtendedMainActivity) hostActivity;
							extendedMainActivity.hideDrawer();
						}
					} else if (intent
							.hasExtra("layerName")) {
						String layerName = intent
								.getStringExtra("layerName");
						if (isMeasurementToolExecuting()) {
							CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
							if (mapToolExtendedExecuting != null && mapToolExtendedExecuting instanceof SurveyTool) {
								((SurveyTool) mapToolExtendedExecuting)
										.reloadTool(layerName, null);
							}
						} else if (canStartSurveyHere()) {
							executeCustomTool(createSurveyTool(layerName));
						}
					} else if(intent.hasExtra("backupFilePath")) {
						File backupFile = new File(intent.getStringExtra("backupFilePath"));
						if(canStartSurveyHere()) {
							executeCustomTool(createSurveyTool(backupFile));
						}
					} else if(isMeasurementToolExecuting()) {
						layerMeasurementGUIManager.showMeasurementLayerSelector();
					} else if (hasUnfinishedMeasurement(getContext())) {
						layerMeasurementGUIManager
								.showUnfinishedMeasurementDialog();
					} else {
						layerMeasurementGUIManager
								.showMeasurementLayerSelector();
					}
				} else if ("mapView:zoomToAnimation".equals(intent.getAction())) {
					// centerPoint must be present, because a missing one is dereferenced; its
					// float coordinates are truncated to ints, for example 120.7 becomes 120.
					// offsetScale defaults to 0.
					PointF centerPoint = (PointF) intent.getParcelableExtra("centerPoint");
					int offsetScale = intent.getIntExtra("offsetScale", 0);
					zoomToAnimation((int) centerPoint.x, (int) centerPoint.y, offsetScale);
				} else if ("mapView:startIdentification".equals(intent.getAction())) {
					// The tool is started before it is given the screen point, so position info is
					// shown for the tool that is now running.
					boolean singleShot = intent.getBooleanExtra("singleShowMode", false);
					ObjectIdentificationTool tool = new ObjectIdentificationTool(singleShot);
					executeCustomTool(tool);
					if(intent.hasExtra("centerPoint")) {
						PointF mThreadCenterPoint = (PointF) intent.getParcelableExtra("centerPoint");
						tool.showScreenPositionInfo(mThreadCenterPoint.x, mThreadCenterPoint.y);
					}
				} else if ("mapView:startRoadIdentification".equals(intent.getAction())) {
					boolean singleShot = intent.getBooleanExtra("singleShowMode", false);
					RoadIdentificationTool tool = new RoadIdentificationTool(singleShot);
					executeCustomTool(tool);
					if(intent.hasExtra("centerPoint")) {
						PointF mThreadCenterPoint = (PointF) intent.getParcelableExtra("centerPoint");
						tool.showScreenPositionInfo(mThreadCenterPoint.x, mThreadCenterPoint.y);
					}
				} else if("mapView:startPathFinder".equals(intent.getAction())) {
					intent.getBooleanExtra("singleShowMode", false);
					PathFinderTool tool = new PathFinderTool();
					executeCustomTool(tool);
					if(intent.hasExtra("centerPoint")) {
						PointF mThreadCenterPoint = (PointF) intent.getParcelableExtra("centerPoint");
						tool.showScreenPositionInfo(mThreadCenterPoint.x, mThreadCenterPoint.y);
					}
				} else if ("mapView:startIdentificationmTaks".equals(intent.getAction())) {
					if(intent.hasExtra("centerPoint")) {
						boolean singleShot = intent.getBooleanExtra("singleShowMode", false);
						MtaksAddressIdentificationTool tool = new MtaksAddressIdentificationTool(singleShot);
						executeCustomTool(tool);
						PointF mThreadCenterPoint = (PointF) intent.getParcelableExtra("centerPoint");
						tool.showScreenPositionInfo(mThreadCenterPoint.x, mThreadCenterPoint.y);
						intent.removeExtra("centerPoint");
					}
				} else if ("mapView:blinkGeometry".equals(intent.getAction())) {
					// A string that WKTReader cannot parse is logged and skipped, so nothing
					// blinks.
					String wktGeometry = intent
							.getStringExtra("geometry");
					try {
						Geometry geometry = new WKTReader().read(wktGeometry);
						geometryBlinker.blink(geometry);
					} catch (ParseException pe) {
						Log.w(TAG, "Cannot show geometry to blink");
					}
				} else if ("mapView:insertPolygonWithArea"
						.equals(intent.getAction())) {
					// The area defaults to -1 when the extra is missing. Both values go only to a
					// running tool that implements PolygonAreaFeedback; with no such tool the
					// broadcast is ignored.
					double newArea = intent.getDoubleExtra("predefinedPolygonArea", -1);
					GeometryShape polygonShapeType = (GeometryShape) intent.getSerializableExtra("polygonTypeKey");
					CustomMapTool mapToolExtendedExecuting = getMapToolExecutor()
							.getExecutingCustomTool();
					if (mapToolExtendedExecuting != null) {
						if (mapToolExtendedExecuting instanceof InsertPolygonAreaDialog.PolygonAreaFeedback) {
							InsertPolygonAreaDialog.PolygonAreaFeedback feedbackTool = (InsertPolygonAreaDialog.PolygonAreaFeedback) mapToolExtendedExecuting;
							feedbackTool.onNewPolygonArea(polygonShapeType, newArea);
						}
					}
				} else if ("mapView:averageGpsPoints".equals(intent.getAction())) {
				   // Three possible results: null when the key is absent, otherwise the boolean
				   // sent. This lets the feedback tool tell "no answer" apart from true or false.
				   Boolean averageGpsPointsResult = null;
				   if(intent.getExtras() != null && intent.getExtras().containsKey("averagedGpsPointsKey")){
					   averageGpsPointsResult = intent.getBooleanExtra("averagedGpsPointsKey", false);
				   }
					CustomMapTool mapToolExtendedExecuting = getMapToolExecutor().getExecutingCustomTool();
					if (mapToolExtendedExecuting != null) {
						if (mapToolExtendedExecuting instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
							AverageGpsPointsDialog.AveragingGpsFeedback feedbackTool = (AverageGpsPointsDialog.AveragingGpsFeedback) mapToolExtendedExecuting;
							feedbackTool.onAveragingGpsDialogResult(averageGpsPointsResult);
						}
					}
				} else if ("mapView:showInsertShapeDialog".equals(intent.getAction())) {
					// The shape type is passed on as a raw Serializable; the GUI manager decides
					// how to use it.
					Serializable polygonShapeType = intent.getSerializableExtra("polygonTypeKey");
					layerMeasurementGUIManager.showInsertShapeDialog(polygonShapeType);
				} else if ("mapView:measurementsClear"
						.equals(intent.getAction())) {
					// Clearing is refused with a long toast while a survey tool runs; otherwise
					// the confirmation dialog is shown through the activity's support fragment
					// manager.
					if (isMeasurementToolExecuting()) {
						Toast.makeText(
								activity,
								R.string.data_dialog_cannot_clear_measurement,
								Toast.LENGTH_LONG).show();
					} else {
						FragmentManager supportFragmentManager = activity
								.getSupportFragmentManager();
						RemoveMeasurementsDialog removeMeasurements = new RemoveMeasurementsDialog();
						removeMeasurements.show(supportFragmentManager,
								RemoveMeasurementsDialog.TAG);
					}
				} else if ("mapView:updateTracklogShortcut"
						.equals(intent.getAction())) {
					// Re-reads the shortcut's state after a broadcast says it changed.
					tracklogShortcutButton.updateState();
				} else if ("mapView:updateFirelogShortcut"
						.equals(intent.getAction())) {
					firelogShortcutButton.updateState();
				} else if ("mapView:fireExtend".equals(intent.getAction())) {
					// The extra is cast to a JTS Point holding WGS84 coordinates. When the last
					// map SRID differs from WGS84 they are transformed into it, and when they
					// match they are used unchanged. The map then zooms to that single-point list.
					Serializable wgsZoom = intent.getSerializableExtra("mapView:zoomToFireExtend");
					if (intent.hasExtra("mapView:zoomToFireExtend")) {
						Coordinate [] coordinates = ((Point) wgsZoom).getCoordinates();
						if (SpatialReferenceSystem.WGS84.srid != AppProperties
								.getInstance().getLastMapSrid()) {
							SRSTransformation srsTrans = new SRSTransformation(
									SpatialReferenceSystem.WGS84.srid,
									AppProperties.getInstance().getLastMapSrid());
							coordinates = srsTrans.getTransformation().transform(coordinates);
						}
						ArrayList<Coordinate> coordList = new ArrayList<Coordinate>();
						coordList.addAll(Arrays.asList(coordinates));
						SurveyToolHelper.zoomToGeometry(getMapComponent(), coordList);
					}
				} else if ("mapView:printMap".equals(intent.getAction())) {
					// From API 23 on, write-storage permission is checked at run time: the extent
					// picker starts only when it is granted, and otherwise permission is requested
					// and the picker is not started. Older versions start the picker directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							executeCustomTool(new PrintExtentPickerTool());
						} else {
							activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9989);
						}
					} else {
						executeCustomTool(new PrintExtentPickerTool());
					}
				} else if ("mapView:printMapextentPicked".equals(intent.getAction())) {
					// Closes the running extent picker through its back handling, then copies
					// every extra of this broadcast into the intent for the PDF print activity.
					CustomMapTool activeTool = getMapToolExecutor().getExecutingCustomTool();
					activeTool.onBackPressed();
					Intent printerIntent = new Intent(activity,PdfPrintActivity.class);
					printerIntent.putExtras(intent);
					activity.startActivityForResult(printerIntent, REQUEST_FOR_PDF_DOCUMENT);
				}
			}
		};
	}
	
	/**
	 * Creates the survey tool for a layer, a record id and the recent-survey flag. Subclasses can
	 * override this and its siblings to supply a different tool.
	 */
	protected CustomMapTool createSurveyTool(String layerName, long pUid, boolean recnet) {
		return new SurveyTool(layerName, pUid, recnet);
	}
	
	/**
	 * Creates the survey tool for a layer name alone; used when no record id was supplied.
	 */
	protected CustomMapTool createSurveyTool(String layerName) {
		return new SurveyTool(layerName);
	}
	
	/**
	 * Creates a survey tool that resumes from a backup file.
	 */
	protected CustomMapTool createSurveyTool(File backupFile) {
		return new SurveyTool(backupFile);
	}
	/**
	 * This method will check if permissions for using location needs to be
	 * asked. It will check if CustomMapTool which is now executed is
	 * instance or subclass of {@link SurveyTool}. If so, the Survey Tool will
	 * be asked if it needs for location permission. If true, the method will
	 * call Location Permission Helper's method to check if location
	 * permission needs to be asked.
	 *
	 * <p>In every other case it will call super's method.
	 */
	@Override
	protected boolean requestLocationPermissionIfNeeded() {
		CustomMapTool mapToolExtendedExecuting = getMapToolExecutor()
				.getExecutingCustomTool();
		// instanceof is false for null, so with no running tool the base class decides.
		if (mapToolExtendedExecuting instanceof SurveyTool) {

			SurveyTool surveyTool = (SurveyTool) mapToolExtendedExecuting;
			boolean surveyNeedsLocationPermission = surveyTool.requiresLocationPermission();
			if (surveyNeedsLocationPermission) {
				return LocationPermissionHelper.askForPermissionsIfNeeded(getContext(), false);
			} else {
				return super.requestLocationPermissionIfNeeded();
			}
		} else {
			return super.requestLocationPermissionIfNeeded();
		}
	}
}
