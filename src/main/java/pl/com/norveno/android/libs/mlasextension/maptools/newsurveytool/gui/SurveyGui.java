/*
 * Facade for the survey screen: it forwards map touches, selection and geometry changes to
 * SurveyPanels and SurveyLayers, and keeps a status notification showing how many points are
 * collected. The constructor creates both parts and posts the notification with a count of zero.
 * updateGeometry refreshes panels, layers and the count together. recycle releases both parts and
 * removes the notification, so it should be the last call.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

public class SurveyGui {
	// we use a string id because it is a unique number.
	private static final int NOTIFICATION = R.string.gps_measurment_notification_title;
	private final String notificationString;
	/**
	 * Set in initNotification from the map view's context and reused for every later notification
	 * update and deletion.
	 */
	Context context;
	private NotificationManager notificationManager;
	private Notification notification;
	private NotificationCompat.Builder notificationBuilder;

	private SurveyPanels surveyPanels;
	private SurveyLayers surveyLayers;

	public SurveyGui(MapViewBase mapview, OperationMode operationMode) {
		surveyPanels = new SurveyPanels(mapview.getContext(), mapview.getInfoPanelManager(), operationMode);
		surveyLayers = new SurveyLayers(mapview, operationMode);

		notificationString = mapview.getResources().getString(R.string.gps_measurment_notification_message);
		// Must run after notificationString is assigned, because initNotification formats that
		// string.
		initNotification(mapview.getContext());
	}

	public void updateSrid(int newSrid) {
		surveyPanels.updateSrid(newSrid);
	}

	public void updateOperationMode(OperationMode operationMode) {
		surveyLayers.updateOperationMode(operationMode);
		surveyPanels.updateOperationMode(operationMode);
	}

	public Integer searchVertexIndex(float x, float y) {
		return surveyLayers.searchVertexIndex(x, y);
	}

	public Pair<Integer, Coordinate> getBetweenPoint(float x, float y) {
		return surveyLayers.getBetweenPoint(x, y);
	}

	public void showBetweenPointsLayer(boolean bool) {
		surveyLayers.showBetweenPointsLayer(bool);
	}

	public void setSelectedPoint(Integer selectedIndex) {
		surveyLayers.setSelectedPoint(selectedIndex);
		// Layers are updated first because the panel reads the selected coordinate back from the
		// layers.
		surveyPanels.setSelectedPoint(surveyLayers.getSelectedCoordinate());
	}

	public void updateGeometry(Coordinate[] recentCoords) {
		surveyPanels.updateGeometry(recentCoords);
		surveyLayers.updateGeometry(recentCoords);
		// The count shown is recentCoords.length, so five coordinates post the message formatted
		// with 5; recentCoords must not be null.
		updateNotification(recentCoords);
	}

	public void drawIntersegmentsLengths(Context acontext, MapViewSettings mapViewSettings, Canvas canvas) {
		surveyLayers.drawIntersegmentsLengths(acontext, mapViewSettings, canvas);
	}

	public void markGeometryError(Coordinate p) {
		surveyLayers.markGeometryError(p);
	}

	private void showNotification() {
		notificationManager.notify(NOTIFICATION, notification);
	}

	private void initNotification(Context context) {
		this.context = context;
		// The initial count is zero because no geometry has been reported yet.
		String message = String.format(notificationString, "0");
		NotificationHelper.createNotification(context, NotificationChannels.SURVEY_CHANNEL, NOTIFICATION, message, NOTIFICATION, R.drawable.ic_stat_notify, null);
	}

	private void hideNotification() {
		// Deletion targets the survey channel through the application context rather than the
		// numeric notification id.
		NotificationHelper.deleteNotification(context.getApplicationContext(), NotificationChannels.SURVEY_CHANNEL);
	}

	private void updateNotification(Coordinate[] recentCoords) {
		String message = String.format(notificationString, Integer.valueOf(recentCoords.length));
		NotificationHelper.createNotification(context, NotificationChannels.SURVEY_CHANNEL, NOTIFICATION, message, NOTIFICATION, R.drawable.ic_stat_notify, null);
	}

	public void recycle() {
		surveyPanels.recycle();
		surveyLayers.recycle();
		// The notification is removed last; calling updateGeometry after recycle would post it
		// again.
		hideNotification();
	}

}
