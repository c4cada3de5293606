/*
 * Turns the shared GPS component's packet stream into survey points for a listener in one of three
 * request modes: a single point, an averaged point built from several throttled packets, or
 * continuous points spaced by a time interval. Each packet arrives through onDataChanged, which
 * refreshes the point count and interval from settings and drops invalid packets and those that
 * fail the reference-system check. It then routes the rest by the current mode. A null mode means
 * no request is pending and packets are discarded. Request state can be kept across recreation
 * through a Bundle, and recycle detaches from the GPS component.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.os.Bundle;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.rangefinder.SurveyToolState;

public class SurveyGpsComponent implements PropertyChangeListener, GpsMapComponent.GpsDataChangedListener {

	/**
	 * A null surveySourceGpsMode stands for no active request. SINGLE and AVERAGED clear
	 * themselves after emitting, while CONTINUOUS runs until cancelled.
	 */
	private enum GpsComponentMode {
		SINGLE,
		AVERAGED,
		CONTINUOUS
	}

	private static final String GPS_COMPONENT_MODE_KEY = "gpsComponentModeKey";
	private static final String INTERVAL_COUNTER_KEY = "intervalCounterKey";
	private static final String AVERAGED_COUNTER_KEY = "averagedCounterKey";
	private static final String AVERAGED_PAUSED_STATE_KEY = "averagedPausedStateKey";

	private IntervalPoint intervalGpsPoint = null;
	private AveragedPoints averagedPoints = null;
	/**
	 * Set by pauseAveraging. While it is true the gathered points are kept but the mode is null,
	 * so no packet is added.
	 */
	private boolean isAveragingPaused = false;

	private GpsComponentMode surveySourceGpsMode = null;
	private GpsMapComponent gpsMapComponent = MapComponent.getInstance().getGpsComponent();
	/**
	 * Target number of points for an averaged measurement, reread from settings on every packet.
	 */
	private int pointsAveraged;
	/**
	 * Minimum spacing between accepted points in milliseconds; it stays 0 until updateProperties
	 * first runs.
	 */
	private int pointFromGpsInterval;
	private int returnSrid;

	private SurveyGpsComponentListener listener;

	public interface SurveyGpsComponentListener {
		void onNewPoint(SurveyCoordinateWithMeta newPoint, boolean showFeedback);

		void onGpsStateChange(SurveyToolState toolState);

		void hapticNotify(HapticFeedback.NotificationEvents event);

		void averagedPointsUpdate(int pointsNumber, int pointsAveraged);
	}

	/**
	 * Registers for property changes and data callbacks on the shared GPS component; recycle
	 * undoes both and stops the component.
	 */
	public SurveyGpsComponent(SurveyGpsComponentListener listener, int targetSrid) {
		gpsMapComponent.startComponent(MapComponent.getInstance().getAppContext());
		gpsMapComponent.addPropertyChangeListener(this);
		gpsMapComponent.registerGpsDataChangedListener(this);
		this.returnSrid = targetSrid;
		this.listener = listener;
		checkGpsStatus();
	}

	/**
	 * Each key is written only when its state exists, and the paused flag only together with
	 * averaged points. onRestoreInstanceState relies on this through containsKey.
	 */
	public void onSaveInstanceState(Bundle instanceState) {
		if (surveySourceGpsMode != null) {
			instanceState.putString(GPS_COMPONENT_MODE_KEY, surveySourceGpsMode.toString());
		}
		if (intervalGpsPoint != null) {
			instanceState.putParcelable(INTERVAL_COUNTER_KEY, intervalGpsPoint);
		}
		if (averagedPoints != null) {
			instanceState.putParcelable(AVERAGED_COUNTER_KEY, averagedPoints);
			instanceState.putBoolean(AVERAGED_PAUSED_STATE_KEY, isAveragingPaused);
		}
	}

	/**
	 * The averaged block runs before the mode so the restored paused flag can decide whether the
	 * mode is reapplied. A paused session comes back with its points but no mode, ready for
	 * resumeAveraging.
	 */
	public void onRestoreInstanceState(Bundle instanceState) {
		if (instanceState.containsKey(INTERVAL_COUNTER_KEY)) {
			intervalGpsPoint = instanceState.getParcelable(INTERVAL_COUNTER_KEY);
		}
		if (instanceState.containsKey(AVERAGED_COUNTER_KEY)) {
			averagedPoints = instanceState.getParcelable(AVERAGED_COUNTER_KEY);
			isAveragingPaused = instanceState.getBoolean(AVERAGED_PAUSED_STATE_KEY);
		}
		if (instanceState.containsKey(GPS_COMPONENT_MODE_KEY)) {
			if (!isAveragingPaused) {
				surveySourceGpsMode = GpsComponentMode.valueOf(instanceState.getString(GPS_COMPONENT_MODE_KEY));
			}
		}
	}

	/**
	 * Affects only later transforms. Averaged points are stored in WGS84, so a pending average is
	 * still produced in the new srid.
	 */
	public void updateReturnSrid(int srid) {
		this.returnSrid = srid;
	}

	public void requestSinglePoint() {
		surveySourceGpsMode = GpsComponentMode.SINGLE;
	}

	public void requestAveragedPoint() {
		surveySourceGpsMode = GpsComponentMode.AVERAGED;
	}

	/**
	 * Finishes an averaged measurement early with whatever has been gathered, even a single point,
	 * then clears all request state. Returns null when nothing was collected.
	 */
	public SurveyCoordinateWithMeta cancelAveragedRequest() {
		if (averagedPoints != null) {
			SurveyCoordinateWithMeta newPoint = averagedPoints.getAveragePoint(returnSrid);
			cancelAllRequests();
			return newPoint;
		}
		return null;
	}

	public void requestContinuousPoints() {
		surveySourceGpsMode = GpsComponentMode.CONTINUOUS;
	}

	/**
	 * Clearing the mode stops packets from being added while averagedPoints is kept.
	 * resumeAveraging restores the AVERAGED mode, and collection continues from the stored count.
	 */
	public void pauseAveraging() {
		isAveragingPaused = true;
		surveySourceGpsMode = null;
	}

	public void resumeAveraging() {
		isAveragingPaused = false;
		requestAveragedPoint();
	}

	public boolean canResumeAveraging() {
		return averagedPoints != null && isAveragingPaused;
	}

	/**
	 * Drops every pending request and collected point; packets are then ignored until a new
	 * request.
	 */
	public void cancelAllRequests() {
		surveySourceGpsMode = null;
		intervalGpsPoint = null;
		averagedPoints = null;
	}

	private int getMeasurementPointsToAverage() {
		return GpsQualityProperties.getGpsAvgPoints(MapComponent.getInstance().getAppContext());
	}

	private int getMeasurementIntervalTime() {
		return GpsQualityProperties.getGpsInterval(MapComponent.getInstance().getAppContext());
	}

	public void recycle() {
		cancelAllRequests();
		gpsMapComponent.stopComponent();
		gpsMapComponent.removePropertyChangeListener(this);
		gpsMapComponent.unregisterGpsDataChangedListener(this);
	}

	public void checkGpsStatus() {
		// Only warns the user; pending requests are left as they are.
		if (!isLocalizationEnabled()) {
			Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_localization_disabled, Toast.LENGTH_LONG)
					.show();
		}
	}

	public boolean isLocalizationEnabled() {
		// Reports disabled when there is no GPS component.
		return gpsMapComponent != null ? gpsMapComponent.isLocalizationEnabled() : false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the localizationEnabled property is handled. The listener gets CONNECTED or
		// DISCONNECTED from the current state, not from the event value.
		if (event.getPropertyName().equals("localizationEnabled")) {
			checkGpsStatus();
			listener.onGpsStateChange(isLocalizationEnabled() ? SurveyToolState.CONNECTED : SurveyToolState.DISCONNECTED);
		}
	}

	@Override
	public void onDataChanged(GpsMapComponent gps) {
		GpsPacketData gpsData = gps.getLastGpsPacket();
		// Settings are refreshed before the validity check, so a changed point count or interval
		// takes effect on the next packet of any kind.
		updateProperties();
		if (gpsData != null && gpsData.isValid) {
			Coordinate coordinateGPS = new Coordinate(gpsData.longitude, gpsData.latitude);
			// Packets are routed only when the WGS84 coordinate passes the compatibility check for
			// returnSrid; the rest are dropped in every mode.
			if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(coordinateGPS, SpatialReferenceSystem.WGS84.srid, returnSrid)) {
				newGpsPacket(gpsData);
			}
		}
	}

	private void newGpsPacket(GpsPacketData gpsData) {
		if (surveySourceGpsMode == null) {
			return;
		}
		switch (surveySourceGpsMode) {
			// The first accepted packet is emitted without feedback and the request ends.
			case SINGLE:
				listener.onNewPoint(prepareCoordinateWithMeta(gpsData), false);
				cancelAllRequests();
				break;
			case CONTINUOUS:
				newIntervalPoint(gpsData);
				break;
			case AVERAGED:
				newAveragedPoint(gpsData);
				break;
		}
	}

	/**
	 * Unlike the AveragedPoints version, this transforms to returnSrid at once, since the point is
	 * emitted directly.
	 */
	private SurveyCoordinateWithMeta prepareCoordinateWithMeta(GpsPacketData data) {
		SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, returnSrid);
		Coordinate point = srsTransformation.getTransformation().transform(new Coordinate(data.longitude, data.latitude));

		SurveyCoordinateWithMeta surveyCoordinateWithMeta = new SurveyCoordinateWithMeta(point, returnSrid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.GPS);

		if (data.accuracy instanceof RMSAccuracy) {
			float vrms = (float) ((RMSAccuracy) data.accuracy).getVRMS();
			float hrms = (float) ((RMSAccuracy) data.accuracy).getHRMS();

			surveyCoordinateWithMeta.setVrms(vrms);
			surveyCoordinateWithMeta.setHrms(hrms);
		}
		float pdop = (float) data.accuracy.getValueInPdop();

		surveyCoordinateWithMeta.setPdop(pdop);
		surveyCoordinateWithMeta.setHeightAboveSeaLevel((float) data.altitude);
		if (data.state != null && data.state.exactState != null) {
			surveyCoordinateWithMeta.setGpsStatus(data.state.exactState);
		}

		int fixed = 0;
		for (Satellite s : data.deviceSats) {
			if (s.inFix) {
				fixed++;
			}
		}
		surveyCoordinateWithMeta.setFixedSats(fixed);
		surveyCoordinateWithMeta.setHeightOfGeoid((float) data.ondulation);

		return surveyCoordinateWithMeta;
	}

	private void newIntervalPoint(GpsPacketData gpsData) {
		SRSTransformation srsTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, returnSrid);
		// The first packet is emitted at once; later ones only when the interval has passed since
		// the last emitted packet's time. With a 5 s setting (5000 ms) and a last time of 10000, a
		// packet at wall time 14000 is skipped. One at 15000 is emitted and becomes the new
		// reference.
		if (intervalGpsPoint == null) {
			intervalGpsPoint = new IntervalPoint(srsTransformation.getTransformation().transform(new Coordinate(gpsData.longitude, gpsData.latitude)),
					gpsData.locationTime);
			listener.onNewPoint(prepareCoordinateWithMeta(gpsData), true);
		} else if (System.currentTimeMillis() - intervalGpsPoint.timeOfLastPoint >= pointFromGpsInterval) {
			intervalGpsPoint = new IntervalPoint(srsTransformation.getTransformation().transform(new Coordinate(gpsData.longitude, gpsData.latitude)),
					gpsData.locationTime);
			listener.onNewPoint(prepareCoordinateWithMeta(gpsData), true);
		}
	}

	/**
	 * True only when at least two points have been collected.
	 */
	public boolean enoughPointsToAverage() {
		return averagedPoints != null && averagedPoints.getNumberOfPoints() >= 2;
	}

	/**
	 * The first packet creates the collection with one point; later packets are added only when
	 * the interval has passed since the last added one. Reaching exactly the configured count
	 * emits the average. Going past it also emits, but shows a toast too: for example, with 5
	 * points held and the setting lowered to 3, the next add makes 6.
	 */
	private void newAveragedPoint(GpsPacketData gpsData) {
		if (averagedPoints == null) {
			averagedPoints = new AveragedPoints(gpsData);
			listener.hapticNotify(HapticFeedback.NotificationEvents.NEW_AVERAGED_POINT);
		} else {
			if (System.currentTimeMillis() - averagedPoints.getTimeOfLastPoint() >= pointFromGpsInterval) {
				averagedPoints.addPoint(gpsData);
				if (averagedPoints.getNumberOfPoints() == pointsAveraged) {
					addAveragedPoint();
				} else if (averagedPoints.getNumberOfPoints() >= pointsAveraged) {
					addAveragedPoint();
					Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_averaged_vertex_inserted, Toast.LENGTH_LONG)
							.show();
				} else {
					listener.hapticNotify(HapticFeedback.NotificationEvents.NEW_AVERAGED_POINT);
				}
			}
		}
		// After an emission averagedPoints is null, so the listener is told the count is complete,
		// for example 5 of 5.
		if (averagedPoints != null) {
			listener.averagedPointsUpdate(averagedPoints.getNumberOfPoints(), pointsAveraged);
		} else {
			listener.averagedPointsUpdate(pointsAveraged, pointsAveraged);
		}
	}

	/**
	 * Emits the average in returnSrid, then clears all state so no further packets join this
	 * measurement.
	 */
	private void addAveragedPoint() {
		listener.onNewPoint(averagedPoints.getAveragePoint(returnSrid), false);
		averagedPoints = null;
		cancelAllRequests();
	}

	/**
	 * Start and stop notifications need no action here.
	 */
	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onStopUpdatingGps() {
	}

	private void updateProperties() {
		pointsAveraged = getMeasurementPointsToAverage();
		// The interval setting is in seconds and is stored in milliseconds, so 3 becomes 3000.
		pointFromGpsInterval = getMeasurementIntervalTime() * 1000;
	}
}
