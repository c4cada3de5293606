/*
 * Reads GPS quality limits and sampling settings from a private preferences file under PKG_NAME,
 * one getter per setting, each returning the value stored at the time of the call. Limits that
 * were never set come back as -1 (NO_VALUE_INT or NO_VALUE_FLOAT), which the validator treats as
 * no limit. The interval and averaging count fall back to 1 and 10.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;

import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;

public class GpsQualityProperties
{
    public static final String PKG_NAME = "pl.com.norveno.android.gps_quality";
    public static final String GPS_INTERVAL_KEY = "gpsInterval";
    public static final String GPS_AVG_POINTS_KEY = "gpsAvgPoints";
    public static final String MIN_SATELLITE_COUNT_KEY = "minSatelliteCount";
    public static final String MAX_AGE_KEY = "maxDgpsAge";
    public static final String MAX_HRMS_KEY = "maxHrms";
    public static final String MAX_PDOP_KEY = "maxPdop";
    public static final String GPS_STATUS_KEY = "gpsStatusKey";
    public static final int DEFAULT_GPS_INTERVAL = 1;
    public static final int DEFAULT_GPS_AVG_POINTS = 10;
    /**
     * These markers are boxed. Comparing one with a primitive unboxes it, so tests against an int
     * or a double compare values, not references.
     */
    public static final Integer NO_VALUE_INT = Integer.valueOf(-1);
    public static final Float NO_VALUE_FLOAT = Float.valueOf(-1f);

    public static int getGpsInterval(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(GPS_INTERVAL_KEY, DEFAULT_GPS_INTERVAL);
    }
    public static int getGpsAvgPoints(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(GPS_AVG_POINTS_KEY, DEFAULT_GPS_AVG_POINTS);
    }
    public static int getMinSatelliteCount(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(MIN_SATELLITE_COUNT_KEY, NO_VALUE_INT);
    }
    /**
     * Stored as an int and widened to double, so an unset limit comes back as -1.0.
     */
    public static double getMaxDgpsAge(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(MAX_AGE_KEY, NO_VALUE_INT);
    }
    /**
     * Stored as a float; the -1f default widens to exactly -1.0, which keeps equality tests
     * against NO_VALUE_FLOAT.floatValue() exact.
     */
    public static double getMaxHRMS(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(MAX_HRMS_KEY, NO_VALUE_FLOAT);
    }
    public static double getMaxPDOP(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        return prefs.getFloat(MAX_PDOP_KEY, NO_VALUE_FLOAT);
    }
    public static int getMinGpsStatus(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        // Stored codes 0 to 3 map to the rank of a minimum fix type; unset (-1) and any unknown
        // code fall through to 0, which accepts every fix type.
        int storedStatusCode = prefs.getInt(GPS_STATUS_KEY, NO_VALUE_INT);
        int requiredStatus;
        switch(storedStatusCode)
        {
            // default shares case 0's body and its break, so both give the same result.
            default:
            case 0:
                requiredStatus = 0;
                break;
            case 1:
                requiredStatus = NmeaFixQuality.DGPS.getRank();
                break;
            case 2:
                requiredStatus = NmeaFixQuality.FLOAT_RTK.getRank();
                break;
            case 3:
                requiredStatus = NmeaFixQuality.RTK.getRank();
                break;
        }
        return requiredStatus;
    }
}
