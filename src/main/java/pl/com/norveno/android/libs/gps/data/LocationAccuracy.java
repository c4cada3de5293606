/*
 * Accuracy given directly in meters. PDOP is estimated by dividing by a fixed ratio, and both text
 * forms use two decimals followed by "m".
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.HashMap;
import java.util.Locale;

public class LocationAccuracy extends GpsAccuracyBase {

    private static final String METERS_APPENDIX = "m";
    /**
     * NmeaAccuracy multiplies by the same factor, so converting from meters and back returns the
     * starting value.
     */
    private static final int PDOP_METERS_RATIO = 6;

    public LocationAccuracy(double accuracy) {
        super(accuracy);
    }

    @Override
    public String getString() {
        return String.format(Locale.ENGLISH, "%.2f", value) + METERS_APPENDIX;
    }

    @Override
    public double getValueInPdop() {
        // Uses double division, so 9.0 m gives 1.5 rather than a truncated 1.
        return value / PDOP_METERS_RATIO;
    }

    @Override
    public double getValueInMeters() {
        return value;
    }

    @Override
    public HashMap<String, String> getAllValues() {
        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put("accuracy", String.format(Locale.ENGLISH, "%.2f", value) + METERS_APPENDIX);
        return hash;
    }
}
