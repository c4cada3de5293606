/*
 * Holds one recorded track point: its timestamp string, coordinates, altitude and owning track log
 * id. It also carries optional motion and GPS quality values that stay null unless set. Two
 * constructors build it either from a geometry point or from a hash with no point.
 */
package pl.com.norveno.android.libs;

import com.vividsolutions.jts.geom.Point;

public class TrackLogItem {

    public final Point point;
    public final String dateTime;
    public final double longitude;
    public final double latitude;
    public final double altitude;
    public int tracklogId;

    public String hash;
    /**
     * Boxed types, so null can mean the value was not recorded.
     */
    public Float bearing;
    public Float speed;

    public Float gpsHrms;
    public Float gpsVrms;
    public Float gpsEllAlt;
    public Float gpsPdop;
    public Integer gpsSats;
    public Float gpsAge;
    public String gpsStatus;

    public TrackLogItem(String dateTime, Point point, double longitude, double latitude,
                        double altitude, int tracklogId) {

        this.point = point;
        this.dateTime = dateTime;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.tracklogId = tracklogId;
    }

    public TrackLogItem(String dateTime, String hash, double longitude, double latitude,
                        double altitude, int tracklogId) {

        // The cast picks the Point overload, since a bare null would match both constructors.
        this(dateTime, (Point) null, longitude, latitude, altitude, tracklogId);
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
