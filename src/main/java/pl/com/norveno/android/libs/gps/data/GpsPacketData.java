/*
 * Snapshot of one position fix: coordinates, altitude, ondulation, accuracy, speed, bearing,
 * device satellites, fix time, differential age and a component state. Every field except isValid
 * is final, so a changed position is made through movedTo. That copy shares the accuracy object
 * and the satellite list by reference.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

public class GpsPacketData {
	
	/**
	 * Placeholder packet with zero coordinates, NmeaAccuracy(0) and a null satellite list, so code
	 * that walks deviceSats needs a null check here.
	 */
	public static final GpsPacketData EMPTY_PACKET = new GpsPacketData(GpsComponentState.STATE_NONE, 0, 0, 0, 0, new NmeaAccuracy(0), 0f, 0f, null, 0, 0);

	public final GpsComponentState state;
    public final double longitude;
    public final double latitude;
    public final double altitude;
    public final double ondulation;
    public final GpsAccuracy accuracy;
    public final Float speed;
    public final Float bearing;
    public final ArrayList<Satellite> deviceSats;
    public final long locationTime; 
    public final double dgpsAge;
    
    /**
     * This is the only field that can be changed; it starts true, and a movedTo copy starts true
     * again instead of keeping the old value.
     */
    public boolean isValid = true;
  
    public GpsPacketData(GpsComponentState state, double longitude, double latitude, double altitude, double ondulation, GpsAccuracy accuracy, Float speed, Float bearing, ArrayList<Satellite> deviceSats, long locationTime, double dgpsAge) {
		this.state = state;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.ondulation = ondulation;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
		this.deviceSats = deviceSats;
		this.locationTime = locationTime;
		this.dgpsAge = dgpsAge;
	}

	/**
	 * Takes latitude before longitude, while the constructor takes longitude first; the call below
	 * passes lon and lat in the constructor's order.
	 */
	public GpsPacketData movedTo(double lat, double lon, double alt)
	{
		return new GpsPacketData(state, lon, lat, alt, ondulation, accuracy, speed, bearing, deviceSats, locationTime, dgpsAge);
	}

}
