package pl.com.norveno.android.libs.gps.service;

/**
 * General state of a GPS component, e.g. of a receiver.
 */
public enum GpsComponentStateType {
	NOT_SEARCHING, // receiver not reading. For example isReading = false
	SEARCHING, // receiver reading but does not have any valid GPS fix to send
	FIX, // receiver returns valid data in valid format
	/**
	 * Set after a parse failure once the logged line budget is used up; packets then keep
	 * reporting this state.
	 */
	NMEA_ERROR // cannot parse NMEA
}
