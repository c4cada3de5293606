/*
 * Holds the age of the differential correction. It is valid when that age is zero or more, and
 * appendInfo adds it to a text builder on a new line, with one decimal and an "s" suffix.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

public class NmeaDGPSAge extends GpsPositionData {

	private final double ageOfDifferential;

	public NmeaDGPSAge(double ageOfDifferential) {
		this.ageOfDifferential = ageOfDifferential;
	}

	@Override
	public void appendInfo(StringBuilder builder) {
		super.appendInfo(builder);
		builder.append("\nAge: ");
		builder.append(String.format(Locale.ENGLISH, "%.1f", ageOfDifferential));
		builder.append("s");
	}

	@Override
	public boolean isValid() {
		return ageOfDifferential >= 0;
	}

}
