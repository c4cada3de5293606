/*
 * Loads the selected map off the UI thread and hands it to the shared MapComponent. onPreExecute
 * keeps the screen on, locks orientation, pauses the map view and saves its location; when
 * databases are being initialised, it also shows a reloading indicator. doInBackground resolves
 * the map id through MapLoaderHelper.initDb, stores the map's CRS and id in AppProperties, and
 * starts the map with a viewport derived from that CRS. onPostExecute, also reached through
 * onCancelled, undoes the screen and orientation changes. Unless the task was cancelled or the
 * activity is finishing, it then sets the attribution, starts and refreshes the component, resumes
 * the view and notifies the listener.
 */
package pl.com.norveno.android.mapview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;
import pl.com.norveno.android.sld.StyleSet;

public class MapLoaderTask extends AsyncTask<Integer, Void, Integer> {

	/**
	 * Host callbacks: initializeMapComponents is passed on to MapLoaderHelper.initDb, and
	 * onMapLoaded runs on the UI thread after an uncancelled load, with initializeDatabases as its
	 * argument.
	 */
	public interface MapLoaderListener {
		void initializeMapComponents();

		void onMapLoaded(boolean reset);
	}

    private static final String TAG = MapLoaderTask.class.getSimpleName();
	private final AppCompatActivity activity;
	private final boolean initializeDatabases;
	private final MapLoaderListener listener;
	private final MetaDatabaseHelper helper;
	private final MapViewBase mapView;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays null when no map id is
	 * resolved or the map query fails.
	 */
	private String attribution;

	public MapLoaderTask(AppCompatActivity activity, MapViewBase mapView, MapLoaderListener listener,
                         MetaDatabaseHelper helper, boolean initializeDatabases) {
		this.activity = activity;
		this.mapView = mapView;
		this.listener = listener;
		this.helper = helper;
		this.initializeDatabases = initializeDatabases;
	}

	@Override
	protected Integer doInBackground(Integer... modes) {
        MapComponent mapComponent = MapComponent.getInstance();
		// A task cancelled before it starts does no loading; returning -1 leaves the cleanup to
		// onCancelled.
		if (isCancelled())
			return -1;

		onBeforeLoader(initializeDatabases);
		int selectedMapId = MapLoaderHelper.initDb(mapView, modes[0], initializeDatabases, listener, helper);
		// -1 means no map was resolved, so the stored CRS and map id stay as they are, and the
		// viewport below is built from the previous CRS.
		if (selectedMapId != -1) {
			try {
				Map selectedMap = helper.getDaoFor(Map.class).queryForId(selectedMapId);
				attribution = MapLoaderHelper.getAttributionFor(helper, selectedMap);
				AppProperties.getInstance().setSelectedMapCrs(selectedMap.getCrs());
				// Styles are flagged for refresh only when the selection changes; reloading the
				// same map id keeps them.
				if (selectedMapId != AppProperties.getInstance().getSelectedMapId()) {
					AppProperties.getInstance().setSelectedMapId(selectedMap.getId());
					StyleSet.getInstance().setStylesNeedsRefresh(true);
				}
			} catch (SQLException e) {
                // A failed query is tolerated only once the component has started, so the map
                // already shown stays. On a first start there is no map to fall back to, so the
                // task fails.
                if(mapComponent.isStartedComponent()){
                    Log.e(TAG, "Cannot load requested map, leaving current: " + e.getMessage());
                } else {
                    throw new IllegalStateException("Cannot initialize map, perhaps you tried downgrading the database?");
                }
			}
		}

		int crs = AppProperties.getInstance().getSelectedMapCrs();
		MapLoaderHelper.MapViewportParams mapParams = MapLoaderHelper.getMapLocationParams(crs);
		if (isCancelled())
			return -1;

        try {
            mapComponent.startMap(activity.getApplicationContext(), helper, mapParams.mapExtent, mapParams.estimatedScale, crs);
        } catch(IllegalStateException ex){
            Log.w(TAG, "Attempted to initialize map with destroyed activity");
        }
		// Pending component tasks run only on a load that also initialises the databases.
		if (initializeDatabases) {
            mapComponent.runPendingTasks();
		}

		AppProperties.getInstance().setMapNeedsReload(false);
		return selectedMapId;
	}

	/**
	 * Hook for subclasses, called on the background thread with initializeDatabases before initDb;
	 * it does nothing here.
	 */
	protected void onBeforeLoader(boolean reset) {
	}

	@Override
	protected void onPreExecute() {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ScreenOrientationHelper.lockScreenOrientation(activity);
		mapView.pause();
		if (initializeDatabases) {
			MapLoaderHelper.showReloadingMap(activity, !mapView.isInitialized());
		}
		MapLoaderHelper.saveLastMapLocation(mapView);
	}

	@Override
	protected void onPostExecute(final Integer selectedMapId) {
        MapComponent mapComponent = MapComponent.getInstance();
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (!isCancelled() && !activity.isFinishing()) {
            if(mapView instanceof MapView) {
                ((MapView)mapView).setLicenseTextView(attribution);
            }
			MapLoaderHelper.hideReloadingMap(activity);
            // Starts the component once: this is skipped when the component is already started or
            // not yet initialised.
            if(mapComponent.isInitialized() && !mapComponent.isStartedComponent()) {
                mapComponent.startComponent(activity);
            }
			mapView.getMapComponent().refreshViews(AppProperties.getInstance().getSelectedMapCrs());
			mapView.getMapComponent().setMapBufferNeedsRefresh(true);
			mapView.resume();
			if (listener != null) {
				listener.onMapLoaded(initializeDatabases);
			}
		}
	}

	@Override
	protected void onCancelled(final Integer selectedMapId) {
		onPostExecute(selectedMapId);
	}

}
