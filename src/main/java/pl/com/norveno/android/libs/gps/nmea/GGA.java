/*
 * Holds the fields of one parsed GGA position sentence as public final values set once in the
 * constructor. Latitude and longitude are kept unsigned, each with its hemisphere letter, and
 * getLat and getLon fold that letter into the sign. An empty DGPS station id is stored as null, so
 * callers only need a null check.
 */
package pl.com.norveno.android.libs.gps.nmea;

import android.text.TextUtils;

import java.util.Calendar;

public class GGA {
    public static final int NUMBER_OF_SUBSTRINGS = 14;
    public final Calendar timeoffix;
    public final double lat;
    public final char latDir;
    public final double lon;
    public final char lonDir;
    public final int fixquality; // 1 - normal, 2 - dGPS
    public final int nbSat;
    public final double hdop;
    public final double alt;
    public final double geoAlt;
    public final double dgpsAge;

    public final long dataTime;
    public final long updateTime;
    public final String dgpsStation;  //may be null


    public GGA(long dataTimeMillis, Calendar timeoffix, double latitude, char latDirection, double longtitude, char lonDirection, int fixQuality, int nbSatellites,
               double HDOP, double altitude, double geoAltitude, double dgpsAge, long updateTime, String dgpsStation) {

        dataTime = dataTimeMillis;
        this.timeoffix = timeoffix;
        lat = latitude;
        latDir = latDirection;
        lon = longtitude;
        lonDir = lonDirection;
        fixquality = fixQuality;
        nbSat = nbSatellites;
        hdop = HDOP;
        alt = altitude;
        geoAlt = geoAltitude;
        this.dgpsAge = dgpsAge;
        this.updateTime = updateTime;
        // TextUtils.isEmpty is true for both null and "", so either input leaves dgpsStation null
        // and any non-empty text is kept as given.
        if (!TextUtils.isEmpty(dgpsStation)) {
            this.dgpsStation = dgpsStation;
        } else {
            this.dgpsStation = null;
        }
    }

    public Calendar getTimeoffix() {
        return timeoffix;
    }

    public double getLat() {
        // Only an uppercase 'S' flips the sign, so lat 52.1 with 'S' returns -52.1, while 'N',
        // lowercase 's' or any other char returns 52.1 unchanged.
        if ('S' == getLatDir()) {
            return lat * -1;
        } else {
            return lat;
        }
    }

    public char getLatDir() {
        return latDir;
    }

    public double getLon() {
        // Only an uppercase 'W' makes the longitude negative, so lon 21.0 with 'W' returns -21.0
        // and any other direction char returns it as stored.
        if ('W' == getLonDir()) {
            return lon * -1;
        } else {
            return lon;
        }
    }

    public char getLonDir() {
        return lonDir;
    }

    public int getFixQuality() {
        return fixquality;
    }

    public int getNbSat() {
        return nbSat;
    }

    public double getHdop() {
        return hdop;
    }

    public double getAlt() {
        return alt;
    }

    public double getGeoAlt() {
        return geoAlt;
    }

    public double getDgpsAge() {
        return dgpsAge;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getDgpsStation() {
        return dgpsStation;
    }
}
