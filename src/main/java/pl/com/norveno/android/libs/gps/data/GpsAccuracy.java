/*
 * Contract for reading one accuracy figure as meters, as PDOP, as text or as a key-value map.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.HashMap;

public interface GpsAccuracy {
	
	double getValueInMeters();
	double getValueInPdop();
	boolean isInvalid();
	String getString();
	HashMap<String, String> getAllValues();

}
