/*
 * Reads a u-blox receiver over USB and runs an RTK solver alongside it. startReading looks up the
 * device by vendor and product id and requests permission if needed; the broadcast receiver then
 * calls startReading again once permission is granted. On a single-thread executor it claims the
 * interface, sends start commands, starts a reader that passes NMEA lines to the parser and a loop
 * that moves data between USB and rtklib, then starts rtklib itself. The fields state, isReading
 * and positionState are shared between the executor thread, reader callbacks and callers. Any
 * reader or loop callback tears everything down and marks the component INTERRUPTED.
 */
package pl.com.norveno.android.libs.rtk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.parsers.P300NmeaParser;
import pl.com.norveno.android.libs.usb.SupportedDevices;
import pl.com.norveno.android.libs.usb.ublox.UbloxUsbDataReader;
import pl.com.norveno.android.libs.usb.ublox.UbloxUsbToRtkLoop;

public class UbloxUsbGpsComponent extends GpsComponentBaseNmea
    implements
        UbloxUsbDataReader.UbloxUsbDataReaderHandler,
        GpsReaderAdapter,
        UbloxUsbToRtkLoop.UbloxUsbToRtkLoopListener{


    private static final String TAG = UbloxUsbGpsComponent.class.getSimpleName();
    private static final String USB_PERMISSION_GRANTED = "UsbPermissionGranted";

    /**
     * Number of 200 ms waits startRtkLib allows for the reader and loop to come up.
     */
    private static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

    private Context context;

    private UsbManager usbManager = null;
    private GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;
    private UsbDeviceConnection usbConnection;
    private UbloxUsbToRtkLoop usbloop;
    private UbloxUsbDataReader usbDataReader;

    /**
     * Lifecycle of the USB session; only STARTED lets stopReading tear down.
     */
    private volatile State state = State.STOPPED;
    private BroadcastReceiver broadcastReceiver;
    private final RtklibManager rtkManager = new RtklibManager();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Used only for timed 200 ms waits in startRtkLib.
     */
    private final Object waitForSocketLock = new Object();
    /**
     * True while the executor task or reader has not reported an end; callbacks clear it, and
     * startRtkLib waits for it.
     */
    private volatile boolean isReading;

    public UbloxUsbGpsComponent() {
        // Sets a permit-all StrictMode policy on the thread that constructs this component.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        isReading = false;
    }

    /**
     * setAppContext must have run first, since it supplies usbManager and the context for the
     * toast.
     */
    @Override
    public void startReading() {
        final UsbDevice ubloxDevice = findUbloxUsbDevice();
        if (ubloxDevice == null){
            Toast.makeText(context, R.string.usb_receiver_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        if (!usbManager.hasPermission(ubloxDevice)) {
            // Returns without reading; the broadcast receiver calls startReading again when the
            // grant arrives.
            requestUsbPermission(ubloxDevice);
            return;
        }

        resetNmea();
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                state = State.STARTED;
                isReading = true;
                UsbDevice device = ubloxDevice;
                usbConnection = usbManager.openDevice(device);
                // Uses the second interface when the device has more than one, otherwise the
                // first.
                int usbInterfaceIdx = device.getInterfaceCount() > 1 ? 1 : 0;
                UsbInterface usbInterface = device.getInterface(usbInterfaceIdx);
                int count = usbInterface.getEndpointCount();
                UsbEndpoint epIn = null;
                UsbEndpoint epOut= null;
                //find endpoints
                for (int i = 0; i < count; i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIn = ep;
                        } else {
                            epOut = ep;
                        }
                    }
                }

                //connect to device
                boolean forceClaim = true;
                if (!usbConnection.claimInterface(usbInterface, forceClaim) ) {
                    usbConnection.close();
                    state = State.STOPPED;
                    isReading = false;
                    return;
                }

                //start and read data:
                byte[][] startCmds = SupportedDevices.UbloxZedF9p02b.GetStartCmds();
                for (byte[] cmd : startCmds) {
                    // Each start command is written to the OUT endpoint with a 4096 ms timeout.
                    usbConnection.bulkTransfer(epOut, cmd, 0, cmd.length, 4096);
                }

                usbDataReader = new UbloxUsbDataReader(usbConnection, epIn, UbloxUsbGpsComponent.this);
                usbDataReader.start();
                try{
                    usbloop = new UbloxUsbToRtkLoop(usbConnection, epOut, UbloxUsbGpsComponent.this);
                    usbloop.start();
                    startRtkLib();
                    // Set only after a successful start; a failed start tears down instead.
                    positionState = GpsComponentState.STATE_SEARCHING;
                }
                catch(IOException e){
                    e.printStackTrace();
                    // state is already STARTED here, so this full stop releases the connection,
                    // reader and loop.
                    stopReading();
                }
            }
        });
    }

    private void requestUsbPermission(UsbDevice device) {

        if (device == null)
            return;

        Intent usbPermissionIntent = new Intent(USB_PERMISSION_GRANTED);

        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, usbPermissionIntent, 0));
    }

    /**
     * Holds this object's monitor, so a stopReading call from a reader or loop callback waits
     * until this method returns.
     */
    private synchronized void startRtkLib() throws IOException {
        //check if client connected to rtklib local socket

        if (!rtkManager.InitializeSrv()) {
            throw new IOException("Cannot initialize rtklib");
        }

        int loopCounter = 0;

        // Waits while the loop is not running, the reader is not reading, or isReading has been
        // cleared, for at most five waits.
        while ((usbloop != null && !usbloop.isRunning())
                || (usbDataReader != null && !usbDataReader.isReading())
                || !isReading){

            if(loopCounter >= WAIT_FOR_LOCAL_SOCKET_ATTEMPTS){
                break;
            }

            ++loopCounter;

            try {
                synchronized (waitForSocketLock){
                    waitForSocketLock.wait(200);
                }
            } catch (InterruptedException e) {
                Log.d(TAG,"Interrupted while waiting for local socket");
            }
        }

        // Any run that used all five waits counts as failure, even if everything came up during
        // the last one.
        if(usbloop == null || usbDataReader == null || !usbloop.isRunning() ||
            !usbDataReader.isReading() || !isReading || loopCounter == WAIT_FOR_LOCAL_SOCKET_ATTEMPTS){
            throw new IOException("Cannot connect to local socket");
        }

        PositioningMode mode = getRtkMeasureModeFromPrefs();
        int satMask = getRtkSateliteSystemsFromPrefs();
        // A failed start destroys the native server and throws, so the caller tears down the USB
        // reader and loop.
        boolean startSuccessful = rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex, satMask, false);
        if (!startSuccessful) {
            // stop rtkserver
            rtkManager.DestroySrv();
            throw new IOException("Cannot start rtklib");
        }
    }

    /**
     * Stops the native server before freeing it, because DestroySrv drops the pointer that Stop
     * needs.
     */
    private void stopRtkLib() {
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }

    /**
     * Matches the stored string against each mode's name and falls back to STATIC when none
     * matches.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String mode = GpsProperties.getInstance().getPreference("rtkMeasureMode");
        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (PositioningMode.values()[i].toString().compareTo(mode) == 0)
                return PositioningMode.values()[i];
        }
        return PositioningMode.STATIC;
    }

    private int getRtkSateliteSystemsFromPrefs() {
        Set<String> mask = GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS");
        return RtkHelper.getRtkSatelliteSystems(mask);
    }

    private enum State {
        STARTED,
        STOPPED,
        INTERRUPTED;
    }

    /**
     * Only the first call after a start acts; later calls from the reader, loop, receiver or error
     * path return at the guard. false leaves INTERRUPTED, which isReading() reports as
     * GpsReadingStatus.INTERRUPTED.
     */
    private  synchronized void stopReading(boolean setStateToStopped){
        if(!State.STARTED.equals(state)){
            return;
        }

        positionState = GpsComponentState.STATE_NOT_SEARCHING;

        stopRtkLib();

        //close current connections
        if(usbConnection != null){
            // The connection is closed before the reader and loop are cancelled.
            usbConnection.close();
            usbConnection = null;
        }

        if(usbloop != null){
            usbloop.cancel();
            usbloop = null;
        }

        if(usbDataReader != null){
            usbDataReader.cancel();
            usbDataReader = null;
        }
        state = setStateToStopped ? State.STOPPED : State.INTERRUPTED;
    }

    @Override
    public void stopReading() {
        stopReading(true);
    }

    @Override
    public GpsReadingStatus isReading() {
        switch (state){
            case STARTED:
                return GpsReadingStatus.READING;
            case STOPPED:
                return GpsReadingStatus.NOT_READING;
            case INTERRUPTED:
                return GpsReadingStatus.INTERRUPTED;
        }
        return GpsReadingStatus.NOT_READING;
    }

    @Override
    public void setAppContext(Context context) {
        this.context = context;
        initNmeaParser(context, new P300NmeaParser(this.context.getResources().getInteger(R.integer.nmea_timeout)));
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        // A permission broadcast with the granted extra set to true restarts reading; a refused
        // permission, a device attach or a device detach stops it.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(USB_PERMISSION_GRANTED.equals(intent.getAction())){
                    if(intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED) &&
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false))
                        startReading();
                    else
                        stopReading();
                }else{
                    stopReading();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(USB_PERMISSION_GRANTED);
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        context.registerReceiver(broadcastReceiver,filter);
    }

    /**
     * Returns the first device whose vendor and product ids match, or null when the manager or
     * device list is missing or empty.
     */
    private UsbDevice findUbloxUsbDevice(){
        UsbDevice result = null;

        if(usbManager == null)
            return result;

        HashMap<String,UsbDevice> devices = usbManager.getDeviceList();

        if(devices == null || devices.size() == 0) return result;

        for(UsbDevice device : devices.values()){
            if(SupportedDevices.UbloxZedF9p02b.VID() == device.getVendorId() &&
                    SupportedDevices.UbloxZedF9p02b.PID() == device.getProductId()){
                result = device;
                break;
            }
        }

        return result;
    }

    @Override
    public GpsComponentState getState() {
        // rtklib is queried only after startRtkLib succeeded; otherwise STATE_NONE.
        if(positionState.equals(GpsComponentState.STATE_SEARCHING)){
            RtkState state = rtkManager.GetState();
            return RtkHelper.componentStateFromRtkState(state);
        }else{
            return GpsComponentState.STATE_NONE;
        }
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if(positionState.equals(GpsComponentState.STATE_SEARCHING)){
            GpsPacketData data = createPacketDataFromNmea(positionState);
            int rtkConnectionMode = GpsProperties.getInstance().getIntPreference(
                    "rtkNTRIPConnection",
                    RtkServerConfig.BASE_STATION_CONNECTION_NONE);
            // With no base station connection, only NMEA-derived data is returned, without RTK
            // fields.
            if(RtkServerConfig.BASE_STATION_CONNECTION_NONE == rtkConnectionMode){
                return data;
            }

            RtkState state = rtkManager.GetState();
            data = RtkHelper.appendRtkDataToState(data,state);
            return data;
        }
        return GpsPacketData.EMPTY_PACKET;
    }

    @Override
    protected void onGGA(GGA gga) {
        double longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
        // Each GGA position is forwarded to rtklib as latitude, longitude, altitude.
        rtkManager.manuallyUpdateState(latitude, longitude, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        String user = GpsProperties.getInstance().getPreference("rtkUser");
        String pass = GpsProperties.getInstance().getPreference("rtkPassword");
        String address = GpsProperties.getInstance().getPreference("rtkAddress");
        String port = GpsProperties.getInstance().getPreference("rtkPort");
        String mountpoint = GpsProperties.getInstance().getPreference("rtkMountpoint");
        int connectionMode = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", RtkServerConfig.BASE_STATION_CONNECTION_NONE);

        // No base station needs no settings; NTRIP requires all five values non-empty; any other
        // mode needs only address and port.
        if(RtkServerConfig.BASE_STATION_CONNECTION_NONE == connectionMode){
            return true;
        }
        else if(connectionMode == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP){
            boolean valid = address.length() > 0 && port.length() > 0
                    && user.length() > 0 && pass.length() > 0 && mountpoint.length() > 0;
            return valid;
        }

        boolean valid = address.length() > 0 && port.length() > 0;

        return valid;
    }

    @Override
    public void onDataRead(String nmeaData) {
        // Surrounding whitespace such as line endings is removed before the sentence is parsed.
        nmeaData = nmeaData.trim();
        parseNmeaSentence(nmeaData);
    }

    @Override
    public void onReadFinished() {
        // isReading is cleared before the stop, so a startRtkLib wait still in progress sees the
        // failure.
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
