/*
 * Wraps a native RTK positioning server held through a pointer, _srvPtr, which InitializeSrv
 * creates and DestroySrv releases. Start builds a connection string and a server config from
 * stored preferences, either NTRIP or direct IP, and passes them to the native side. Other calls
 * query or feed the running server, such as its state, base satellites or a manual position. Most
 * wrappers check that the pointer is positive and return a neutral value otherwise, so
 * InitializeSrv must succeed before any of them has an effect.
 */
package pl.com.norveno.android.libs.rtk;

import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtklibManager {

    private static final String TAG = RtklibManager.class.getSimpleName();
    /**
     * Zero means no native server; a positive value means one exists.
     */
    private long _srvPtr = 0;

    /**
     * Bit flags for a satellite mask that can be combined with OR, e.g. SYS_GPS | SYS_GLO = 0x05.
     */
    public static final int SYS_NONE = 0x00; 		/* navigation system: none */
    public static final int SYS_GPS = 0x01; 		/* navigation system: GPS */
    public static final int SYS_SBS = 0x02; 		/* navigation system: SBAS */
    public static final int SYS_GLO = 0x04; 		/* navigation system: GLONASS */
    public static final int SYS_GAL = 0x08; 		/* navigation system: Galileo */
    public static final int SYS_QZS = 0x10; 		/* navigation system: QZSS */
    public static final int SYS_CMP = 0x20; 		/* navigation system: BeiDou */
    public static final int SYS_ALL = 0xFF;		/* navigation system: all */

    private native long InitializeNative();

    private native void DestroyNative(long srvPtr);

    private native int StartNative(long srvPtr, String ntripString, RtkServerConfig serverConfig, RtkSignalConfig signalConfig);

    private native int StopNative(long srvPtr);

    private native int UpdateStateNative(long srvPtr, RtkState state);

    private native int GetNumberOfSatelitesNative(long srvPtr, int type);

    private native int GetServerStateNative(long srvPtr);

    private native void ManuallyUpdatePositionNative(long srvPtr, double lat, double lon, double alt);

    private native void startLoggingRoverData(String path);

    private native void stopLoggingRoverData();

    private native void SetMeasureModeNative(long srvPtr, int mode);

    static {
        try {
            System.loadLibrary("taxusrtk");
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
            throw new IllegalStateException("Cannot load native library taxusrtk!");
        }
    }

    /**
     * Calling it again while a server exists keeps the existing one; a non-positive pointer from
     * the native side counts as failure.
     */
    public boolean InitializeSrv() {
        if (_srvPtr > 0)
            return true;
        _srvPtr = InitializeNative();
        if (_srvPtr <= 0)
            return false;
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        DestroySrv();
        super.finalize();
    }

    /**
     * Resetting the pointer to 0 means a second call does nothing.
     */
    public void DestroySrv() {
        if (_srvPtr > 0)
            DestroyNative(_srvPtr);
        _srvPtr = 0;
    }

    public int Stop() {
        if (_srvPtr > 0)
            return StopNative(_srvPtr);
        return 0;
    }

    /**
     * Returns false when NTRIP is selected but no mountpoint service can be deserialized, and also
     * when no server has been initialized.
     */
    public boolean Start(int measureMode, SupportedDevices roverRtkId, int satMask, boolean rtkLogging) {

        // Prepare parameters -------------------------------------------------
        int connectionMode = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", RtkServerConfig.BASE_STATION_CONNECTION_NONE);
        String connectionString;

        RtkServerConfig opts;
        if (connectionMode == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP) {
            connectionString = getNTripConnectionString();
            NTripService service = getServiceFromPrefs();
            if (service == null) {
                return false;
            }

            opts = new RtkServerConfig(connectionMode, measureMode, roverRtkId.getRtkId(),
                    service.getProtocol().getMajorVersion(), service.needsPosition(), rtkLogging ? 1 : 0, satMask);
        }
        else {
            connectionString = getDirectIPConnectionString();
            opts = new RtkServerConfig(connectionMode, measureMode, roverRtkId.getRtkId(), rtkLogging ? 1 : 0, satMask);
        }

        // Execute ------------------------------------------------------------
        int result = 0;
        if (_srvPtr > 0){
            // Up to five start attempts 200 ms apart, rereading the signal option each time; the
            // first positive result returns true.
            for (int i = 0; i < 5; ++i) {
                // Logs only the part after the last '@', so "u:p@host:2101/MNT" is logged as
                // "host:2101/MNT"; a direct-IP string has no '@', so lastIndexOf gives -1 and the
                // whole string is logged.
                Log.d(TAG, "Connection string: " + connectionString.substring(connectionString.lastIndexOf('@') + 1));
                RtkSignalConfig signals = RtkSignalConfig.getRtkSignalConfigOption(
                        GpsProperties.getInstance().getIntPreference("rtkSignalMaskOption"));
                result = StartNative(_srvPtr, connectionString, opts, signals);
                if (result > 0)
                    return true;
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        }

        return result > 0;
    }

    /**
     * Null means the stored mountpoint string could not be deserialized, and Start treats that as
     * failure.
     */
    private NTripService getServiceFromPrefs() {
        String knownMountpoints = GpsProperties.getInstance().getPreference("rtkMountpoint");
        NTripService service = NTripService.deserialize(knownMountpoints);
        return service;
    }


    /**
     * Format is user:password@address:port/code; without a service the code is empty, e.g.
     * "u:p@host:2101/".
     */
    private String getNTripConnectionString() {
        String user = GpsProperties.getInstance().getPreference("rtkUser");
        String password = GpsProperties.getInstance().getPreference("rtkPassword");
        String ip = GpsProperties.getInstance().getPreference("rtkAddress");
        String port = GpsProperties.getInstance().getPreference("rtkPort");
        String knownMountpoints = GpsProperties.getInstance().getPreference("rtkMountpoint");
        NTripService service = NTripService.deserialize(knownMountpoints);
        String code = "";
        if (service != null) {
            code = service.getCode();
        }
        String connectionString = String.format(Locale.getDefault(), "%s:%s@%s:%s/%s", user, password, ip, port, code);
        return connectionString;
    }

    private String getDirectIPConnectionString() {
        String ip = GpsProperties.getInstance().getPreference("rtkAddress");
        String port = GpsProperties.getInstance().getPreference("rtkPort");
        String connectionString = String.format(Locale.getDefault(), "%s:%s", ip, port);
        return connectionString;
    }

    public int GetNumberOfBaseSatelites() {
        int result = 0;
        if (_srvPtr > 0)
            result = GetNumberOfSatelitesNative(_srvPtr, 1);
        return result;
    }

    /**
     * The server counts as running only when the native state equals 1.
     */
    public boolean IsRunning() {
        if (_srvPtr == 0)
            return false;
        return GetServerStateNative(_srvPtr) == 1;
    }

    /**
     * Never returns null: when there is no server or the native update fails, the caller gets a
     * fresh default RtkState.
     */
    public RtkState GetState() {

        if (_srvPtr > 0) {
            RtkState state = new RtkState();
            int result = UpdateStateNative(_srvPtr, state);
            if (result > 0) {
                return state;
            }
        }
        return new RtkState();
    }

    public void manuallyUpdateState(double lat, double lon, double alt) {
        if (_srvPtr > 0)
            ManuallyUpdatePositionNative(_srvPtr, lat, lon, alt);
    }

    /** Sets measure mode for Rover RTK.
     * @param mode mode to be set
     */
    public void SetMeasureMode(PositioningMode mode) {
        SetMeasureModeNative(_srvPtr, mode.ordinal());
    }
}
