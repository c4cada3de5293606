/*
 * Holds one accuracy reading as a PDOP value, a planar deviation in meters and per-axis
 * deviations, and reports it through the GpsAccuracy interface. The X and Y values are shown,
 * listed and counted as valid only when the first two axis deviations both exceed zero.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.GpsAccuracy;

public class RtkAccuracy implements GpsAccuracy {
    private final double pdop;
    private final double planarDeviation;
    /**
     * Must have at least two elements; only indexes 0 and 1 are read.
     */
    private final double[] axisDeviations;

    public RtkAccuracy(double pdop, double planarDeviation, double[] axisDeviations) {
        this.pdop = pdop;
        this.planarDeviation = planarDeviation;
        this.axisDeviations = axisDeviations;
    }

    @Override
    public double getValueInMeters() {
        return planarDeviation;
    }

    @Override
    public double getValueInPdop() {
        return pdop;
    }

    @Override
    public String getString() {
        if(axisDeviations[0] > 0 && axisDeviations[1] > 0) {
            // Locale.ENGLISH keeps a dot as the decimal separator, e.g. {0.012, 0.034} gives "~X:
            // 0.01m" and "~Y: 0.03m" on two lines.
            return String.format(Locale.ENGLISH,"~X: %.2fm\n~Y: %.2fm", axisDeviations[0], axisDeviations[1]);
        }
        return "";
    }

    @Override
    public boolean isInvalid() {
        // Returns true exactly when the axis deviations are not both positive, i.e. when no values
        // are shown.
        return !(axisDeviations[0] > 0 && axisDeviations[1] > 0);
    }

    @Override
    public HashMap<String, String> getAllValues() {
        HashMap<String, String> result = new HashMap<>();
        if(axisDeviations[0] > 0 && axisDeviations[1] > 0) {
            result.put("~X", String.format(Locale.ENGLISH, "%.2fm", axisDeviations[0]));
            result.put("~Y", String.format(Locale.ENGLISH, "%.2fm", axisDeviations[1]));
        }
        return result;
    }
}
