/*
 * Derives a compass azimuth by combining accelerometer and magnetic field readings. Starting looks
 * up both default sensors; if either is absent it logs a warning and returns with initialized
 * still false. Otherwise it registers one shared listener for both sensors and throws
 * IllegalStateException if a registration fails. The listener keeps the latest copy of each
 * sensor's values, and once both exist it builds a rotation matrix and passes the first
 * orientation angle, with the event timestamp, to the single azimuth listener. Stopping clears
 * initialized, unregisters each sensor and nulls the fields.
 */
package pl.com.norveno.android.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * <p>{@link CompassSensorHandler} implementation computing the azimuth from
 *   the accelerometer and magnetic field sensors.</p>
 * 
 */
public class CompassAccelerometerMagneticFieldSensorHandler
    extends StartableComponentBase implements CompassSensorHandler {

	
	private static final String TAG = CompassAccelerometerMagneticFieldSensorHandler.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	
	@Override
	protected void startComponentInstance(Context context) {
		super.startComponentInstance(context);
		
		sensorManager = (SensorManager) context.getSystemService(
				Context.SENSOR_SERVICE);
		
		accelerometerSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_ACCELEROMETER);
		if(accelerometerSensor == null) {
			// With sensorManager null, stopComponentInstance skips unregistering entirely.
			sensorManager = null;
			Log.w(TAG, "No default sensor of TYPE_ACCELEROMETER.");
			return;
		}
		
		magneticFieldSensor = sensorManager.getDefaultSensor(
				Sensor.TYPE_MAGNETIC_FIELD);
		if (magneticFieldSensor == null) {
			accelerometerSensor = null;
			sensorManager = null;
			Log.w(TAG, "No default sensor of TYPE_MAGNETIC_FIELD.");
			return;
		}
		
		// Both registrations are attempted before either result is checked.
		boolean accelerometerListenerRegistered = sensorManager.registerListener(
				anySensorEventListener, accelerometerSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		
		boolean magneticFieldListenerRegistered = sensorManager.registerListener(
				anySensorEventListener, magneticFieldSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		
		if (!accelerometerListenerRegistered || !magneticFieldListenerRegistered) {
			accelerometerSensor = null;
			magneticFieldSensor = null;
			sensorManager = null;
			throw new IllegalStateException(
					"Sensor event listener registration failed.");
		}
		
		initialized = true;
	}
	
	@Override
	protected void stopComponentInstance() {
		initialized = false;
		if (sensorManager != null) {
			
			if (magneticFieldSensor != null) {
				sensorManager.unregisterListener(anySensorEventListener,
						magneticFieldSensor);
				magneticFieldSensor = null;
			}
			
			if ((accelerometerSensor != null)) {
				sensorManager.unregisterListener(anySensorEventListener,
						accelerometerSensor);
				accelerometerSensor = null;
			}
			
			sensorManager = null;
		}
		
		super.stopComponentInstance();
	}
	
	private SensorManager sensorManager = null;
	
	private Sensor accelerometerSensor = null;
	/**
	 * Holds the latest reading for each sensor; it stays null until that sensor's first event
	 * arrives, and until then no azimuth is computed.
	 */
	private float[] accelerometerValues = null;
	
	private Sensor magneticFieldSensor = null;
	private float[] magneticFieldValues = null;
	
	private boolean initialized = false;
	/**
	 * Reassigned on every matching event; it is true only when both readings exist and the last
	 * rotation-matrix attempt succeeded.
	 */
	private boolean sensorReady = false;
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}
	
	private CompassAzimuthChangeListener azimuthChangeListener = null;
	
	@Override
	public void setAzimuthChangeListener(
			CompassAzimuthChangeListener azimuthChangeListener) {
		this.azimuthChangeListener = azimuthChangeListener;
	}
	
	private void onCompassAzimuthChange(float azimuth, long timestamp) {
		// Reading the field once keeps the null check and the call on the same listener, even if
		// the listener is replaced in between.
		CompassAzimuthChangeListener listener = azimuthChangeListener;
		if (listener != null) {
			listener.onAzimuthChange(
					new CompassAzimuthChangeData(azimuth, timestamp));
		}
	}
	
	private final SensorEventListener anySensorEventListener =
			new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignore
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// Compared by identity with the registered sensors; once stop nulls them, late events
			// fall into the ignore branch.
			if (event.sensor == magneticFieldSensor) {
				// Copied because the framework owns the event and may reuse its values array.
				magneticFieldValues = event.values.clone();
				sensorReady = accelerometerValues != null;
				
			} else if (event.sensor == accelerometerSensor) {
				accelerometerValues = event.values.clone();
				sensorReady = magneticFieldValues != null;
				
			} else {
				return;
			}
			
			if (sensorReady)  {
				float[] R = new float[16];
				float[] I = new float[16];
				sensorReady = SensorManager.getRotationMatrix(R, I
						, accelerometerValues, magneticFieldValues);
				
				if (sensorReady)  {
					float[] orientationAngles = new float[3];
					SensorManager.getOrientation(R, orientationAngles);
					// Angle 0 from getOrientation is the azimuth, in radians.
					onCompassAzimuthChange(orientationAngles[0]
							, event.timestamp);
				} else {
					// With the magnetic reading dropped, the next accelerometer event sets
					// sensorReady false, so no new attempt is made until a fresh magnetic event
					// arrives.
					magneticFieldValues = null;
				}
			}
			
		}
	};
}
