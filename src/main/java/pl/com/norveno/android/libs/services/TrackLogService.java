/*
 * Runs as a foreground service that records GPS fixes into a track log database until the user
 * switches it off. onCreate opens the database and picks the track id that every point of this run
 * shares. onStartCommand gets the location manager, enters the foreground and shows a notification
 * with a switch-off button, then asks for GPS updates at the configured interval. Each fix in
 * onLocationChanged becomes a TrackLogItem written to the database. The button's broadcast reaches
 * the nested receiver, which stops the service, and onDestroy then unregisters the location
 * listener.
 */
package pl.com.norveno.android.libs.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dorvoza.Exception;
import pl.com.norveno.android.libs.TrackLogItem;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.tracklog.R;
import pl.com.norveno.android.libs.utils.TrackLogAdvancedHelper;
import pl.com.norveno.android.libs.utils.TrackLogSecurity;

public class TrackLogService extends Service implements LocationListener {

    private static final String TAG = "TrackLogService";

    public static final String ACTION_UPDATE_TRACKLOG_SHORTCUT = "mapView:updateTracklogShortcut";
    public static final String FILTER = "switchOffTrackLogBroadcast";
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int WGS84 = 4326;
    /**
     * Opened in onCreate and left null if that throws; onLocationChanged writes every fix into it,
     * and bound clients reach it through getDatabase.
     */
    TrackLogDatabase database;
    /**
     * Returned to every client from onBind; it only hands back this service instance, so clients
     * in the same process call the service directly.
     */
    IBinder mBinder = new LocalBinder();
    /**
     * Chosen once in onCreate from the database's next track id, so every point recorded while
     * this service lives carries the same track id.
     */
    private int currentTracklogId;
    /**
     * Set by initializeLocationManager during onStartCommand; onDestroy uses it to remove the
     * listener, so it relies on a start having happened first.
     */
    private LocationManager mLocationManager;

    public TrackLogDatabase getDatabase() {
        return database;
    }

    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        database = null;
        try {
            database = new TrackLogDatabase(this);
            currentTracklogId = database.getNextTrackId(TrackLogSettingPersister.getTrackLogDbPath(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    NotificationChannels.TRACKLOG_CHANNEL.toString(), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        NotificationHelper.deleteNotification(this, NotificationChannels.TRACKLOG_CHANNEL);
        Log.e(TAG, "onDestroy");
        // Unregisters this listener so no more fixes are written once the service is gone, then
        // announces the change through ACTION_UPDATE_TRACKLOG_SHORTCUT.
        mLocationManager.removeUpdates(this);
        updateTracklogShortcut();
        super.onDestroy();
    }

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager =
                    (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initializeLocationManager();
        Log.e(TAG, "onStartCommand");
        // Enters the foreground with an empty notification on the tracklog channel first;
        // createNotification then posts the custom layout through NotificationHelper.
        startForeground(NotificationChannels.TRACKLOG_CHANNEL.getChannelID(),
                new NotificationCompat.Builder(this, NotificationChannels.TRACKLOG_CHANNEL.toString()).build());
        createNotification();
        // A minimum distance of 0 means only the configured time interval limits fixes; they
        // arrive on the main thread, since onStartCommand runs there.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                TrackLogSettingPersister.getTimeInterval(this), 0, this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "onLocationChanged: " + location);
        // The database path is read from settings on every fix, so a change to that setting
        // applies from the next point.
        getDatabase().addPoint(TrackLogSettingPersister.getTrackLogDbPath(this), prepareTracklogItem(location));
    }

    /**
     * JTS point with floating precision and SRID 4326, built as x = longitude, y = latitude, z =
     * altitude, so the order is lon/lat, not lat/lon.
     */
    private TrackLogItem prepareTracklogItem(Location location) {
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        double alt = location.getAltitude();
        Point newPoint = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), WGS84).createPoint(new Coordinate(lon, lat, alt));

        String formatedLocalDateTime = getCurrentDateTime();
        TrackLogItem trackLogItem = new TrackLogItem(formatedLocalDateTime, newPoint, lon, lat, alt, currentTracklogId);

        if (location.hasSpeed()) {
            // Location speed is in metres per second, and multiplying by 3.6 gives km/h, e.g. 2.5
            // m/s becomes 9.0 km/h; when speed or bearing is missing, that field is not set here.
            trackLogItem.speed = round(location.getSpeed() * 3.6f, 1);
        }
        if (location.hasBearing()) {
            trackLogItem.bearing = round(location.getBearing(), 1);
        }

        TrackLogAdvancedHelper.fillInAdvancedValues(trackLogItem, location);
        // Runs last, after every field above is filled, so it gets the item in its final state.
        TrackLogSecurity.setHash(trackLogItem);
        return trackLogItem;
    }

    private String getCurrentDateTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.ENGLISH keeps the digits plain ASCII whatever the device locale, and the device's
        // default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat(LOG_DATE_TIME_FORMAT, Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    private static float round(float d, int decimal) {
        // Going through Float.toString keeps the short decimal form, so 12.35f rounds HALF_UP to
        // 12.4; building from the float directly would hold its exact binary value, which can sit
        // just off the decimal and round the other way.
        BigDecimal bd = new BigDecimal(Float.toString(d));
        bd = bd.setScale(decimal, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(TAG, "onStatusChanged: " + provider + ":" + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "onProviderDisabled: " + provider);
        // A disabled GPS neither stops the service nor unregisters updates; the user is only
        // prompted to turn it back on, and fixes resume when the provider returns.
        createServiceStopNotification();
        updateTracklogShortcut();
    }

    private void createServiceStopNotification() {
        // The last argument is the channel importance on API 26 and later, and null below that,
        // where channels do not exist.
        NotificationHelper.createNotification(getApplicationContext(),
                NotificationChannels.TRACKLOG_CHANNEL,
                getString(R.string.gps_is_disable),
                getString(R.string.gps_turn_on_to_make_tracklog_work),
                getString(R.string.gps_turn_on_to_make_tracklog_work),
                R.drawable.ic_tracklog,
                null,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationManager.IMPORTANCE_HIGH : null);
    }

    private void createNotification() {
        // Custom layout whose switch_off_tracklog view fires the broadcast built below.
        RemoteViews remoteViews = new RemoteViews(getBaseContext().getPackageName(), R.layout.tracklog_notification);
        remoteViews.setInt(R.id.layoutback, "setBackgroundColor", getResources().getColor(R.color.notification_background_light));
        remoteViews.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);

        // Explicit intent to the nested receiver with FILTER as its action; the receiver forwards
        // this same intent locally, so in-app listeners for FILTER learn of the stop.
        Intent switchIntent = new Intent(this, SwitchOffTrackLogBroadcastReceiver.class);
        switchIntent.setAction(TrackLogService.FILTER);
        // Request code 0 and the same flags mean a later call with an equal intent returns this
        // same PendingIntent. It is immutable, since API 31 and later require a mutability flag.
        PendingIntent serviceIntent = PendingIntent.getBroadcast(this, 0, switchIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.switch_off_tracklog, serviceIntent);

        NotificationHelper.createNotification(this,
                NotificationChannels.TRACKLOG_CHANNEL,
                getString(R.string.tracklog_works),
                null,
                null,
                R.drawable.ic_tracklog,
                null,
                NotificationCompat.PRIORITY_HIGH,
                remoteViews,
                true);

        updateTracklogShortcut();
    }

    private void updateTracklogShortcut() {
        // Only receivers registered with this process's LocalBroadcastManager get it.
        Intent intent = new Intent(TrackLogService.ACTION_UPDATE_TRACKLOG_SHORTCUT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Static so it can be created without a service instance; it stops the service, forwards the
     * intent it got through the local broadcast manager, and removes the tracklog notification.
     */
    public static class SwitchOffTrackLogBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "SwitchOffTrackLogBroadcastReceiver onReceive");
            // Leads to onDestroy, which removes location updates and sends the shortcut broadcast.
            context.stopService(new Intent(context, TrackLogService.class));
            Context applicationContext = context.getApplicationContext();
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            NotificationHelper.deleteNotification(context, NotificationChannels.TRACKLOG_CHANNEL);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Gives a bound client the service itself, so it can call getDatabase and the other public
         * methods.
         */
        public TrackLogService getServerInstance() {
            return TrackLogService.this;
        }
    }

}
