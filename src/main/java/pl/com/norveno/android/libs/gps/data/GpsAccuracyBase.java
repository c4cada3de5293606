/*
 * Shared base that holds one raw accuracy number, treats -1 as invalid, and by default prints the
 * number with two decimals.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

public abstract class GpsAccuracyBase implements GpsAccuracy {

    protected final double value;

    public GpsAccuracyBase(double value) {
        this.value = value;
    }

    public boolean isInvalid() {
        return value == -1;
    }

    public String getString() {
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

}
