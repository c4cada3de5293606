package pl.com.norveno.android.geo;

import android.content.Context;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * <p>Compass functionality implemented using hardware sensors. Compass provides
 *   the last azimuth and allows subscribing for azimuth change events.</p>
 * 
 * <p>When compass is being started, its {@link CompassSensorHandler} is
 *   started. {@link CompassSensorHandler#setAzimuthChangeListener(CompassAzimuthChangeListener)}
 *   method is called to subscribe for azimuth change events, which are then
 *   passed on to all registered listeners.</p>
 * 
 */
public class CompassSensorComponent extends StartableComponentBase {
	
	/* fields */
	
	private CompassAzimuthChangeData lastAzimuthData = null;
	/**
	 * Plain list: duplicates are allowed and each added copy is notified; it is not synchronized.
	 */
	private final ArrayList<CompassAzimuthChangeListener> azimuthChangeListenerList;
	private final CompassSensorHandler sensorHandler;
	private final CompassAzimuthChangeListener sensorOnAzimuthChangeListener =
			new CompassAzimuthChangeListener() {
		@Override
		public void onAzimuthChange(CompassAzimuthChangeData data) {
			// The last value is stored before listeners run, so they see it through
			// getLastAzimuthData.
			lastAzimuthData = data;
			raiseOnAzimuthChange(data);
		}
	};
	
	/* properties */
	
	public boolean isSensorInitialized() {
		return sensorHandler.isInitialized();
	}

	public CompassAzimuthChangeData getLastAzimuthData() {
		return lastAzimuthData;
	}
	
	/* ctor */
	
	public CompassSensorComponent(CompassSensorHandler sensorHandler) {
		super();
		if (sensorHandler == null) {
			throw new IllegalArgumentException(
					"Sensor handler cannot be a null reference.");
		}
		
		this.azimuthChangeListenerList =
				new ArrayList<CompassAzimuthChangeListener>();
		
		this.sensorHandler = sensorHandler;
		// Registered as a child so starting and stopping this component starts and stops the
		// handler.
		addStartableComponent(sensorHandler);
	}
	
	/* azimuth change handling */
	
	public void addAzimuthChangeListener(
			CompassAzimuthChangeListener onAzimuthChangeListener) {
		if (onAzimuthChangeListener == null) {
			throw new IllegalArgumentException(
					"Listener cannot be a null reference.");
		}
		azimuthChangeListenerList.add(onAzimuthChangeListener);
	}
	
	private void raiseOnAzimuthChange(CompassAzimuthChangeData data) {
		for (CompassAzimuthChangeListener listener : azimuthChangeListenerList) {
			listener.onAzimuthChange(data);
		}
	}
	
	public void removeAzimuthChangeListener(
			CompassAzimuthChangeListener onAzimuthChangeListener) {
		if (onAzimuthChangeListener == null) {
			throw new IllegalArgumentException(
					"Listener cannot be a null reference.");
		}
		azimuthChangeListenerList.remove(onAzimuthChangeListener);
	}
	
	/* methods */
	
	@Override
	protected void startComponentInstance(Context context) {
		// The forwarding listener is attached before the handler starts so no early event is lost.
		sensorHandler.setAzimuthChangeListener(sensorOnAzimuthChangeListener);
		super.startComponentInstance(context);
	}
	
	@Override
	protected void stopComponentInstance() {
		super.stopComponentInstance();
		// Detached only after the handler has stopped and unregistered its sensor listener.
		sensorHandler.setAzimuthChangeListener(null);
	}
}
