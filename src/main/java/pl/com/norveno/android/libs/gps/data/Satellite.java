/*
 * Describes one satellite: its position in the sky, PRN, signal strength, whether it is used in
 * the fix, and its constellation. It can be built from explicit values, from an integer
 * constellation code, or from an Android GpsSatellite.
 */
package pl.com.norveno.android.libs.gps.data;

import android.location.GpsSatellite;

public final class Satellite {
	public enum Constellation {GPS, GLONASS, BEIDOU, GALILEO}
	
    /**
     * Azimuth and elevation stay assignable, while prn, snr and constellation are final.
     */
    public Float azimuth;

    public Float elevation;

    public final Integer prn;

    public final Float snr;

    public boolean inFix = false;
    
    public final Constellation constellation;

	public Satellite(Float azimuth, Float elevation, Integer prn, Float snr, boolean inFix, Constellation constellation) {
		super();
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.prn = prn;
		this.snr = snr;
		this.inFix = inFix;
		this.constellation = constellation;
	}

	/**
	 * Codes 2, 3 and 4 map to GLONASS, BEIDOU and GALILEO; any other value falls back to GPS.
	 */
	public Satellite(Float azimuth, Float elevation, Integer prn, Float snr, boolean inFix, int constellationType) {
		super();
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.prn = prn;
		this.snr = snr;
		this.inFix = inFix;
		if (constellationType == 2) {
			constellation = Constellation.GLONASS;
		} else if (constellationType == 3) {
			constellation = Constellation.BEIDOU;
		} else if (constellationType == 4) {
			constellation = Constellation.GALILEO;
		} else {
			constellation = Constellation.GPS;
		}
	}

	/**
	 * Reads each value once, so later changes in the GpsSatellite do not reach this object.
	 */
	public Satellite(GpsSatellite satellite, Constellation constellation) {
		super();
		this.azimuth = satellite.getAzimuth();
		this.elevation = satellite.getElevation();
		this.prn = satellite.getPrn();
		this.snr = satellite.getSnr();
		this.inFix = satellite.usedInFix();
		this.constellation = constellation;
	}
}
