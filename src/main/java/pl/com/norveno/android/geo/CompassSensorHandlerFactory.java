/*
 * Lazily created, synchronized singleton whose create method returns a new orientation-sensor
 * handler on each call; getInstance always builds this base class.
 */
package pl.com.norveno.android.geo;

public class CompassSensorHandlerFactory {
	protected CompassSensorHandlerFactory() { }
	
	private static CompassSensorHandlerFactory instance = null;
	
	public static synchronized CompassSensorHandlerFactory getInstance() {
		if (instance == null) {
			instance = new CompassSensorHandlerFactory();
		}
		return instance;
	}
	
	public CompassSensorHandler create() {
		return new CompassOrientationSensorHandler();
	}
}
