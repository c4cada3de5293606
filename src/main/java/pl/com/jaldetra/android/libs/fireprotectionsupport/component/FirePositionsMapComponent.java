/*
 * Draws other users' positions, their name labels and stored fire points on three temporary memory
 * layers of a map view, and lets a tap on a fire open an options dialog. Data arrives through
 * local broadcasts and through mapLoaded. updatePoints empties the layers and refills them,
 * falling back to positions persisted by FireSettingsPersister when no fresh users are given. All
 * coordinates start as WGS84 and pass through the shared transformation into the map's SRID, so
 * nothing is drawn before mapLoaded. Touch handling keeps press state in fields across down, move
 * and up events.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/*
 * Ta klasa tworzy i usuwa warstwy z pozycjami użytkowników i pożarów.
 * updatePoints aktualizuje geometrie na warstwach.
 * clearUserList - czyści listę od razu.
 */

public class FirePositionsMapComponent implements MapComponent.OnMapChangeListener, View.OnTouchListener{

	private final static String TAG = FirePositionsMapComponent.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Bundle key under which onSaveInstanceState stores lastUsers and the constructor reads it
	 * back.
	 */
	private final static String LAST_USERS_KEY = "lastUsersKey";

	//Czas, po którym pozycja użytkownika nie jest już rysowana.
	private static final Long USER_TIMEOUT = 10 * 60 * 1000L; 
	private static final Long ONE_HOUR = 60 * 60 * 1000L;
	/**
	 * Created together by initLayers and nulled together by removeLayers; drawing code checks them
	 * for null because they are absent between those calls.
	 */
	private MemoryMapLayer<Point, Object> usersLayer;
	private MemoryMapLayer<Point, Object> fireLayer;
	private MemoryMapLayer<Point, Object> usersLayerLabels;
	private final MapView mapView;
	/**
	 * Converts WGS84 to the current map SRID; it is null until mapLoaded, and every drawing path
	 * skips work while it is null.
	 */
	private SRSTransformation transformation;
	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * Fire hit by the current press, holding only WGS84 longitude and latitude; it is null when no
	 * fire was hit.
	 */
	FireNotificationCoordinatesWithTime touchDownObject;
	long touchDownTime;

	private boolean touchDownSuccess = false;
	private boolean touchMoveMode = false;
	/**
	 * Screen position of the current press, or (-1,-1) when no press is active; onTouchMove
	 * measures drag distance from it.
	 */
	private final PointF touchDownScreenPoint = new PointF(-1,-1);
	/**
	 * Pixel radius from resources, used both as the hit radius around a press and as the drag
	 * distance that switches on move mode.
	 */
	private final Float searchDistancePix;
	/**
	 * Magnifier settings saved by showMapMagnifier and put back by restoreMapMagnifier; both are
	 * null when nothing needs restoring.
	 */
	private MapViewMagnifier.PreviewSource originalPreviewSource = null;
	private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;

	/**
	 * Last user array passed to updatePoints, kept across instance recreation through the saved
	 * state.
	 */
	private UserListItem[] lastUsers;

	public FirePositionsMapComponent(MapView mapView, MapComponent mapComponent, Bundle savedInstanceState){
		this.mapView = mapView;

		if(savedInstanceState != null && savedInstanceState.containsKey(LAST_USERS_KEY)){
			lastUsers = (UserListItem[]) savedInstanceState.getParcelableArray(LAST_USERS_KEY);
		}
		mapComponent.registerOnMapChangeListener(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(mapView.getContext());
		// One receiver serves both filters and tells the actions apart in onReceive; recycle
		// unregisters it and reRegister adds both filters back.
		localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter("userPositionsReceivedAction"));
		localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter("fireNotificationReceivedAction"));

		//Gdy usługa synchronizacji nie działa to inicjuje także czyszczenie.
		if (!ServiceUtils.isServiceRunning(mapComponent.getAppContext(), FireSyncService.class)){
			// With the sync service stopped, stale fires are removed from storage and the
			// in-memory user list is dropped before anything is drawn.
			FireSettingsPersister.clearOldFires(mapComponent.getAppContext());
			clearUserList();
		}
		searchDistancePix = mapView.getResources().getDimension(R.dimen.fire_object_search_radius);

		mapView.addOnTouchListener(this);
	}

	/**
	 * The transformation is built first because updatePoints needs it along with the layers.
	 * initLayers itself calls updatePoints(null), which reassigns lastUsers, so the last call
	 * redraws with whatever that left.
	 */
	public void mapLoaded(int mapSrid) {
		updateTransformation(mapSrid);
		initLayers();
		updatePoints(lastUsers);
	}

	private void initLayers(){
		// Runs only once the map view is initialized and its context, cast to MLasMainActivity,
		// has a helper. Otherwise the layers stay null and all drawing is skipped until initLayers
		// is called again.
		if(mapView != null && mapView.getContext() != null && ((MLasMainActivity)mapView.getContext()).getHelper() != null && mapView.isInitialized()){
			// warstwa userów 
			final PointSymbolizer usersPointSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
			usersPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			usersPointSymbolizer.setPointColor(mapView.getContext().getResources().getColor(R.color.fire_user_location_point_secound));
			usersPointSymbolizer.setPointSize(mapView.getContext().getResources().getDimension(R.dimen.user_point_size), null);
			usersPointSymbolizer.setMarksBorderWidth(mapView.getContext().getResources().getDimension(R.dimen.user_point_width), null);

			// warstwa fire 
			final PointSymbolizer firePointSymbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
			firePointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);
			firePointSymbolizer.setPointFontName(((MLasMainActivity)mapView.getContext()).getHelper(), "MapNum");
			firePointSymbolizer.setPointFontNumber(69);			// znak na pozycji 69 czcionki MapNum
			firePointSymbolizer.setPointSize(mapView.getContext().getResources().getDimension(R.dimen.fire_point_size), null);
			firePointSymbolizer.setMarksBorderWidth(mapView.getContext().getResources().getDimension(R.dimen.user_point_width), null);
			firePointSymbolizer.setPointColor(mapView.getContext().getResources().getColor(R.color.fire_color));
			
			// warstwa z etykietami dla userów 
			final TextSymbolizer usersLabelSymbolizer = new TextSymbolizer(null, 0.0f, Integer.MAX_VALUE);
			usersLabelSymbolizer.setLabelContent(new LabelContent());
			usersLabelSymbolizer.setFollowLine(false);
			usersLabelSymbolizer.setLabelFillColor(mapView.getContext().getResources().getColor(R.color.user_font_color));
			usersLabelSymbolizer.setLabelHaloFill(mapView.getContext().getResources().getColor(R.color.user_font_halo_color));
			usersLabelSymbolizer.setLabelHaloRadius(mapView.getContext().getResources().getDimension(R.dimen.user_label_halo_radius));
			usersLabelSymbolizer.setLabelFontSize(mapView.getContext().getResources().getDimension(R.dimen.user_label_size));
			usersLabelSymbolizer.setLabelAnchorPointX("0.5");
			usersLabelSymbolizer.setLabelAnchorPointY("-1.2");

			// The label layer is of TEXT type and receives the same transformed points as the
			// users layer, with the user name as text.
			usersLayer = mapView.getTemporalLayers().addMemoryLayer(GeometryType.POINT, usersPointSymbolizer);
			fireLayer = mapView.getTemporalLayers().addMemoryLayer(GeometryType.POINT, firePointSymbolizer);
			usersLayerLabels = mapView.getTemporalLayers().addMemoryLayer(GeometryType.TEXT, usersLabelSymbolizer);


			updatePoints(null);
		}
	}

	public void onSaveInstanceState(Bundle outState){
		outState.putParcelableArray(LAST_USERS_KEY, lastUsers);
	}

	/*
	 * Czyści elementy warstw (m.in. przy recycle i clearLayerDataOnSyncStop).
	 */
	private void clearLayers(){
		if (usersLayer != null) usersLayer.clear();
		if (fireLayer != null) fireLayer.clear();
		if (usersLayerLabels != null) usersLayerLabels.clear();
	}

	/*
	 * Usuwa warstwy (trzeba je ponownie utworzyć!).
	 */
	private void removeLayers(){
		if (usersLayer != null) {
			mapView.getTemporalLayers().removeLayer(usersLayer);
			usersLayer = null;
		}
		if (fireLayer != null) {
			mapView.getTemporalLayers().removeLayer(fireLayer);
			fireLayer = null;
		}
		if (usersLayerLabels != null) {
			mapView.getTemporalLayers().removeLayer(usersLayerLabels);
			usersLayerLabels = null;
		}
	}

	/*
	 * Główne czyszczenie.
	 */
	public void recycle(){
		// Must be balanced by reRegister before updates are drawn again; the layers are emptied
		// and then detached from the map view.
		localBroadcastManager.unregisterReceiver(usersPositionReceiver);

		clearLayers();
		removeLayers();
		mapView.invalidate();
	}

	/*
	 * Czyszczenie gdy usługa synchronizacji została zatrzymana; warstwy są tworzone od nowa.
	 */
	public void clearLayerDataOnSyncStop(){
		// Drops the user list, detaches the layers and builds fresh ones; initLayers then redraws
		// from persisted users and fires.
		clearUserList();
		clearLayers();
		removeLayers();
		initLayers();
		mapView.invalidate();
	}

	/*
	 * Usuwa warstwy przy zmianie mapy.
	 */
	public void clearLayerDataOnMapChange(){
		// Layers are only detached, not rebuilt; they stay null until initLayers runs again, as
		// mapLoaded and reRegister do.
		removeLayers();
		mapView.invalidate();
	}

	public void clearUserList(){
		lastUsers = null;
	}

	/*
	 * Ponownie tworzy warstwy i rejestruje receiver.
	 */
	public void reRegister(){
		// Counterpart of recycle: rebuilds the layers, which draws saved users and fires, then
		// listens for updates again.
		initLayers();

		localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter("userPositionsReceivedAction"));
		localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter("fireNotificationReceivedAction"));
	}

	// Odbiera nowe pozycje użytkowników oraz powiadomienia o pożarach.
	private BroadcastReceiver usersPositionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The users extra may be null or empty, in which case updatePoints falls back to saved
			// positions; fire notifications redraw only the fire layer.
			if ("userPositionsReceivedAction".equals(intent.getAction())) {
				updatePoints((UserListItem[]) intent.getParcelableArrayExtra("userPositionsKey"));
			} else if ("fireNotificationReceivedAction".equals(intent.getAction())){
				showFire();
			}
		}
	};

	// Rysuje pozycje użytkowników (lub ostatnio zapisane) oraz pożary na warstwach.
	synchronized protected void updatePoints(UserListItem[] newUsers){

		lastUsers = newUsers;

		clearLayers();

		// Example: newUsers is null but storage holds three users, so the else branch recurses
		// once with those three. That call meets this condition, saves the users back and draws
		// the fires, and then the outer call returns. Recursion never goes deeper because the
		// recursive call always takes this branch.
		if ((lastUsers != null) && (lastUsers.length > 0) && (transformation != null) && (usersLayer != null)) {

			for (UserListItem user : lastUsers) {
				if (this.shouldDrawUser(user)) {
					// A zero longitude or latitude is treated as no position and skipped.
					if (user.getLongitude() == 0 || user.getLatitude() == 0) {
						continue;
					}

					Point point = JtsGeometryHelper.createPoint(user.getLongitude(), user.getLatitude());
					point.setSRID(SpatialReferenceSystem.WGS84.srid);

					// Points outside the area valid for the map's SRID are left off both layers.
					if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point, transformation.getDstSRID())) {
						usersLayer.addGeometry(transformation.getTransformation().transform(point));
						usersLayerLabels.addGeometry(transformation.getTransformation().transform(point), user.getUser_name());
					}
				}
			}


			// Stores the whole array that was passed in, including users filtered out, so a later
			// call with null can redraw from it.
			FireSettingsPersister.saveUsersPositions(mapView.getContext(), newUsers);
		} else {
			// Proba odczytu poprzedniej danej listy uzytkownikow
			final UserListItem[] users = FireSettingsPersister.getSavedUsersPositions(mapView.getContext());

			if ((users != null) && (users.length > 0) && (transformation != null) && (usersLayer != null)) {
				updatePoints(users);
				mapView.invalidate();
				return;
			}
		}

		// Fires are redrawn on every call; clearOldFires runs first, so only what storage still
		// holds afterwards is drawn.
		if ((fireLayer != null) && (transformation != null)) {
			fireLayer.clear();

			FireSettingsPersister.clearOldFires(mapView.getContext());

			for (FireNotificationCoordinatesWithTime position : FireSettingsPersister.getFires(mapView.getContext()).getList()) {
				final Point point = JtsGeometryHelper.createPoint(position.getLongitude(), position.getLatitude());
				point.setSRID(SpatialReferenceSystem.WGS84.srid);

				if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point, transformation.getDstSRID())) {
					fireLayer.addGeometry(transformation.getTransformation().transform(point));
				}
			}		
		} else {
			// Without a transformation the fire layer is emptied instead, and clearFire does
			// nothing while the layer is null.
			clearFire();
		}
		mapView.invalidate();
	}

	//Sprawdza czy dany użytkownik może być wyrysowany na mapie: nazwa użytkownika nie jest nullem, nie jest to nasz użytkownik
	//i był widziany w czasie określonym przez USER_TIMEOUT.
	private boolean shouldDrawUser(UserListItem user){
		if(user.getUser_name() == null){
			return false;
		} else if(user.getUser_name().equals(FireSettingsPersister.getLogin(mapView.getContext()))) {
			return false;
		} else{
			// Example: a user seen 9 minutes ago gives 540000 ms, within the 600000 ms limit, and
			// is drawn; one seen 11 minutes ago is not.
			return System.currentTimeMillis() - user.getTime().getTime() <= USER_TIMEOUT;
		}
	}

	private void clearFire(){
		if (fireLayer != null && fireLayer.getRowsCount() > 0){
			fireLayer.clear();
		}
	}

	/**
	 * Reloads only the fire layer and leaves user points as they are; it does nothing until the
	 * transformation and layers exist.
	 */
	private void showFire(){
		if ((fireLayer == null) || (transformation == null)) {
			return;
		}

		fireLayer.clear();

		FireSettingsPersister.clearOldFires(mapView.getContext());

		for (FireNotificationCoordinatesWithTime position : FireSettingsPersister.getFires(mapView.getContext()).getList()) {
			final Point point = JtsGeometryHelper.createPoint(position.getLongitude(), position.getLatitude());
			point.setSRID(SpatialReferenceSystem.WGS84.srid);

			if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point, transformation.getDstSRID())) {
				fireLayer.addGeometry(transformation.getTransformation().transform(point));
			}
		}		

		mapView.invalidate();
	}

	@Override
	public void onMapChange(int srid) {
		clearLayerDataOnMapChange();
	}

	/**
	 * Synchronized on the same monitor as updatePoints, so the transformation is not replaced
	 * while a redraw is using it.
	 */
	synchronized private void updateTransformation(int destinationSrid) {
		transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, destinationSrid);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Events are declined while no fire is drawn or when more than one pointer is down.
		if ((this.fireLayer == null) || (this.fireLayer.getRows().size() == 0) || (event.getPointerCount() != 1)) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			updateTouchDownTime();
			this.touchDownSuccess = onTouchDown(event.getX(), event.getY());
			return this.touchDownSuccess; // czy wciśnięto na piktogramie pożaru
		}
		case MotionEvent.ACTION_MOVE: {
			return onTouchMove(event.getX(), event.getY());
		}
		case MotionEvent.ACTION_UP: {
			// A tap is an up within 200 ms of down; longer presses return false after the magnifier
			// is restored and touch state is reset.
			try {
				if (wasTouchShort()) {
					return onTouchUp(event.getX(), event.getY()); // załącz dialog z opcjami
				}
				restoreMapMagnifier(this.mapView);
				return false;
			} finally {
				// This reset also runs after a tap, once onTouchUp has already used
				// touchDownObject.
				this.touchDownSuccess = false;
				this.touchDownObject = null;
				this.touchDownScreenPoint.set(-1, -1);
			}
		}

		}

		return false;
	}

	private boolean onTouchUp(final float x, final float y) {
		// The magnifier is restored first, so it is put back even when no fire was pressed or the
		// press became a drag.
		restoreMapMagnifier(this.mapView);
		if (this.touchDownObject == null) {
			return false;
		}
		// A press that turned into a drag ends without opening the dialog but still consumes the
		// event.
		if (this.touchMoveMode) {
			return true;
		}
		final ArrayList<MemoryMapLayerRow<Point, Object>> fireLayerRows = (ArrayList<MemoryMapLayerRow<Point, Object>>) this.fireLayer.getRows();

		FireDialogs.showPointOptionsDialog(this, this.mapView, this.touchDownObject);
		return true;
	}

	private void updateTouchDownTime() {
		touchDownTime = System.currentTimeMillis();
	}

	/**
	 * Example: down at 1000 ms and up at 1150 ms gives 150 ms, a tap; up at 1250 ms gives 250 ms,
	 * not a tap.
	 */
	private boolean wasTouchShort() {
		return System.currentTimeMillis() - touchDownTime <= 200;
	}

	private boolean onTouchMove(final float x, final float y) {
		if (!this.touchDownSuccess) {
			return false;
		}

		if (touchDownObject == null){
			return false;
		}

		if (!this.touchMoveMode) {
			// Example: with a 30 px radius, a press at (100,100) moved to (120,125) is about 32 px
			// away, so move mode turns on and the magnifier stays until the up event restores it.
			final float delta = (float) GeometryUtility.distance(this.touchDownScreenPoint.x, this.touchDownScreenPoint.y, x, y);
			if (delta > this.searchDistancePix) {
				this.touchMoveMode = true; // włącz lupę jeżeli aktualnie nie jest włączona 
				showMapMagnifier(this.mapView);
			}
		}

		return true;
	}

	private void showMapMagnifier(final MapView mapView) {
		final MapViewMagnifier mapMagnifier = mapView.getMagnifier();
		this.originalPreviewSource = mapMagnifier.getPreviewSource();
		this.originalVisibilityMode = mapMagnifier.getVisibilityMode();
		mapMagnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		mapMagnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
	}

	private void restoreMapMagnifier(final MapView mapView) {
		// Does nothing unless showMapMagnifier saved settings, so every up event may call it.
		if ((this.originalVisibilityMode != null) || (this.originalPreviewSource != null)) {
			final MapViewMagnifier mapMagnifier = mapView.getMagnifier();
			mapMagnifier.setVisibilityMode(this.originalVisibilityMode);
			mapMagnifier.setPreviewSource(this.originalPreviewSource);

			this.originalVisibilityMode = null;
			this.originalPreviewSource = null;
		}
	}

	private boolean onTouchDown(final float x, final float y) {
		this.touchMoveMode = false;

		final MapViewSettings mapViewSettings = this.mapView.getMapComponent().getMapViewSettings();
		// The pixel radius is converted to map units at the current scale, so the hit area keeps
		// the same on-screen size at any zoom.
		double searchDistanceMap = mapViewSettings.mapOffsetFromScreenOffset(this.searchDistancePix);

		MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(x, y);
		if (mapPoint == null) {
			// nie mamy jeszcze dostępnych danych mapy potrzebnych do przeliczenia współrzędnych ekranowych na mapowe
			throw new IllegalStateException("Search point cannot be a null reference.");
		}

		final FireNotificationCoordinatesWithTime object = findNearestObject(mapPoint.x, mapPoint.y, searchDistanceMap);

		if(object != null){
			this.touchDownObject = object;
		}

		this.touchDownScreenPoint.set(x, y);

		if (object == null) {
			this.touchDownObject = null; 
			return false;
		} else {
			return true;
		}
	}

	// Szuka najbliższego pożaru w promieniu distance i zwraca jego współrzędne w WGS84.
	private FireNotificationCoordinatesWithTime findNearestObject(double mapX, double mapY, final double distance) {
		// Scans all fire rows in map units and keeps the closest within the radius; ties keep the
		// earlier row, and an exact hit stops the scan. Example: radius 4 with rows at distances
		// 5, 2 and 3 picks the second row.
		final Point nearPoint = JtsGeometryHelper.createPoint(mapX, mapY);
		final ArrayList<MemoryMapLayerRow<Point, Object>> fireLayerRows = (ArrayList<MemoryMapLayerRow<Point, Object>>) this.fireLayer.getRows();
		Double minDistance = null;
		Integer minDistanceRowIndex = null;
		for (int i = 0; i < fireLayerRows.size(); i++) {
			MemoryMapLayerRow<Point, Object> markerLayerRow = fireLayerRows.get(i);
			double d = markerLayerRow.geometry.distance(nearPoint);
			if (d <= distance) {
				if (minDistance == null || (d < minDistance)) {
					minDistanceRowIndex = i;
					if (d == 0) {
						break;
					}
					minDistance = d;
				}
			}
		}
		FireNotificationCoordinatesWithTime result;
		if (minDistanceRowIndex == null) {
			result = null;
		} else {
			result = new FireNotificationCoordinatesWithTime();
			// The row's map coordinates go back to WGS84 using the last map SRID from
			// AppProperties, and only longitude and latitude are set, narrowed to float.
			MapPoint point = new SRSTransformation(AppProperties.getInstance().getLastMapSrid(), SpatialReferenceSystem.WGS84.srid).transform(new MapPoint(fireLayerRows.get(minDistanceRowIndex).geometry.getX(), fireLayerRows.get(minDistanceRowIndex).geometry.getY()));
			result.setLongitude((float)point.x);
			result.setLatitude((float)point.y);
		}
		return result;
	}
}
