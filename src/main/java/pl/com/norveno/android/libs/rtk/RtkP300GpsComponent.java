/*
 * Feeds NMEA sentences from the platform location manager into the shared NMEA parser and keeps an
 * rtklib server running alongside a local UDP loop. startReading registers the NMEA listener on
 * the caller's thread. It then hands connection setup to a single-thread executor, which opens the
 * UDP socket, starts the loop and the reader, and starts rtklib, in that order. Each incoming
 * sentence is trimmed and parsed, and parsed GGA fixes are pushed into rtklib's state. Two fields
 * hold state: state tracks the connection lifecycle that isReading() reports, while positionState
 * decides whether getState and getLastGpsPacketData query rtklib. Callbacks from the loop and the
 * reader end in stopReading(false), which leaves the component INTERRUPTED.
 */
package pl.com.norveno.android.libs.rtk;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.RtkLoopListener;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.parsers.P300NmeaParser;
import pl.com.norveno.android.libs.udp.UdpDataReader;
import pl.com.norveno.android.libs.udp.UdpRtkLoop;
import pl.com.norveno.android.libs.udp.UdpSocketWrapper;
import pl.com.norveno.android.libs.usb.SupportedDevices;

/**
 * GPS component for the P300 device, reading NMEA sentences from the location manager
 * and running rtklib over a local UDP loop.
 */
public class RtkP300GpsComponent extends GpsComponentBaseNmea implements UdpDataReader.UdpDataReadHandler, GpsReaderAdapter, RtkLoopListener {

    private static final String TAG = RtkP300GpsComponent.class.getSimpleName();
    /**
     * Becomes STATE_SEARCHING only after rtklib has started successfully; until then getState
     * returns STATE_NONE and getLastGpsPacketData returns the empty packet.
     */
    protected GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;
    private LocationManager locationManager;
    private GpsStatus.NmeaListener legacyListenerNMEA;
    private OnNmeaMessageListener listenerNMEA;

    protected Context context;
    /**
     * Cleared by the loop and reader callbacks; startRtkLib refuses to start rtklib while it is
     * false.
     */
    protected volatile boolean isReading;
    /**
     * Lifecycle of the UDP/rtklib connection; stopReading tears down only when this is STARTED,
     * and isReading() maps it to a reading status.
     */
    protected volatile State state = State.STOPPED;

    /**
     * Location updates are requested only to keep the GPS provider active so that NMEA sentences
     * keep arriving; every fix delivered here is ignored.
     */
    private LocationListener dummyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    protected final RtklibManager rtkManager = new RtklibManager();

    /**
     * One thread runs every connection setup, so two startReading calls set up one after another
     * rather than at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private UdpRtkLoop udpRtkLoop;
    private UdpDataReader udpDataReader;
    private UdpSocketWrapper udpSocket;

    /**
     * Monitor used only for the timed waits in startRtkLib.
     */
    protected final Object waitForSocketLock = new Object();
    protected static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;


    @Override
    public void startReading() {
        resetNmea();
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Minimum interval of 100 ms and minimum distance of 0 m, so updates are not held back by
        // lack of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, dummyLocationListener);

        // Must run before the addNmeaListener call below, which registers whichever listener
        // matches the SDK level.
        factorNmeaListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.addNmeaListener(listenerNMEA);
        } else {
            locationManager.addNmeaListener(legacyListenerNMEA);
        }
        // Setup runs off the calling thread, so startReading returns before the socket or rtklib
        // is ready.
        executor.execute(prepareConnectionRunnable());
    }

    protected Runnable prepareConnectionRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // Set to STARTED before any setup so that the stopReading call in the catch block
                // actually tears down whatever was created.
                state = State.STARTED;
                isReading = true;

                udpSocket = prepareUdpSocket();
                if (udpSocket != null) {
                    try {
                        udpRtkLoop = new UdpRtkLoop(RtkP300GpsComponent.this, udpSocket);
                        udpDataReader = new UdpDataReader(RtkP300GpsComponent.this);

                        // The loop and the reader are started before rtklib because startRtkLib
                        // waits for both to report that they are running.
                        udpDataReader.start();
                        udpRtkLoop.start();
                        startRtkLib();
                        positionState = GpsComponentState.STATE_SEARCHING;
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
                        e.printStackTrace();
                        stopReading();
                    }
                } else {
                    // Socket creation failed and nothing exists to tear down, so the state is
                    // reset here directly instead of through stopReading.
                    state = State.STOPPED;
                    isReading = false;
                }

            }
        };
    }


    /**
     * Only one of the two listener fields is set, chosen by SDK level, and stopReading removes the
     * same one.
     */
    private void factorNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listenerNMEA = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String nmea, long timestamp) {
                    onDataRead(nmea);
                }
            };
        } else {
            legacyListenerNMEA = new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String nmea) {
                    onDataRead(nmea);
                }
            };
        }
    }

    protected enum State {
        STARTED, STOPPED, INTERRUPTED
    }

    {
        // The instance initializer lifts all StrictMode checks for the thread that constructs the
        // component.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }


    public RtkP300GpsComponent(Context context) {
        this.context = context;
        isReading = false;
    }

    private UdpSocketWrapper prepareUdpSocket() {
        try {
            return new UdpSocketWrapper();
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Initializes the rtklib server, then polls until the UDP loop, the data reader and the
     * isReading flag are all ready, waiting up to 200 ms per attempt for at most five attempts. If
     * initialization, readiness or Start fails, an IOException is thrown for the connection
     * runnable to handle.
     */
    protected synchronized void startRtkLib() throws IOException {
        if (!rtkManager.InitializeSrv()) {
            throw new IOException("Cannot initialize rtklib");
        }

        int waitForLocalSocketCounter = 0;
        // A null loop or reader counts as ready here; the check after the loop rejects nulls.
        while (!((udpRtkLoop == null || udpRtkLoop.isRunning()) && (udpDataReader == null || udpDataReader.isReading()) && isReading)) {
            if(waitForLocalSocketCounter >= WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
                break;
            }
            waitForLocalSocketCounter++;
            try {
                synchronized (waitForSocketLock) {
                    waitForSocketLock.wait(200);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for local socket");
            }
        }

        // A counter at the attempt limit counts as a timeout whatever the other conditions are.
        if (udpRtkLoop == null || udpDataReader == null || !udpRtkLoop.isRunning() || !udpDataReader.isReading() || !isReading || waitForLocalSocketCounter==WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
            throw new IOException("Cannot connect to local socket");
        }

        // The mode's ordinal is what gets passed to rtklib's Start.
        PositioningMode mode = getRtkMeasureModeFromPrefs();
        // If Start fails the server is destroyed and an exception is thrown, so the caller tears
        // down instead of marking the component as searching.
        if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex, getRtkSateliteSystemsFromPrefs(), false)) {
            rtkManager.DestroySrv();
            throw new IOException("Cannot start rtklib");
        }
    }

    /**
     * Stop comes before DestroySrv; this runs from stopReading only while state is STARTED.
     */
    private void stopRtkLib() {
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }


    /**
     * Compares the stored preference with each PositioningMode name; with no match the loop ends
     * at values().length and STATIC is returned, so an unrecognised name yields STATIC.
     */
    protected PositioningMode getRtkMeasureModeFromPrefs() {
        String mod = GpsProperties.getInstance().getPreference("rtkMeasureMode");

        int i;
        for (i = 0; i < PositioningMode.values().length; ++i) {
            if (PositioningMode.values()[i].toString().compareTo(mod) == 0)
                break;
        }
        return i >= PositioningMode.values().length ? PositioningMode.STATIC : PositioningMode.values()[i];
    }

    protected int getRtkSateliteSystemsFromPrefs() {
        // The selected GNSS set is turned by RtkHelper into the int that Start receives.
        return RtkHelper.getRtkSatelliteSystems(GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS"));
    }

    @Override
    public void stopReading() {
        stopReading(true);
    }

    /**
     * setStateToStopped true means a requested stop and ends in STOPPED; false means loss of the
     * link and ends in INTERRUPTED.
     */
    protected synchronized void stopReading(boolean setStateToStopped) {

        // Listeners are removed on every call, even when the early return below skips the rest, so
        // a setup that failed still stops location updates.
        if (locationManager != null) {
            locationManager.removeUpdates(dummyLocationListener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(listenerNMEA);
            } else {
                locationManager.removeNmeaListener(legacyListenerNMEA);
            }
        }
        locationManager = null;

        // Repeated calls, and calls after a setup that never reached STARTED, stop here, so
        // teardown does not run twice when several callbacks fire.
        if (!State.STARTED.equals(state)) {
            return;
        }

        // Cleared first so that getState and getLastGpsPacketData stop querying rtklib while it is
        // being destroyed.
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        stopRtkLib();

        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        if (udpRtkLoop != null) {
            udpRtkLoop.cancel();
            udpRtkLoop = null;
        }

        if (udpDataReader != null) {
            udpDataReader.cancel();
            udpDataReader = null;
        }
        state = setStateToStopped ? State.STOPPED : State.INTERRUPTED;
    }

    @Override
    public GpsReaderAdapter.GpsReadingStatus isReading() {
        switch (state) {
            case STARTED:
                return GpsReadingStatus.READING;
            case INTERRUPTED:
                return GpsReadingStatus.INTERRUPTED;
            default:
                return GpsReadingStatus.NOT_READING;
        }
    }

    @Override
    public void setAppContext(Context context) {
        initNmeaParser(context, new P300NmeaParser(this.context.getResources().getInteger(R.integer.nmea_timeout)));
    }

    @Override
    public GpsComponentState getState() {
        return positionState.equals(GpsComponentState.STATE_SEARCHING) ?
                RtkHelper.componentStateFromRtkState(rtkManager.GetState())
                : GpsComponentState.STATE_NONE;
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        // While searching, the packet is built from the latest parsed NMEA data and then given
        // rtklib's state; otherwise the shared EMPTY_PACKET is returned.
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            final GpsPacketData packet = createPacketDataFromNmea(positionState);
            return RtkHelper.appendRtkDataToState(packet, rtkManager.GetState());
        }
        return GpsPacketData.EMPTY_PACKET;
    }

    @Override
    protected void onGGA(GGA gga) {
        // GGA latitude and longitude arrive in NMEA form and are converted by NmeaHelper before
        // being handed to rtklib together with the altitude.
        double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());
        rtkManager.manuallyUpdateState(lat, lon, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        String user = GpsProperties.getInstance().getPreference("rtkUser");
        String pass = GpsProperties.getInstance().getPreference("rtkPassword");
        String address = GpsProperties.getInstance().getPreference("rtkAddress");
        String port = GpsProperties.getInstance().getPreference("rtkPort");
        String stream = GpsProperties.getInstance().getPreference("rtkMountpoint");

        // The connection type defaults to NONE, which needs no settings. NTRIP needs user,
        // password, address, port and mountpoint all non-empty, and any other type needs only
        // address and port: type 1 with an address but an empty port gives false.
        int connectionType = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", RtkServerConfig.BASE_STATION_CONNECTION_NONE);

        if (RtkServerConfig.BASE_STATION_CONNECTION_NONE == connectionType) {
            return true;
        } else if (connectionType == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP) {
            return !(user.length() <= 0 || pass.length() <= 0 || address.length() <= 0 || port.length() <= 0 || stream.length() <= 0);

        } else {
            return !(address.length() <= 0 || port.length() <= 0);
        }

    }

    @Override
    public void onDataRead(String data) {
        // Trimming removes surrounding whitespace, such as a trailing CR LF, before parsing.
        parseNmeaSentence(data.trim());
    }

    @Override
    public void onReadFinished() {
        // The flag is cleared before calling the synchronized stopReading, which waits for any
        // startRtkLib still running; that wait then sees the flag false and fails.
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onError() {
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onFinishedLoop() {
        isReading = false;
        stopReading(false);
    }
}
