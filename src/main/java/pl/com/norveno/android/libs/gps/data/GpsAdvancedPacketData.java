/*
 * Adds to a position packet the satellites reported by a base station and a count of bytes read
 * from that base. Every other value goes unchanged to the parent constructor, and the two extra
 * fields are assigned once here.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

public class GpsAdvancedPacketData extends GpsPacketData {
	public final ArrayList<Satellite> baseSats;
	public final long bytesReadFromBase;

	public GpsAdvancedPacketData(GpsComponentState state, double longitude,
			double latitude, double altitude, double ondulation,
			GpsAccuracy accuracy, Float speed, Float bearing,
			ArrayList<Satellite> deviceSats, long locationTime,
			ArrayList<Satellite> baseSats, double dgpsAge, long bytesReadFromBase) {
		super(state, longitude, latitude, altitude, ondulation, accuracy, speed, bearing,
				deviceSats, locationTime, dgpsAge);
		this.baseSats = baseSats;
		this.bytesReadFromBase = bytesReadFromBase;
	}
}
