/*
 * A variant of RtkP300GpsComponent that, in its connection run, starts an LT800RtkLoop instead of
 * a Bluetooth reader and then starts rtklib after the same kind of readiness polling. Its NMEA
 * parser is an LT800NmeaParser whose timeout comes from an integer resource. Stopping runs the
 * parent's teardown and then cancels the loop.
 */
package pl.com.norveno.android.libs.rtk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import pl.com.norveno.android.libs.devicefile.LT800RtkLoop;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.parsers.LT800NmeaParser;
import pl.com.norveno.android.libs.usb.SupportedDevices;

class RtkLT800GpsComponent extends RtkP300GpsComponent {
	/**
	 * Uses the parent's class name, so this class logs under the same tag as RtkP300GpsComponent.
	 */
	private static final String TAG = RtkP300GpsComponent.class.getSimpleName();
	private LT800RtkLoop lt800RtkLoop;

	public RtkLT800GpsComponent(Context context) {
		super(context);
	}

	@Override
	public void setAppContext(Context context) {
		initNmeaParser(context, new LT800NmeaParser(this.context.getResources().getInteger(R.integer.nmea_timeout)));
	}

	@Override
	protected Runnable prepareConnectionRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// STARTED is set before the loop starts so that stopReading in the catch block
				// runs the full teardown.
				state = RtkP300GpsComponent.State.STARTED;
				isReading = true;

				try {
					lt800RtkLoop = new LT800RtkLoop(RtkLT800GpsComponent.this);
					lt800RtkLoop.start();
					startRtkLib();
					positionState = GpsComponentState.STATE_SEARCHING;
				} catch (IOException e) {
					Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
					e.printStackTrace();
					stopReading();
				}
			}
		};
	}

	@Override
	protected synchronized void startRtkLib() throws IOException {
		if (!rtkManager.InitializeSrv()) {
			throw new IOException("Cannot initialize rtklib");
		} else {
			int i = 0;
			// Up to five 200 ms waits for the loop to run while isReading holds. A null loop
			// passes this condition but is rejected by the check below.
			while (!((lt800RtkLoop == null || lt800RtkLoop.isRunning()) && isReading) && i < 5) {
				++i;
				try {
					synchronized (waitForSocketLock) {
						waitForSocketLock.wait(200L);
					}
				} catch (InterruptedException e) {
					Log.d(TAG, "Interrupted while waiting for local socket");
				}
			}
			if (lt800RtkLoop == null || !lt800RtkLoop.isRunning() || !isReading || i == 5) {
				throw new IOException("Cannot connect to local socket");
			}
		}

		PositioningMode mode = getRtkMeasureModeFromPrefs();
		final int rtkSateliteSystems = getRtkSateliteSystemsFromPrefs();

		// If Start fails, the server is destroyed and an exception is thrown, as in the base
		// component.
		if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex,
				rtkSateliteSystems, false)) {
			rtkManager.DestroySrv();
			throw new IOException("Cannot start rtklib");
		}
	}

	@Override
	protected synchronized void stopReading(boolean setStateToStopped) {
		// The loop is cancelled even when the parent returns early because the state was not
		// STARTED.
		super.stopReading(setStateToStopped);
		if (lt800RtkLoop != null) {
			lt800RtkLoop.cancel();
			lt800RtkLoop = null;
		}
	}
}
