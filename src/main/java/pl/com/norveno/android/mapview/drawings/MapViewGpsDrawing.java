/*
 * Draws the current GPS position on the map canvas. Each drawOnCanvas call reads the last packet
 * from the map component's GPS component and checks whether it can be drawn. It projects a
 * drawable fix from WGS84 longitude and latitude into the selected map CRS, then caches the
 * projected point, its accuracy and its fix time. updateMapCrs keeps the transform in step with
 * AppProperties and must run before each projection. While the current fix is invalid, the cached
 * position is still drawn in red until it is more than 10 seconds old. A toast about a fix outside
 * the map's reference system is shown once, and the flag behind it is cleared when localization is
 * disabled or the selected map changes.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Class helping to draw GPS position arrow
 * 
 */
public class MapViewGpsDrawing implements MapViewDrawing {
	final static boolean DEBUG = false;
	final static String TAG = "MapViewGpsDrawing";

	private Paint validLocationPaint;

	private Paint invalidLocationPaint;

	private Paint validAccuracyFillPaint;

	private Paint accuracyStrokePaint;

	private Paint invalidAccuracyFillPaint;

	private Paint invalidAccuracyStrokePaint;

	private Paint arrowStrokePaint;

	/**
	 * Radius of the position dot in pixels, 4dp converted at construction; it is also the unit of
	 * length for the bearing arrow's geometry.
	 */
	private float dipGpsCircleRadius;

	/**
	 * Last accepted position in map CRS coordinates; it persists across frames so a position can
	 * still be shown while the current packet is not eligible.
	 */
	private MapPoint lastLocation = null;
	private GpsAccuracy lastLocationAccuracy = null;
	private Long lastLocationTime = null;

	private SRSTransformation srsTransform;

	private int currentMapCrs;

	private MapView mapView;

	/**
	 * Maximum age in milliseconds of lastLocationTime, measured against the wall clock at draw
	 * time.
	 */
	private static final long LAST_LOCATION_EXPIRE_TIME = 10000L; // 10s

	private static final int INVALID_LOCATION_COLOR = Color.RED;
	private static final int VALID_LOCATION_COLOR = Color
			.parseColor("#00A000");
	private static final int VALID_ACCURACY_COLOR = Color.CYAN;
	private static final int ARROW_STROKE_COLOR = Color.YELLOW;

	/**
	 * Map id that the warning flag below refers to; -1 until updateMapCrs first reads the selected
	 * map.
	 */
	private int incompatibleMapId = -1;
	private boolean incompatibleSridMsgShown = false;

	public MapViewGpsDrawing(MapView mapView) {
		this.mapView = mapView;
		prepareMapViewRelatedProperties(mapView);
	}

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		boolean isEnabled = mapComponent.getGpsComponent()
				.isLocalizationEnabled();
		// Clearing the flag lets the out-of-reference-system warning appear again after
		// localization is switched back on.
		if (!isEnabled) {
			incompatibleSridMsgShown = false;
		}

		return isEnabled;

	}

	@Override
	public void drawOnCanvas(final Canvas canvas, final MapComponent mapComponent) {

		GpsPacketData lastGpsPacket = mapComponent.getGpsComponent()
				.getLastGpsPacket();

		if (lastGpsPacket != null) {

			boolean isLocationValid = GpsPacketValidator
					.isEligibleForDrawing(lastGpsPacket);

			// Runs before the projection so that srsTransform targets the currently selected map
			// CRS.
			updateMapCrs();

			if (isLocationValid) {
				Coordinate wgs84Coordinate = new Coordinate(
						lastGpsPacket.longitude, lastGpsPacket.latitude);
				// A fix outside the target reference system leaves the cached location, accuracy
				// and time untouched and only triggers the one-time warning.
				if (ReferenceSystemCompatibility
						.checkIfPointFitsReferenceSystem(wgs84Coordinate,
								SpatialReferenceSystem.WGS84.srid,
								srsTransform.getDstSRID())) {
					lastLocation = srsTransform.transform(new MapPoint(
							lastGpsPacket.longitude, lastGpsPacket.latitude));

					lastLocationAccuracy = lastGpsPacket.accuracy;
					lastLocationTime = lastGpsPacket.locationTime;
				} else {
					showIncompatibleSrid();
				}
			}

			// A null time means no fix was ever accepted and counts as expired. Otherwise, with
			// lastLocationTime 1000 and now 12000, the age is 11000 > 10000, so it is expired.
			boolean isLastLocationExpired = lastLocationTime == null;
			if (!isLastLocationExpired)
				isLastLocationExpired = new Date().getTime()
						- lastLocationTime > LAST_LOCATION_EXPIRE_TIME;

			// drop the stored position once it is stale and the current fix is invalid
			if (isLastLocationExpired && !isLocationValid) {
				lastLocation = null;
				lastLocationAccuracy = null;
			}

			if (lastLocation != null) {

				MapViewSettings mapViewSettings = mapComponent
						.getMapViewSettings();
				// Converts the cached map coordinates to screen pixels under the current view
				// settings.
				PointF gpsPointXY = mapViewSettings.screenCoordsFromMapCoords(
						lastLocation.x, lastLocation.y);

				if (isLocationValid && lastLocationAccuracy != null) {
					// Meters are turned into a screen offset and rounded to whole pixels. The fill
					// and stroke switch to red paints when the cached time is expired, which can
					// happen even for a valid packet carrying an old locationTime.
					float gpsAccuracyRadius = (float) Math
							.round(mapViewSettings
									.screenOffsetFromMeterOffset(lastGpsPacket.accuracy
											.getValueInMeters()));

					canvas.drawCircle(gpsPointXY.x, gpsPointXY.y,
							gpsAccuracyRadius,
							!isLastLocationExpired ? validAccuracyFillPaint
									: invalidAccuracyFillPaint);
					canvas.drawCircle(gpsPointXY.x, gpsPointXY.y,
							gpsAccuracyRadius,
							!isLastLocationExpired ? accuracyStrokePaint
									: invalidAccuracyStrokePaint);
				}

				// The dot is green only for a valid, fresh fix. A cached position shown while the
				// packet is invalid is drawn red.
				canvas.drawCircle(gpsPointXY.x, gpsPointXY.y,
						dipGpsCircleRadius,
						isLocationValid && !isLastLocationExpired ? validLocationPaint
								: invalidLocationPaint);

				if (isLocationValid && !isLastLocationExpired) {
					// The arrow needs both bearing and speed, and the speed must be at least 0.5;
					// below that the heading is not drawn.
					if (lastGpsPacket.bearing != null
							&& lastGpsPacket.speed != null
							&& lastGpsPacket.speed >= 0.5f) {
						Path p = prepareBearingArrow(gpsPointXY,
								lastGpsPacket.bearing);
						// The shape is filled with the green location paint first, then outlined
						// in translucent yellow on top.
						canvas.drawPath(p, validLocationPaint);
						canvas.drawPath(p, arrowStrokePaint);
					}
				}
			}
		}
	}

	/**
	 * Shows the toast only while the flag is false, so repeated frames with an out-of-range fix
	 * produce a single message until the flag is reset.
	 */
	private void showIncompatibleSrid() {
		if (!incompatibleSridMsgShown) {
			Toast.makeText(mapView.getContext(),
					R.string.gps_out_of_map_srid_warning, Toast.LENGTH_LONG)
					.show();
			incompatibleSridMsgShown = true;
		}
	}

	/**
	 * Moves distance pixels from start along a compass bearing in screen space, where y grows
	 * downward, so 0 points up and 90 points right. Bearing 90 from (100,100) with distance 10
	 * gives (110,100). The modulo maps -150 to 210.
	 */
	private PointF calculatePoint(PointF start, double brngdegrees,
			float distance) {
		brngdegrees = (brngdegrees + 360) % 360;
		double brngRads = Math.toRadians(brngdegrees);
		double endX = start.x + distance * Math.sin(brngRads);
		double endY = start.y - distance * Math.cos(brngRads);
		return new PointF((float) endX, (float) endY);
	}

	/**
	 * Builds an arrowhead ahead of the dot. With a radius r of 10 px, bearing 0 and origin (0,0):
	 * central is (0,-45), top is (0,-65), left is about (-20,-10.4), right is about (20,-10.4) and
	 * bottom is (0,-20). That gives a tip pointing along the bearing with a notch toward the dot.
	 */
	private Path prepareBearingArrow(PointF pointOfOrigin, float brng) {
		Path p = new Path();
		p.incReserve(5);
		PointF centralPoint = new PointF(pointOfOrigin.x, pointOfOrigin.y);
		centralPoint = calculatePoint(centralPoint, brng,
				4.5f * dipGpsCircleRadius);
		PointF topPoint = calculatePoint(centralPoint, brng, 2f
				* dipGpsCircleRadius);
		PointF leftPoint = calculatePoint(centralPoint, brng - 150, 4f
				* dipGpsCircleRadius);
		PointF bottomPoint = calculatePoint(new PointF(pointOfOrigin.x,
				pointOfOrigin.y), brng, 2f * dipGpsCircleRadius);
		PointF rightPoint = calculatePoint(centralPoint, brng + 150, 4f
				* dipGpsCircleRadius);

		p.moveTo(topPoint.x, topPoint.y);
		p.lineTo(leftPoint.x, leftPoint.y);
		p.lineTo(bottomPoint.x, bottomPoint.y);
		p.lineTo(rightPoint.x, rightPoint.y);
		p.close();
		return p;
	}

	/**
	 * A change of selected map id clears the warning flag. A change of selected CRS rebuilds the
	 * WGS84 transform. An IllegalStateException from AppProperties is logged and leaves the
	 * previous transform and cached CRS in place.
	 */
	private void updateMapCrs() {
		try {
			if (AppProperties.getInstance().getSelectedMapId() != incompatibleMapId) {
				incompatibleSridMsgShown = false;
				incompatibleMapId = AppProperties.getInstance()
						.getSelectedMapId();
			}

			if (currentMapCrs != AppProperties.getInstance()
					.getSelectedMapCrs()) {
				srsTransform = new SRSTransformation(
						SpatialReferenceSystem.WGS84.srid, AppProperties
								.getInstance().getSelectedMapCrs());
				currentMapCrs = AppProperties.getInstance()
						.getSelectedMapCrs();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException while updating CRS: "
					+ e.getMessage());
		}
	}

	/**
	 * Sizes come from dp through the display metrics: 1dp strokes and a 4dp dot. Accuracy paints
	 * are translucent, with alpha 100, 80 or 128 out of 255, so map detail stays visible under the
	 * circle.
	 */
	private void prepareMapViewRelatedProperties(MapViewBase mapView) {
		final DisplayMetrics metrics = mapView.getResources()
				.getDisplayMetrics();
		float dipStrokeWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		dipGpsCircleRadius = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

		validLocationPaint = new Paint();
		validLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		validLocationPaint.setStrokeWidth(dipStrokeWidth);
		validLocationPaint.setColor(VALID_LOCATION_COLOR);
		validLocationPaint.setAntiAlias(true);

		invalidLocationPaint = new Paint();
		invalidLocationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		invalidLocationPaint.setStrokeWidth(dipStrokeWidth);
		invalidLocationPaint.setColor(INVALID_LOCATION_COLOR);
		invalidLocationPaint.setAntiAlias(true);

		validAccuracyFillPaint = new Paint();
		validAccuracyFillPaint.setStyle(Paint.Style.FILL);
		validAccuracyFillPaint.setColor(VALID_ACCURACY_COLOR);
		validAccuracyFillPaint.setAlpha(100);
		accuracyStrokePaint = new Paint();
		accuracyStrokePaint.setStyle(Paint.Style.STROKE);
		accuracyStrokePaint.setAntiAlias(true);
		accuracyStrokePaint.setStrokeWidth(dipStrokeWidth);
		accuracyStrokePaint.setColor(VALID_LOCATION_COLOR);
		accuracyStrokePaint.setAlpha(100);
		invalidAccuracyFillPaint = new Paint();
		invalidAccuracyFillPaint.setStyle(Paint.Style.FILL);
		invalidAccuracyFillPaint.setColor(INVALID_LOCATION_COLOR);
		invalidAccuracyFillPaint.setAlpha(80);
		invalidAccuracyStrokePaint = new Paint();
		invalidAccuracyStrokePaint.setStyle(Paint.Style.STROKE);
		invalidAccuracyStrokePaint.setAntiAlias(true);
		invalidAccuracyStrokePaint.setStrokeWidth(dipStrokeWidth);
		invalidAccuracyStrokePaint.setColor(INVALID_LOCATION_COLOR);
		invalidAccuracyStrokePaint.setAlpha(128);

		arrowStrokePaint = new Paint();
		arrowStrokePaint.setStyle(Paint.Style.STROKE);
		arrowStrokePaint.setAntiAlias(true);
		arrowStrokePaint.setStrokeWidth(dipStrokeWidth);
		arrowStrokePaint.setColor(ARROW_STROKE_COLOR);
		arrowStrokePaint.setAlpha(128);

		// Builds the initial transform from the current map selection at construction.
		updateMapCrs();
	}

	@Override
	public String getTag() {
		return TAG;
	}

}
