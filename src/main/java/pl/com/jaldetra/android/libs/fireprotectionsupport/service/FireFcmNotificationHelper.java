/*
 * Turns Firebase data messages that carry an address and coordinates into a stored fire record and
 * a custom notification. handleFireNotification parses the data map, saves the fire through
 * FireSettingsPersister and then builds the notification. If FireSyncService is running, the
 * notification shows the fire text; otherwise it shows a play button that starts syncing. Tapping
 * the notification body fires ZoomToExtendBroadcastReceiver, which passes the fire point on as a
 * local broadcast. Tapping the play button fires SwitchOnFireTrackingBroadcastReceiver, which
 * removes the notification, starts the service and asks for a shortcut refresh. Callers should
 * check isFireNotification first, because parsing expects all three keys.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinates;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;

public class FireFcmNotificationHelper {

    public static final String ACTION_UPDATE_SHORTCUT = "mapView:updateFirelogShortcut";
    // Incremented for every fire so each notification keeps its own zoom PendingIntent
    private static int nextRequestCode = 0;
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String FILTER = "switchOnFireTrackBroadcast";

    /**
     * Checks only that the keys are present, not that latitude and longitude parse as numbers, so
     * a true result can still make handleFireNotification throw.
     */
    public static boolean isFireNotification(RemoteMessage remote) {
        Map<String, String> data = remote.getData();
        return data.containsKey(ADDRESS) && data.containsKey(LATITUDE) && data.containsKey(LONGITUDE);
    }

    /**
     * Parsing comes first, so a missing or non-numeric coordinate throws before anything is saved
     * or shown; saving comes before notifying, so listeners woken by the final local broadcast can
     * already read the new fire.
     */
    public static void handleFireNotification(Context context, RemoteMessage remote) {
        FireNotificationCoordinates fireNotificationCoordinates = parseFireMessage(remote.getData());
        saveToPreferences(context, fireNotificationCoordinates);
        notifyAboutNewFire(context, fireNotificationCoordinates);

    }

    /**
     * Builds a zoom PendingIntent first because both notification layouts attach it to the body;
     * the layout and texts then depend on whether FireSyncService is running.
     */
    private static void notifyAboutNewFire(Context context, FireNotificationCoordinates fireNotificationCoordinates) {
        Intent zoomIntent = new Intent(context, ZoomToExtendBroadcastReceiver.class);
        // The point is built with longitude as x and latitude as y, and it is stored under the
        // same key that is used as the action.
        zoomIntent.putExtra("mapView:zoomToFireExtend",
                JtsGeometryHelper.createPoint(fireNotificationCoordinates.getLongitude(), fireNotificationCoordinates.getLatitude()));
        zoomIntent.setAction("mapView:zoomToFireExtend");
        // Pre-incrementing gives request codes 1, 2, 3 and so on. FLAG_UPDATE_CURRENT would
        // otherwise overwrite the extras of an earlier matching intent and make every notification
        // zoom to the latest fire. The counter is static, so it restarts at 1 with a new process.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, ++nextRequestCode, zoomIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (ServiceUtils.isServiceRunning(context, FireSyncService.class)) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.fire_notification);
            view.setInt(R.id.layoutback, "setBackgroundColor", context.getResources().getColor(R.color.notification_background_light));
            view.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
            view.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);
            view.setTextViewText(R.id.tracklogNotificationText, context.getString(R.string.fire_notification));
            view.setTextViewText(R.id.tracklogNotificationTextUpdate, prepareNotificationText(context, fireNotificationCoordinates));
            view.setOnClickPendingIntent(R.id.layoutback, broadcast);
            // API 26 and later use createNotification and older versions use
            // createImportantNotification, with identical arguments in both calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL,
                        context.getString(R.string.fire_notification), prepareNotificationText(context, fireNotificationCoordinates), prepareNotificationText(context, fireNotificationCoordinates),
                        R.drawable.ic_fire_red, null, null, view, false);
            } else {
                NotificationHelper.createImportantNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL,
                        context.getString(R.string.fire_notification), prepareNotificationText(context, fireNotificationCoordinates), prepareNotificationText(context, fireNotificationCoordinates),
                        R.drawable.ic_fire_red, null, null, view, false);
            }

        } else {
            // This branch runs when syncing is off, so the notification uses the disabled-title
            // text with no body texts and adds a play button.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.fire_start_sync_notification);
            view.setImageViewResource(R.id.image, R.drawable.ic_fire_red);
            view.setImageViewResource(R.id.switch_off_tracklog, R.drawable.ic_play);
            view.setInt(R.id.layoutback, "setBackgroundColor", context.getResources().getColor(R.color.notification_background_light));
            view.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
            view.setInt(R.id.tracklogNotificationTextUpdate, "setTextColor", Color.BLACK);
            Intent in = new Intent(context, SwitchOnFireTrackingBroadcastReceiver.class);
            in.setAction(FILTER);

            // A fixed request code 0 and an intent with no extras mean every prompt reuses the
            // same PendingIntent, which is harmless because the receiver needs no data.
            PendingIntent notifyPendingIntent = PendingIntent.getBroadcast(context, 0, in, 0);
            view.setOnClickPendingIntent(R.id.switch_on_tracklog, notifyPendingIntent);
            view.setOnClickPendingIntent(R.id.layoutback, broadcast);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotification(context.getApplicationContext(), NotificationChannels.FIRE_PROTECTION_CHANNEL,
                        context.getString(R.string.fire_notification_disabled), null, null,
                        R.drawable.ic_fire_red, null, null, view, false);
            } else {
                NotificationHelper.createImportantNotification(context.getApplicationContext(), NotificationChannels.FIRE_PROTECTION_CHANNEL,
                        context.getString(R.string.fire_notification_disabled), null, null,
                        R.drawable.ic_fire_red, null, null, view, false);
            }
            // Only this branch asks for a shortcut refresh; the receiver asks again once the user
            // starts syncing.
            updateFirelogShortcut(context);
        }


        // Sent in both branches, so in-app listeners learn of a new fire whether or not the
        // service is running.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fireNotificationReceivedAction"));
    }

    private static void updateFirelogShortcut(Context context) {
        Intent intent = new Intent(FireFcmNotificationHelper.ACTION_UPDATE_SHORTCUT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String prepareNotificationText(Context context, FireNotificationCoordinates fireNotificationCoordinates) {
        // A null or empty address selects the generic text; otherwise the address is put into the
        // format string resource.
        if (StringUtils.isNullOrEmpty(fireNotificationCoordinates.getAddress())) {
            return context.getString(R.string.fire_notification_new_fire_without_address);
        } else {
            return String.format(context.getString(R.string.fire_notification_new_fire_with_address), fireNotificationCoordinates.getAddress());
        }
    }

    private static void saveToPreferences(Context context, FireNotificationCoordinates fireNotificationCoordinates) {
        FireSettingsPersister.setNewFire(context, fireNotificationCoordinates);
    }

    /**
     * The address may be null. Float.parseFloat throws NullPointerException when a coordinate key
     * is missing and NumberFormatException when the value is not numeric.
     */
    private static FireNotificationCoordinates parseFireMessage(Map<String, String> data) {
        return new FireNotificationCoordinates(data.get(ADDRESS),
                Float.parseFloat(data.get(LATITUDE)),
                Float.parseFloat(data.get(LONGITUDE)));
    }


    /**
     * Receives the notification-body tap and turns it into a local "mapView:fireExtend" broadcast,
     * so only this app's components get the point.
     */
    public static class ZoomToExtendBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent extent = new Intent("mapView:fireExtend");
            // Passes the serialized point through unchanged; if the extra is missing, null is
            // passed.
            extent.putExtra("mapView:zoomToFireExtend", intent.getSerializableExtra("mapView:zoomToFireExtend"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(extent);
        }
    }

    public static class SwitchOnFireTrackingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the start-sync prompt so it does not stay visible once tracking is switched
            // on.
            NotificationHelper.deleteNotification(context, NotificationChannels.FIRE_PROTECTION_CHANNEL);
            // From API 26, background starts need startForegroundService, so older versions fall
            // back to startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, FireSyncService.class));
            } else {
                context.startService(new Intent(context, FireSyncService.class));
            }
            // Sends the same shortcut-refresh broadcast the notifier uses, so shortcut state can
            // follow the service start.
            updateFirelogShortcut(context);
        }
    }
}
