/*
 * Supplies a compass azimuth from the single orientation sensor. Starting fetches the default
 * TYPE_ORIENTATION sensor and returns silently, with initialized still false, if there is none. It
 * throws IllegalStateException if listener registration fails. For each event from that sensor,
 * the first value is converted from degrees to radians and passed with its timestamp to the one
 * azimuth listener, if one is set. Stopping unregisters the listener and clears the fields.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * <p>{@link CompassSensorHandler} implementation for
 *   {@link Sensor#TYPE_ORIENTATION}.</p>
 * 
 */
public class CompassOrientationSensorHandler extends StartableComponentBase
		implements CompassSensorHandler {
	
	/* static members */
	
	static final boolean DEBUG = false;
	static final String TAG =
			CompassOrientationSensorHandler.class.getSimpleName();
	
	/* fields */
	
	private SensorManager sensorManager = null;
	private CompassAzimuthChangeListener onAzimuthChangeListener = null;
	private Sensor orientationSensor = null;
	private boolean initialized = false;

	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public void setAzimuthChangeListener(
			CompassAzimuthChangeListener onAzimuthChangeListener) {
		this.onAzimuthChangeListener = onAzimuthChangeListener;
	}
	
	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		
		sensorManager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		
		orientationSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_ORIENTATION);
		if (orientationSensor == null) {
			// Nulling the manager lets stopComponentInstance skip unregistering; unlike the
			// accelerometer variant, nothing is logged here.
			sensorManager = null;
			return;
		}
		
		boolean listenerRegistered = sensorManager.registerListener(
				orientationEventListener, orientationSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		if (!listenerRegistered) {
			orientationSensor = null;
			sensorManager = null;
			throw new IllegalStateException(
					"Sensor event listener registration failed.");
		}
		
		initialized = true;
	}
	
	@Override
	protected void stopComponentInstance() {
		initialized = false;
		if(sensorManager != null) {
			if (orientationSensor != null) {
				sensorManager.unregisterListener(orientationEventListener,
						orientationSensor);
				orientationSensor = null;
			}
			sensorManager = null;
		}
		
		super.stopComponentInstance();
	}
	
	private void raiseOnAzimuthChange(CompassAzimuthChangeData data) {
		// The field is read once, so a concurrent reset to null can't slip in between the check
		// and the call.
		CompassAzimuthChangeListener listener = onAzimuthChangeListener;
		if (listener != null) {
			listener.onAzimuthChange(data);
		}
	}
		
	private final SensorEventListener orientationEventListener =
			new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignore
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events are matched by identity, so once stop nulls orientationSensor, late events
			// are dropped.
			if (event.sensor == orientationSensor)  {
				
				// TYPE_ORIENTATION reports degrees, while SensorManager.getOrientation in the
				// other handler yields radians; converting keeps the azimuths from both handlers
				// in one unit.
				CompassAzimuthChangeData data =
						new CompassAzimuthChangeData(
								(float) Math.toRadians(event.values[0]),
								event.timestamp);
				
				raiseOnAzimuthChange(data);
			}
		}		
	};
}
