/*
 * Reads NMEA sentences from a Bluetooth receiver, feeds each GGA position into an rtklib server,
 * and reports rtklib's solution as GPS state and packet data. startReading does the setup on a
 * single background thread: it connects the socket, starts a BluetoothToRtkLoop and a
 * BluetoothDataReader on it, waits for both to run and then starts rtklib. The reader and loop
 * report back through onDataRead, onReadFinished, onError and onFinishedLoop, and the last three
 * clear isReading and tear everything down. state tracks the reading lifecycle, while
 * positionState decides whether rtklib is queried at all.
 */
package pl.com.norveno.android.libs.rtk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.bluetooth.BluetoothDataReader;
import pl.com.norveno.android.libs.bluetooth.BluetoothToRtkLoop;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.usb.SupportedDevices;

class RtkBluetoothGpsComponent extends GpsComponentBaseNmea implements BluetoothDataReader.BluetoothDataReadHandler, GpsReaderAdapter, BluetoothToRtkLoop.BluetoothToRtkLoopListener {

    private static final String TAG = RtkBluetoothGpsComponent.class.getSimpleName();
    /**
     * Number of 200 ms waits allowed in startRtkLib, giving the reader and loop about one second
     * to start.
     */
    private static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

    private BluetoothSocket btSocket;
    /**
     * Only STATE_SEARCHING lets getState and getLastGpsPacketData query rtklib; it is set after
     * startRtkLib succeeds and cleared on stop.
     */
    private GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;
    /**
     * Volatile because it is written on the executor thread and in reader callbacks, and read from
     * isReading() by other callers.
     */
    private volatile State state = State.STOPPED;
    private BluetoothToRtkLoop btLoop;
    private BluetoothDataReader btDataReader;

    private enum State {
        STARTED, STOPPED, INTERRUPTED;
    }

    private final RtklibManager rtkManager;
    private final ExecutorService executor;
    private final Object waitForSocketLock = new Object();
    /**
     * Cleared by each failure callback before stopping, so the wait loop in startRtkLib gives up
     * as soon as the connection ends.
     */
    private volatile boolean isReading;

    public RtkBluetoothGpsComponent() {
        this.rtkManager = new RtklibManager();
        // One worker thread runs the startReading tasks in submission order, so two setups never
        // run at the same time.
        this.executor = Executors.newSingleThreadExecutor();

        // permit all operations for the current thread
        StrictMode.ThreadPolicy.Builder threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll();
        StrictMode.setThreadPolicy(threadPolicy.build());
        isReading = false;

    }

    @Override
    public void startReading() {
        resetNmea();

        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // state becomes STARTED before connecting because stopReading returns early for
                // any other state; this lets the IOException path tear down a half-built
                // connection.
                state = State.STARTED;
                isReading = true;
                String btAddress = GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
                btSocket = BluetoothHelper.getConnectedBluetoothSocket(btAddress);

                // A null socket means no connection was made, so the component returns to STOPPED
                // without touching rtklib.
                if (btSocket != null) {
                    try {
                        btLoop = new BluetoothToRtkLoop(RtkBluetoothGpsComponent.this, btSocket);
                        // read position data from rtk
                        btDataReader = new BluetoothDataReader(btSocket,RtkBluetoothGpsComponent.this);
                        // The reader and loop start before rtklib so that startRtkLib can wait for
                        // both to report running.
                        btDataReader.start();
                        btLoop.start();
                        startRtkLib();

                        positionState = GpsComponentState.STATE_SEARCHING;
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
                        e.printStackTrace();
                        // The public stopReading marks the outcome STOPPED rather than
                        // INTERRUPTED.
                        stopReading();
                    }
                } else{
                    state = State.STOPPED;
                    isReading = false;
                }
            }
        });
    }

    /**
     * Synchronized on this component like stopReading(boolean), so a stop requested during startup
     * waits until this method returns or throws.
     */
    private synchronized void startRtkLib() throws IOException {
        if (!rtkManager.InitializeSrv()) {
            throw new IOException("Cannot initialize rtklib");
        }

        int i = 0;
        // wait until the bluetooth loop and the data reader are running
        while (!((btLoop == null || btLoop.isRunning())
                && (btDataReader == null || btDataReader.isReading())
                && isReading)) {
            // The counter allows at most five 200 ms waits; once i has reached the limit, the
            // check below throws.
            if (i < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
                i++;
            } else {
                break;
            }
            try {
                synchronized (waitForSocketLock) {
                    // Each wait ends after at most 200 ms, or sooner if the lock is notified; an
                    // interrupt is only logged and the loop goes on.
                    waitForSocketLock.wait(200);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for local socket");
            }
        }

        if (btLoop == null || btDataReader == null
                || !btLoop.isRunning() || !btDataReader.isReading()
                || !isReading || i == WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
            throw new IOException("Cannot connect to local socket");
        }
        // The ordinal of the mode is what rtklib receives, so reordering PositioningMode changes
        // the mode that is sent.
        PositioningMode mode = getRtkMeasureModeFromPrefs();

        // A failed Start destroys the server and throws, so the caller tears down the connection.
        if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex, getRtkSateliteSystemsFromPrefs(), false)) {
            rtkManager.DestroySrv();
            throw new IOException("Cannot start rtklib");
        }
    }

    /**
     * Called on every teardown from stopReading(boolean): stops the rtklib server and then
     * destroys it.
     */
    private void stopRtkLib() {
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }

    /**
     * Matches the stored preference exactly against PositioningMode names and falls back to STATIC
     * when none matches; for example, "KINEMA" selects KINEMA, whose ordinal 2 is later passed to
     * rtklib.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String prefSolution = GpsProperties.getInstance().getPreference(RtkConstants.rtkMeasureMode);
        PositioningMode rtkPositioningMode = PositioningMode.STATIC;
        for(int i=0;i<PositioningMode.values().length;i++){
            if(PositioningMode.values()[i].toString().compareTo(prefSolution) == 0){
                rtkPositioningMode = PositioningMode.values()[i];
                break;
            }
        }
        return rtkPositioningMode;
    }

    /**
     * Turns the stored set of system names into the rtklib system bitmask through RtkHelper.
     */
    private int getRtkSateliteSystemsFromPrefs() {
        Collection<String> selectedGnss = GpsProperties.getInstance().getSetPreference(RtkConstants.rtkSelectedGNSS);
        return RtkHelper.getRtkSatelliteSystems(selectedGnss);
    }

    /**
     * Runs only while state is STARTED and sets a different state at the end, so the failure
     * callbacks and the setup error path tear down at most once per start. success picks STOPPED
     * for a requested stop and INTERRUPTED for a lost connection.
     */
    private synchronized void stopReading(boolean success) {
        if (!State.STARTED.equals(state)) {
            return;
        }
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        stopRtkLib();
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error cleaning up bluetooth connection");
        }
        if(btLoop != null) {
            btLoop.cancel();
            btLoop = null;
        }
        if(btDataReader != null){
            btDataReader.cancel();
            btDataReader = null;
        }
        state = success ? State.STOPPED : State.INTERRUPTED;
    }

    @Override
    public void stopReading() {
        stopReading(true);
    }

    @Override
    public GpsReadingStatus isReading() {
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
        initNmeaParser(context);
    }

    @Override
    public GpsComponentState getState() {
        // Before startup has succeeded, or after any stop, rtklib is not asked and STATE_NONE is
        // returned; a null rtklib state gives null through RtkHelper.
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            return RtkHelper.componentStateFromRtkState(rtkManager.GetState());
        } else {
            return GpsComponentState.STATE_NONE;
        }
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            // Builds packet data from the parsed NMEA stream, then RtkHelper adds rtklib's base
            // satellites, differential age and byte count.
            return RtkHelper.appendRtkDataToState(createPacketDataFromNmea(positionState), rtkManager.GetState());
        }
        return GpsPacketData.EMPTY_PACKET;
    }

    /**
     * Passes the rover position from the bluetooth NMEA stream to rtklib.
     *
     * @param gga parsed GGA sentence
     */
    @Override
    protected void onGGA(GGA gga) {
        double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());

        // Note the argument order: latitude is passed before longitude, followed by the GGA
        // altitude.
        rtkManager.manuallyUpdateState(lat, lon, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        String rtkUser = GpsProperties.getInstance().getPreference(RtkConstants.rtkUser);
        String rtkPassword = GpsProperties.getInstance().getPreference(RtkConstants.rtkPassword);
        String rtkAddress = GpsProperties.getInstance().getPreference(RtkConstants.rtkAddress);
        String rtkPort = GpsProperties.getInstance().getPreference(RtkConstants.rtkPort);
        String rtkMountpoint = GpsProperties.getInstance().getPreference(RtkConstants.rtkMountpoint);
        String btAddress = GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
        // Which fields are required depends on the base station connection type, and the Bluetooth
        // address is required in every case. With NONE only that address is needed. With NTRIP the
        // user, password, address, port and mountpoint must all be non-empty. Any other type needs
        // the server address and port.
        int conType = GpsProperties.getInstance().getIntPreference(RtkConstants.rtkNTRIPConnection, RtkServerConfig.BASE_STATION_CONNECTION_NONE);
        if(RtkServerConfig.BASE_STATION_CONNECTION_NONE == conType){
            return btAddress.length() > 0;
        }else if(RtkServerConfig.BASE_STATION_CONNECTION_NTRIP == conType) {
            return rtkUser.length() > 0
                    && rtkPassword.length() > 0
                    && rtkAddress.length() > 0
                    && rtkPort.length() > 0
                    && rtkMountpoint.length() > 0
                    && btAddress.length() > 0;
        }else{
            return rtkAddress.length() > 0
                    && rtkPort.length() > 0
                    && btAddress.length() > 0;
        }
    }

    @Override
    public void onDataRead(String line) {
        // Leading and trailing whitespace is stripped before the sentence is parsed.
        parseNmeaSentence(line.trim());
    }

    @Override
    public void onReadFinished() {
        // isReading is cleared before the synchronized stop so that a startRtkLib wait, which
        // holds this component's monitor, sees the loss and gives up; stopReading(false) then
        // marks the state INTERRUPTED.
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
