/*
 * Reloads the top vector layers of the shared map component off the UI thread while the screen is
 * kept on and the orientation is locked. It then restores both settings, hides the reloading
 * indicator and redraws the given map view. AsyncTask runs onPreExecute, doInBackground and
 * onPostExecute in that order, so the UI locks always precede the reload and are released after
 * it.
 */
package pl.com.norveno.android.amldata;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;

public class TopVectorLoader extends AsyncTask<Void, Void, MapComponent> {
    private final Activity activity;

    private final MetaDatabaseHelper dbHelper;
    private final MapView mapView;

    public TopVectorLoader(Activity activity, MetaDatabaseHelper dbHelper, MapView mapView) {
        super();
        this.activity = activity;
        this.mapView = mapView;
        this.dbHelper = dbHelper;
    }

    @Override
    protected MapComponent doInBackground(Void... params) {
        MapComponent mapComponent = MapComponent.getInstance();

        mapComponent.reloadTopVectorLayers(dbHelper);

        return mapComponent;
    }

    @Override
    protected void onPreExecute() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenOrientationHelper.lockScreenOrientation(activity);
        // The activity must be an AppCompatActivity, otherwise this cast fails.
        MapLoaderHelper.showReloadingMap((AppCompatActivity) activity, false);
    }

    @Override
    protected void onPostExecute(MapComponent mapComponent) {
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MapLoaderHelper.hideReloadingMap((AppCompatActivity) activity);
        // The buffer is marked stale before resume and invalidate, so the redraw uses the reloaded
        // layers instead of cached content.
        mapView.getMapComponent().setMapBufferNeedsRefresh(true);
        mapView.resume();
        mapView.invalidate();
    }
}
