/*
 * Immutable VTG values: true and magnetic bearing, speed in knots and km/h, and a mode letter. The
 * receipt time in dataTime is used by NmeaParser.getVtg to expire stale data.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class VTG {
	
	
	
	/**
	 * Comma count of a full sentence; "$GPVTG,025.71,T,,M,0.04,N,0.07,K,A*0B" has nine.
	 */
	public static final int NUMBER_OF_SUBSTRINGS = 9;
	
	/**
	 * Receipt time in milliseconds from NmeaParser.getCurrentTime.
	 */
	public final long dataTime;
	/** Bearing over ground (degrees) */
	public final double bearing;
	/** Magnetic bearing*/
	public final double magn;
	/** Speed over Ground knots*/
	public final double speedKnots;
	/**	 Speed over Ground km/h */
	public final double speedKm;
	/** Mode indicator*/
	public final char mode; 
	
	public VTG(long dataTime, double bearing, double magn,
			double speedKnots, double speedKm, char mode) {
		super();
		this.dataTime = dataTime;
		this.bearing = bearing;
		this.magn = magn;
		this.speedKnots = speedKnots;
		this.mode = mode;
		this.speedKm = speedKm;
	}

	

	public double getBearing() {
		return bearing;
	}

	public double getMagn() {
		return magn;
	}

	public double getSpeedKnots() {
		return speedKnots;
	}

	public double getSpeedKm() {
		return speedKm;
	}
	

}
