/*
 * Accuracy given as an HDOP figure, which is returned unchanged for both meters and PDOP with no
 * conversion.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.HashMap;

public class HDOPAccuracy extends GpsAccuracyBase {

    private static final String HDOP_PREFIX = "HDOP: ";

    public HDOPAccuracy(double value) {
        super(value);
    }

    @Override
    public double getValueInMeters() {
        return value;
    }

    @Override
    public double getValueInPdop() {
        return value;
    }

    /**
     * Replaces the two-decimal base format with the raw double after a prefix, e.g. 1.5 gives
     * "HDOP: 1.5".
     */
    @Override
    public String getString() {
        return HDOP_PREFIX + value;
    }

    @Override
    public HashMap<String, String> getAllValues() {
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("hdop", String.valueOf(value));
        return hash;
    }
}
