package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

/**
 * Immutable snapshot of one RMC sentence. dataTime is the local parse time used for expiry.
 */
public class RMC {
	
	/**
	 * Accepted comma counts: 12 for the basic sentence and 13 when a mode field follows.
	 */
	public static final int NUMBER_OF_SUBSTRINGS =12;
	public static final int ALT_NUMBER_OF_SUBSTRINGS =13;
	
	public final long dataTime;

	/**UTC time of position fix.*/
	public final Calendar timeoffix; 
	/** Status of the fix*/
	public final char status; 
	/** Latitude as given in the sentence*/
	public final double lat;
	/** Latitude coordinate hemisphere (N = North or S = South)*/
	public final char latDir;
	/** Longitude as given in the sentence*/
	public final double lon;
	/** Longitude coordinate hemisphere (E = East or W = West)*/
	public final char lonDir;
	/** Speed in knots.*/
	public final double speed;
	/** Course over ground in degrees*/
	public final double bearing;
	/**UTC date of fix. Day, month and year.*/
	public final Calendar date;
	/** Magnetic variation*/
	public final double magn;
	/**Magnetic variation hemisphere (E or W).*/
	public final char magnDir; 
	
	public RMC(long dataTime, Calendar timeoffix, char status, double lat, char latDir, double lon,
			char lonDir, double speed, double bearing, Calendar date,
			double magn, char magnDir) {
		super();
		this.dataTime = dataTime;
		this.timeoffix = timeoffix;
		this.status = status;
		this.lat = lat;
		this.latDir = latDir;
		this.lon = lon;
		this.lonDir = lonDir;
		this.speed = speed;
		this.bearing = bearing;
		this.date = date;
		this.magn = magn;
		this.magnDir = magnDir;
	}

	public Calendar getTimeoffix() {
		return timeoffix;
	}


	public char getStatus() {
		return status;
	}


	public double getLat() {
		return lat;
	}


	public char getLatDir() {
		return latDir;
	}


	public double getLon() {
		return lon;
	}


	public char getLonDir() {
		return lonDir;
	}


	public double getSpeed() {
		return speed;
	}
	
	/**
	 * Knots to km/h: 1 knot = 1.852 km/h, e.g. 10 kn gives 18.52. The float literal adds small
	 * rounding error.
	 */
	public double getSpeedInKmph() {
		return speed * 1.852f;
	}


	public double getBearing() {
		return bearing;
	}


	public Calendar getDate() {
		return date;
	}


	public double getMagn() {
		return magn;
	}


	public char getMagnDir() {
		return magnDir;
	}
	
	
	public static boolean validSentenceLength(int numberOfCommas){
		if   (RMC.NUMBER_OF_SUBSTRINGS== numberOfCommas || RMC.ALT_NUMBER_OF_SUBSTRINGS == numberOfCommas) return true;
		return false;
	}


}
