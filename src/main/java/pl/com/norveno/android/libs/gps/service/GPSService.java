/*
 * Runs GPS reading as a foreground service that clients in the same process bind to and drive
 * directly. onCreate puts the service in the foreground with an ongoing notification. A bound
 * client gets the instance through LocalBinder, hands it a GpsReader with startReading, and then
 * polls the reading status and the last packet. Unbinding or destroying the service stops the
 * reader and calls stopSelf, so one bind session covers one reading run.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;

public class GPSService extends Service {
    private static final String TAG = "GPSService";
    private static final boolean DEBUG = false;

    private final IBinder mBinder = new LocalBinder();
    private GpsReader gpsReader;

    public GPSService() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    /**
     * Returns the service object itself, so a client in the same process calls its methods
     * directly without any message passing.
     */
    public class LocalBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }

    @Override
    public void onCreate() {
        startInForeground();
    }

    private void startInForeground() {
        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel; the app name string serves as the channel
        // id here and again in setChannelId below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.app_name));
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        Notification notification = builder
                .setContentInfo(getString(R.string.app_notification_gps_title)).setVibrate(null)
                .setSmallIcon(R.drawable.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.app_notification_gps)))
                .setOngoing(true).setChannelId(getString(R.string.app_name)).setAutoCancel(false).setCategory("msg")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        // Going to the foreground with this ongoing notification at creation lets reading continue
        // while the app is in the background.
        startForeground(4324, notification);
    }

    @Override
    public void onDestroy() {
        stopReading();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding also ends the service, so a client that binds again gets a new instance that
        // has no reader.
        stopReading();
        return super.onUnbind(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so that every getString call, including the notification texts,
        // uses the locale chosen in the app.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    public GpsReaderAdapter.GpsReadingStatus isReadingGPS() {
        // Before any startReading call there is no reader, so the status is reported as not
        // reading.
        if (gpsReader == null) {
            return GpsReaderAdapter.GpsReadingStatus.NOT_READING;
        }
        return gpsReader.isReading();
    }

    public GpsPacketData getLastGpsPacket() {
        return gpsReader.getLastGpsPacketData();
    }


    /**
     * Synchronized with startReading so that a start and a stop cannot interleave on the reader
     * field. The finally block stops the service even when the reader throws.
     */
    private synchronized void stopReading() {
        try {
            if (null != this.gpsReader) {
                this.gpsReader.stopReading();
            }
        } finally {
            stopSelf();
        }
    }

    public synchronized void startReading(final GpsReader gpsReader) {
        if (gpsReader == null)
            throw new IllegalArgumentException("GPSService start reading - Gps Component can not be null");
        this.gpsReader = gpsReader;
        this.gpsReader.startReading();
    }

}
