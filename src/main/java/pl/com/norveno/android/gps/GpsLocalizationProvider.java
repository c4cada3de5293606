/*
 * Runs GPS reading through a bound background service and tracks its progress in a three-state
 * status. startReading creates a ServiceConnection, sets START_READING and starts a thread that
 * starts and binds the service. When the service connects, it is given the current reader, and the
 * status becomes READING if that reader is configured. stopReading sets STOPPED and unbinds.
 * Configuration queries, dialogs and intents are passed on to the current reader.
 */
package pl.com.norveno.android.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;

public class GpsLocalizationProvider {

    /**
     * STOPPED moves to START_READING in startReading, then to READING once the service connects
     * with a configured reader, and back to STOPPED in stopReading.
     */
    public static enum Status {
      STOPPED, START_READING, READING;
    }

    static final String TAG = GpsLocalizationProvider.class.getSimpleName();
    static final boolean DEBUG = false;

    // Starts the GPS service and binds to it off the calling thread.
    private class GPSServiceStarter extends Thread {
        public GPSServiceStarter() {

        }

        @Override
        public void run() {

            // The same intent is used to start and to bind, so the bound service is the one just
            // started.
            Intent serviceStartIntent = new Intent(ctx, GPSService.class);
            // From Android O, a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(serviceStartIntent);
            } else {
                ctx.startService(serviceStartIntent);
            }

            // BIND_AUTO_CREATE creates the service if it is not running. Callbacks go to
            // mConnection, which startReading assigns before starting this thread.
            ctx.bindService(serviceStartIntent, mConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

        }
    }

    private Context ctx;
    private GPSService gpsService;
    private GpsReader gpsReader;
    private Status status;
    private ServiceConnection mConnection = null;

    public GpsLocalizationProvider(Context ctx, GpsReader gpsReader) {
        this.ctx = ctx;
        this.status = Status.STOPPED;
        this.gpsReader = gpsReader;
    }

    public boolean inReadingStatus() {
        return this.status == Status.READING;
    }

    public boolean inStartReadingStatus() {
        return this.status == Status.START_READING;
    }

    public boolean inStoppedStatus() {
        return this.status == Status.STOPPED;
    }

    private void setStatus(Status status) {
        this.status = status;
    }

    public GpsReader getGpsReader() {
        return gpsReader;
    }

    public void setGpsReader(GpsReader gpsReader) {
        // The previous reader is stopped before it is replaced.
        this.gpsReader.stopReading();
        this.gpsReader = gpsReader;
    }

    public GpsReader.ConfigType getConfigType() {
        return this.gpsReader.getConfigType();
    }
    public boolean isConfigured() {
        return this.gpsReader.isConfigured();
    }

    public AppCompatDialogFragment getConfigDialog(GpsComponentConfigDialogFeedback gpsComponentConfigDialogFeedback) {
        return this.gpsReader.getConfigDialog(ctx, gpsComponentConfigDialogFeedback);
    }

    public Intent getConfigActivityIntent() {
        return gpsReader.getConfigActivityIntent(ctx);
    }

    /**
     * Returns NOT_READING until the service connects and again after it disconnects; otherwise the
     * service reports the state.
     */
    public GpsReaderAdapter.GpsReadingStatus readGpsData() {
        if (this.gpsService == null) {
            return GpsReaderAdapter.GpsReadingStatus.NOT_READING;
        }
        return this.gpsService.isReadingGPS();
    }

    /**
     * Requires a connected service, since gpsService is set only in onServiceConnected.
     */
    public GpsPacketData getLastGpsPacket() {
        return gpsService.getLastGpsPacket();
    }

    public void startReading() {
        synchronized (this) {
            // A restart from START_READING or READING first unbinds the old connection, so only
            // one connection is held.
            if (this.status != Status.STOPPED) {
                stopReading();
            }
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    gpsService = ((GPSService.LocalBinder)service).getService();
                    // With an unconfigured reader the service stays bound but is not started, and
                    // the status remains START_READING.
                    if (gpsReader.isConfigured()) {
                        gpsService.startReading(gpsReader);
                        setStatus(Status.READING);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the service reference is cleared here; the status is left unchanged.
                    gpsService = null;
                }
            };

            GPSServiceStarter starter = new GPSServiceStarter();
            // The status is set before the thread runs, so callers see START_READING at once; the
            // callback may later set READING.
            setStatus(Status.START_READING);
            starter.start();
        }
    }

    public void stopReading() {
        synchronized (this) {
            // The status becomes STOPPED even if unbinding fails below.
            setStatus(Status.STOPPED);
            try {
                if (mConnection != null) {
                    ctx.unbindService(mConnection);
                    mConnection = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid GPS service to stop: " + e.getMessage());
            }
        }
    }
}
