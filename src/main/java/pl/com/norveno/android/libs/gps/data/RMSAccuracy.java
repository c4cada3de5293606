/*
 * Accuracy built from a GST error record and a PDOP value. Horizontal RMS combines the latitude
 * and longitude errors, vertical RMS is the height error, and 3D RMS combines the two. Meters
 * means the horizontal figure, and the object never reports itself invalid.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.gps.nmea.GST;

public class RMSAccuracy implements GpsAccuracy {
    private final double hRMS;
    private final double vRMS;
    private final double d3RMS;
    private final double pdop;

    public RMSAccuracy(GST rms, double pdop) {
        // Root sum of squares, e.g. errors of 0.3 and 0.4 give 0.5.
        this.hRMS = Math.sqrt(rms.latitudeError * rms.latitudeError + rms.longitudeError * rms.longitudeError);
        this.vRMS = rms.heightError;
        // With hRMS 0.5 and vRMS 1.2, this gives 1.3.
        this.d3RMS = Math.sqrt(hRMS * hRMS + vRMS * vRMS);
        this.pdop = pdop;
    }

    public double getHRMS() {
        return hRMS;
    }

    public double get3DRMS() {
        return d3RMS;
    }

    public double getVRMS() {
        return vRMS;
    }

    @Override
    public double getValueInMeters() {
        return hRMS;
    }

    @Override
    public double getValueInPdop() {
        return pdop;
    }

    @Override
    public String getString() {
        // Shorter than getDetailedString, leaving out the vertical and 3D values.
        return String.format(Locale.ENGLISH, "PDOP: %.2f\nHRMS: %.2fm", pdop, hRMS);
    }

    public String getDetailedString() {
        return String.format(Locale.ENGLISH, "PDOP: %.2f\nH RMS: %.2fm\nV RMS: %.2fm\n3D RMS: %.2fm", pdop, hRMS, vRMS, d3RMS);
    }

    @Override
    public HashMap<String, String> getAllValues() {
        HashMap<String, String> hash = new HashMap<String, String>();
        // The horizontal and 3D values are rounded to three places, while vertical RMS and PDOP
        // are stored unrounded.
        hash.put("hrms", String.valueOf(NumberUtils.roundToDecimalPlaces(hRMS, 3)));
        hash.put("vrms", String.valueOf(vRMS));
        hash.put("d3rms", String.valueOf(NumberUtils.roundToDecimalPlaces(d3RMS, 3)));
        hash.put("pdop", String.valueOf(pdop));
        return hash;
    }

    @Override
    public boolean isInvalid() {
        return false;
    }
}
