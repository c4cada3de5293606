/*
 * Holds one PLTIT "HV" sentence: a distance, an azimuth, an inclination and a slope, each with a
 * one-character unit. NmeaParser fills it through the setters. Only the distance is converted, to
 * meters, using its unit code.
 */
package pl.com.norveno.android.libs.gps.nmea;

import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;

public class PLTIT {
	/**
	 * Expected comma count: the identifier followed by nine fields, from "HV" to the slope unit.
	 */
	public static final int NUMBER_OF_SUBSTRINGS = 9;
	private String message;

	private double distance;
	private char distanceUnit;

	private double azimuth;
	private char azimuthUnit;

	private double inclination;
	private char inclinationUnit;

	private double slope;
	private char slopeUnit;

	public PLTIT() {
		super();
	}

	@Override
	public String toString() {
		return "Message: " + message + " , Distance: " + distance + distanceUnit
				+ " , Azimuth: " + azimuth + azimuthUnit + " , Inclination: " + inclination + inclinationUnit
				+ " , Slope: " + slope + slopeUnit;
	}

	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Converts with the stored unit code, so a distance of 3 with unit 'Y' is reported as three
	 * yards expressed in meters.
	 */
	public double getDistanceInMeters() {
		return UnitsConverter.convertLength(distance, determineUnits(getDistanceUnit()) , LengthUnits.METER);
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public char getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(char distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	public double getAzimuth() {
		return azimuth;
	}
	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}
	public char getAzimuthUnit() {
		return azimuthUnit;
	}
	public void setAzimuthUnit(char azimuthUnit) {
		this.azimuthUnit = azimuthUnit;
	}
	public double getInclination() {
		return inclination;
	}
	public void setInclination(double inclination) {
		this.inclination = inclination;
	}
	public char getInclinationUnit() {
		return inclinationUnit;
	}
	public void setInclinationUnit(char inclinationUnit) {
		this.inclinationUnit = inclinationUnit;
	}
	public double getSlope() {
		return slope;
	}
	public void setSlope(double slope) {
		this.slope = slope;
	}
	public char getSlopeUnit() {
		return slopeUnit;
	}
	public void setSlopeUnit(char slopeUnit) {
		this.slopeUnit = slopeUnit;
	}

	/**
	 * 'Y' maps to yards and 'F' to feet; any other code, including an unset char, is treated as
	 * meters.
	 */
	private LengthUnits determineUnits (char code){
		switch (code) {
		case 'Y':
			return LengthUnits.YARD;

		case 'F':
			return LengthUnits.FEET;

		default:
			return LengthUnits.METER;
		}
	}

}
