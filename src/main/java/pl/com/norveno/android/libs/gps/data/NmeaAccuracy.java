/*
 * Accuracy given as a PDOP figure from NMEA data. Meters are estimated by multiplying by a fixed
 * ratio, and text shows the raw value.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.HashMap;

public class NmeaAccuracy extends GpsAccuracyBase {

    /**
     * Shared instance whose -1 value makes isInvalid return true.
     */
    public static final NmeaAccuracy INVALID_ACCURACY = new NmeaAccuracy(-1);

    private static final String PDOP_PREFIX = "PDOP: ";
    private static final int PDOP_METERS_RATIO = 6;

    public NmeaAccuracy(double value) {
        super(value);
    }

    @Override
    public double getValueInMeters()
    {
        // For example, PDOP 1.2 becomes 7.2 m.
        return value * PDOP_METERS_RATIO;
    }

    @Override
    public double getValueInPdop()
    {
        return value;
    }

    @Override
    public String getString()
    {
        // Prints the raw double, not the two-decimal base format.
        return PDOP_PREFIX + value;
    }

    @Override
    public HashMap<String, String> getAllValues()
    {
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("pdop", String.valueOf(value));
        return hash;
    }
}
