package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;

/**
 * Tells the constellation of a satellite from its NMEA PRN number: GLONASS 65-96, BeiDou 201-263
 * and 401-463, anything else is GPS (or SBAS).
 */
public class ConstellationHelper {
	private static ConstellationHelper instance;

	private ConstellationHelper() {
	}

	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			instance = new ConstellationHelper();
		}
	}

	public static boolean isSatelliteGlonass(int prn) {
		return prn >= 65 && prn <= 96;
	}

	public static boolean isSatelliteBeidou(int prn) {
		return (prn >= 201 && prn <= 263) || (prn >= 401 && prn <= 463);
	}
}
