/*
 * Position data extended with an age of differential, which is appended to the info text and
 * decides validity.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.GpsPositionData;

public class RtkPositionData extends GpsPositionData {

    private final float ageOfDifferential;

    public RtkPositionData(float ageOfDifferential) {
        this.ageOfDifferential = ageOfDifferential;
    }

    @Override
    public void appendInfo(StringBuilder builder) {
        super.appendInfo(builder);
        // Formatted with one decimal in the English locale; an age of 3 prints as Age: 3.0s.
        builder.append("\nAge: ").append(String.format(Locale.ENGLISH, "%.1f", ageOfDifferential)).append("s");
    }

    @Override
    public boolean isValid() {
        // Any negative age marks the data as invalid, while zero is valid.
        return ageOfDifferential >= 0;
    }
}
