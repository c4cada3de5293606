/*
 * Briefly flashes geometries on a map view by placing them on a shared temporary memory layer and
 * toggling that layer's visibility from a background task. A counter of geometries still on the
 * layer decides when the layer is removed and recycled. While the layer exists it accepts only the
 * geometry type it was created for.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public class GeometryBlinker {

	private static final String TAG = GeometryBlinker.class.getSimpleName();

	private static final int BLINKS = 3;

	private static final int BLINK_DURATION = 300;

	private final MapViewBase mapView;

	private final MapComponent mapComponent;

	/**
	 * Number of geometries added to the layer but not yet removed; the layer is kept while this is
	 * above zero.
	 */
	private int currentlyBlinkingGeometries = 0;

	/**
	 * Null while nothing blinks; its geometry type is fixed by the first geometry that created it.
	 */
	private MemoryMapLayer<Geometry, Object> blinkLayer;

	public static final String GEOMETRY_TABLE = "blinkTableName";

	public static final String GEOMETRY_PKUID = "blinkPkUid";

	public GeometryBlinker(MapViewBase mapView) {
		this.mapView = mapView;
		this.mapComponent = mapView.getMapComponent();
	}

	/**
	 * Loads the geometry in the selected map CRS on a background thread, then blinks it on the
	 * main thread; a null result is ignored.
	 */
	public void blink(final String tableName, final long pkUid) {
		new AsyncTask<Void, Void, Geometry>() {

			@Override
			protected Geometry doInBackground(Void... params) {
				return AMLDatabase.getInstance().getGeometry(tableName, pkUid,
						AppProperties.getInstance().getSelectedMapCrs());
			}

			@Override
			protected void onPostExecute(Geometry result) {
				blink(result);
			}

		}.execute();

	}

	public synchronized void blink(Geometry geometry) {
		if (geometry == null) {
			return;
		}

		GeometryType geometryType = JtsGeometryHelper.getGeometryType(geometry);

		if (this.blinkLayer == null) {
			this.blinkLayer = this.mapView.getTemporalLayers().addMemoryLayer(
					geometryType,
					SelectionStyleHolder.getSelectionSymbolizerFor(
							this.mapView.getContext(), geometryType));
		} else if (!geometryType.equals(this.blinkLayer.getGeometryType())) {
			return; // do not blink more than one geometry type at once
		}

		currentlyBlinkingGeometries++;
		blinkLayer.addGeometry(geometry);
		this.mapView.invalidate();

		new BlinkGeometryTask().execute(geometry);
	}

	private synchronized void stopBlinking(Geometry geometry) {
		this.blinkLayer.remove(geometry);
		this.mapView.invalidate();

		--currentlyBlinkingGeometries;
		// When the last geometry is gone the layer is detached and recycled, so the next blink
		// builds a fresh layer for its own type.
		if (currentlyBlinkingGeometries == 0 && this.blinkLayer != null) {
			this.mapView.getTemporalLayers().removeLayer(this.blinkLayer);
			this.blinkLayer.recycle();
			this.blinkLayer = null;
		}
	}

	private class BlinkGeometryTask extends AsyncTask<Geometry, Void, Geometry> {

		@Override
		protected Geometry doInBackground(Geometry... params) {
			Geometry geometry = params[0];

			// Starts hidden; 2 * 3 + 1 = 7 toggles, one every 300 ms, leave the layer visible
			// after about 2.1 s.
			blinkLayer.setVisible(false);

			for (int i = 0; i < (2 * BLINKS + 1); ++i) {
				try {
					Thread.sleep(BLINK_DURATION);
					blinkLayer.setVisible(!blinkLayer.isVisible());
					mapComponent.invalidateMapView();
				} catch (InterruptedException e) {
					Log.w(TAG, "Interrupted blinking");
					break;
				}
			}

			// Forces visibility back on in case an interruption ended the loop partway.
			blinkLayer.setVisible(true);

			return geometry;
		}

		@Override
		protected void onPreExecute() {
			// Requires the map view's context to be an Activity, since it is cast directly.
			ScreenOrientationHelper
					.lockScreenOrientation((Activity) mapView.getContext());
		}

		@Override
		protected void onPostExecute(Geometry result) {
			ScreenOrientationHelper
					.unlockScreenOrientation((Activity) mapView.getContext());

			stopBlinking(result);
		}
	}
}
