/*
 * Bridges a Bluetooth GNSS receiver to an rtklib server. startReading runs its work on one
 * background thread: it opens the socket for the address stored in preferences, builds a receiver
 * config from an asset file, starts a data reader and a loop over that socket, and then starts
 * rtklib. NMEA lines from the reader go to the base parser, and each GGA fix is passed to the
 * rtklib manager through onGGA. getState and getLastGpsPacketData report rtklib data only once
 * positionState is SEARCHING. Reader and loop callbacks stop the component as INTERRUPTED, while
 * an explicit stopReading leaves it STOPPED.
 */
package pl.com.norveno.android.libs.rtk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.velviro.gnss.sdk.CHC_CONNECTION_METHOD;
import com.velviro.gnss.sdk.CHC_OEM_TYPE;
import com.velviro.gnss.sdk.CHC_RECEIVER_TYPE;
import com.velviro.gnss.sdk.CHC_Receiver;
import com.velviro.gnss.sdk.CHC_ReceiverRef;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.bluetooth.I73BluetoothDataReader;
import pl.com.norveno.android.libs.bluetooth.I73BluetoothToRtkLoop;
import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtkI73GpsComponent extends GpsComponentBaseNmea implements
		I73BluetoothDataReader.BluetoothDataReadHandler, GpsReaderAdapter,
		I73BluetoothToRtkLoop.BluetoothToRtkLoopListener {
	
	private static final String CHC_CONFIG_FILE = "features.hcc";
	private static final String TAG = RtkI73GpsComponent.class.getSimpleName();
	/**
	 * Number of 200 ms waits in startRtkLib, so the reader and loop get roughly one second to
	 * report that they are running.
	 */
	private static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

	private BluetoothSocket btSocket;
	private GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;
	private I73BluetoothDataReader btDataReader;
	private I73BluetoothToRtkLoop btLoop;
	/**
	 * Written on the executor thread and on callback threads; STARTED is the only state from which
	 * stopReading(boolean) tears anything down.
	 */
	private volatile State state = State.STOPPED;
	private final RtklibManager rtkManager = new RtklibManager();
	/**
	 * A single worker thread runs start attempts in order, so a second startReading queues behind
	 * the first one.
	 */
	private final ExecutorService executor = Executors
			.newSingleThreadExecutor();
	private final Object waitForSocketLock = new Object();

	/**
	 * Set true when a start run begins and cleared by every reader or loop callback; startRtkLib
	 * waits until it is true.
	 */
	private volatile boolean isReading;

	private enum State {
		STARTED, STOPPED, INTERRUPTED
	}

	public RtkI73GpsComponent() {
		// StrictMode thread policies apply only to the calling thread, so this relaxes checks for
		// the thread that constructs the component.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		this.isReading = false;
	}

	@Override
	public void startReading() {
		// These resets happen on the caller's thread before the run is queued, so the getters
		// report nothing from an earlier session while startup is pending.
		resetNmea();
		this.positionState = GpsComponentState.STATE_NOT_SEARCHING;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// STARTED is set before connecting so that stopReading in the catch block actually
				// tears down; it returns early in any other state.
				state = State.STARTED;
				isReading = true;

				GpsProperties gpsProperties = GpsProperties.getInstance();
				String deviceAddress = gpsProperties.getPreference("gpsBluetoohtAddress");

				btSocket = BluetoothHelper
						.getConnectedBluetoothSocket(deviceAddress);
				// If no socket could be connected, the component returns to STOPPED without
				// touching rtklib.
				if (btSocket != null) {
					try {
						CHC_ReceiverRef config = new CHC_ReceiverRef(prepareCHCConfigFile().getAbsolutePath(),
								CHC_RECEIVER_TYPE.CHC_RECEIVER_TYPE_SMART_GNSS,
								CHC_OEM_TYPE.CHC_OEM_TYPE_AUTO);
						CHC_Receiver.CHCUpdateConnectionMethod(config, CHC_CONNECTION_METHOD.CHC_CONNECTION_METHOD_BT);
						// The loop and the reader share one socket and one config; both are
						// started before startRtkLib, which waits for them to report running.
						btLoop = new I73BluetoothToRtkLoop(RtkI73GpsComponent.this, btSocket, config);
						btDataReader = new I73BluetoothDataReader(btSocket, RtkI73GpsComponent.this, config);
						btDataReader.start();
						btLoop.start();

						startRtkLib();

						// SEARCHING is reached only after rtklib has started, and both getters
						// depend on this value.
						positionState = GpsComponentState.STATE_SEARCHING;
					} catch (IOException e) {
						Log.e(TAG,
								"Cannot establish bluetooth loop: "
										+ e.getMessage());
						e.printStackTrace();
						// The state is still STARTED here, so this closes the socket, cancels the
						// reader and loop, and ends in STOPPED.
						stopReading();
					}
				} else {
					state = State.STOPPED;
					isReading = false;
				}
			}
		});
	}

	private File prepareCHCConfigFile() throws IOException {
		// The asset is copied to internal storage only once; an existing copy is reused unchanged.
		File file = new File(getInternalStorageDir(), CHC_CONFIG_FILE);

		if (!file.exists()) {
			AssetManagerHelper.copyAssetToFileStorage(getAssetManager(), CHC_CONFIG_FILE, file.getAbsolutePath());
		}

		return file;
	}

	private synchronized void startRtkLib() throws IOException {
		if (!rtkManager.InitializeSrv()) {
			throw new IOException("Cannot initialize rtklib");
		} else {
			// Polls up to five times. A null loop or reader passes the loop condition but fails
			// the check below. For example, if both report running on the third check, i is 2 and
			// startup continues; if they never do, i reaches 5 and an IOException is thrown.
			int i = 0;
			while (!((btLoop == null || btLoop.isRunning()) && (btDataReader == null || btDataReader.isReading())
			&& isReading) && (i < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS)) {
				i++;
				try {
					synchronized (waitForSocketLock) {
						// Each pass waits up to 200 ms on the lock; an interrupt is only logged
						// and still counts as a pass.
						waitForSocketLock.wait(200L);
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "Interrupted while waiting for local socket");
				}
			}
			if (btLoop == null || btDataReader == null || !btLoop.isRunning()
					|| !btDataReader.isReading() || !isReading || i == WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
				throw new IOException("Cannot connect to local socket");
			}
		}

		// The mode's ordinal and an int built from the selected GNSS names are passed to Start.
		PositioningMode mode = getRtkMeasureModeFromPrefs();
		final int rtkSateliteSystems = getRtkSateliteSystemsFromPrefs();

		if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex,
				rtkSateliteSystems, false)) {
			// A failed Start releases the server and raises an exception, so the caller tears
			// down instead of moving to SEARCHING.
			rtkManager.DestroySrv();
			throw new IOException("Cannot start rtklib");
		}
	}

	private void stopRtkLib() {
		rtkManager.Stop();
		rtkManager.DestroySrv();
	}

	private PositioningMode getRtkMeasureModeFromPrefs() {
		String rtkMode = GpsProperties.getInstance().getPreference("rtkMeasureMode");
		// Compares the preference with each mode's toString exactly; if nothing matches, STATIC is
		// used.
		for (int i = 0; i < PositioningMode.values().length; ++i) {
			if (PositioningMode.values()[i].toString().compareTo(rtkMode) == 0) {
				return PositioningMode.values()[i];
			}
		}
		return PositioningMode.STATIC;
	}

	private int getRtkSateliteSystemsFromPrefs() {
		Set<String> rtkSateliteSystemsNames = GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS");
		return RtkHelper.getRtkSatelliteSystems(rtkSateliteSystemsNames);
	}

	/**
	 * Synchronized, so concurrent callbacks tear down only once. rtklib is stopped first, then the
	 * socket is closed and the loop and reader are cancelled. The flag decides between STOPPED and
	 * INTERRUPTED, which isReading() reports.
	 */
	private synchronized void stopReading(boolean setStateToStopped) {
		if (!State.STARTED.equals(state))
			return;
		// Cleared first so the getters stop querying rtklib while teardown runs.
		this.positionState = GpsComponentState.STATE_NOT_SEARCHING;

		stopRtkLib();

		try {
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}
		} catch (IOException e) {
			// A failed close is only logged; the loop and reader are still cancelled.
			Log.e(TAG, "Error cleaning up bluetooth connection");
		}

		if (btLoop != null) {
			btLoop.cancel();
			btLoop = null;
		}

		if (btDataReader != null) {
			btDataReader.cancel();
			btDataReader = null;
		}
		state = setStateToStopped ? State.STOPPED : State.INTERRUPTED;
	}

	@Override
	public void stopReading() {
		stopReading(true);
	}

	@Override
	public GpsReadingStatus isReading() {
		switch (state) {
		case STARTED: return GpsReadingStatus.READING;
		case INTERRUPTED: return GpsReadingStatus.INTERRUPTED;
		default: return GpsReadingStatus.NOT_READING;
		}
	}

	@Override
	public void setAppContext(Context context) {
		initNmeaParser(context);
	}

	@Override
	public GpsComponentState getState() {
		// Outside SEARCHING this returns STATE_NONE without querying rtklib.
		if (this.positionState.equals(GpsComponentState.STATE_SEARCHING)) {
			return RtkHelper.componentStateFromRtkState(rtkManager.GetState());
		}
		return GpsComponentState.STATE_NONE;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		if (this.positionState.equals(GpsComponentState.STATE_SEARCHING)) {
			return RtkHelper.appendRtkDataToState(
					createPacketDataFromNmea(this.positionState),
					rtkManager.GetState());
		}
		return GpsPacketData.EMPTY_PACKET;
	}

	@Override
	protected void onGGA(GGA gga) {
		double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
		double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());
		// Converts the GGA coordinates from NMEA format to doubles and overwrites the position in
		// the rtklib manager's state.
		rtkManager.manuallyUpdateState(lat, lon, gga.alt);
	}

	@Override
	public boolean isConfigured() {
		final GpsProperties gpsProperties = GpsProperties.getInstance();
		String rtkUser = gpsProperties.getPreference("rtkUser");
		String rtkPassword = gpsProperties.getPreference("rtkPassword");
		String rtkAddress = gpsProperties.getPreference("rtkAddress");
		String rtkPort = gpsProperties.getPreference("rtkPort");
		String rtkMountpoint = gpsProperties.getPreference("rtkMountpoint");
		String deviceAddress = gpsProperties.getPreference("gpsBluetoohtAddress");

		// Without a base station only a device address is needed. NTRIP also needs user, password,
		// address, port and mountpoint. Any other type needs only address and port.
		int connectionType = gpsProperties.getIntPreference("rtkNTRIPConnection", RtkServerConfig.BASE_STATION_CONNECTION_NONE);
		if (RtkServerConfig.BASE_STATION_CONNECTION_NONE == connectionType) {
			return !deviceAddress.isEmpty();
		} else if (connectionType == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP) {
			return !rtkUser.isEmpty() && !rtkPassword.isEmpty()
					&& !rtkAddress.isEmpty() && !rtkPort.isEmpty()
					&& !rtkMountpoint.isEmpty() && !deviceAddress.isEmpty();
		} else {
			return !rtkAddress.isEmpty() && !rtkPort.isEmpty()
					&& !deviceAddress.isEmpty();
		}
	}

	@Override
	public void onDataRead(String data) {
		String nmea = data.trim();
		parseNmeaSentence(nmea);
	}

	@Override
	public void onReadFinished() {
		// Clearing isReading first makes a startRtkLib that is still polling fail; the component
		// then stops as INTERRUPTED.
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
