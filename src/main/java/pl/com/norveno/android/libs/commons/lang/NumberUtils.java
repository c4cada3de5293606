package pl.com.norveno.android.libs.commons.lang;

public final class NumberUtils {

	/**
	 * Compare 2 objects including null values.
	 */
	static public boolean equals(Float value1, Float value2) {
		// Also covers both null; equal boxed values that are separate objects go on to equals().
		if (value1 == value2) return true; // both are equal
		if (value1 == null || value2 == null) return false; // one of them is null = not equal
		// Float.equals compares bits, so NaN equals NaN and 0.0f differs from -0.0f.
		return value1.equals(value2); // compare not null objects
	}

	/**
	 * Compare 2 objects including null values.
	 */
	static public boolean equals(Integer value1, Integer value2) {
		if (value1 == value2) return true; // both are equal
		if (value1 == null || value2 == null) return false; // one of them is null = not equal
		return value1.equals(value2); // compare not null objects
	}

	/**
	 * Checks if string is a number.
	 * 
	 * @param value
	 *            - a string value
	 * @return Returns {@code true} if string is a number
	 */
	public static boolean isDoubleNumber(String value) {
		return parseDouble(value) != null;
	}

	/**
	 * Returns null rather than throwing for null, empty or unparsable input; Double.valueOf also
	 * accepts forms such as "NaN" or "1e3".
	 */
	public static Double parseDouble(String value) {
		if (StringUtils.isNullOrEmpty(value)) return null;

		try {
			return Double.valueOf(value);
		} catch (NumberFormatException ignore) {
			return null;
		}
	}

	public static Float parseFloat(String value) {
		if (StringUtils.isNullOrEmpty(value)) return null;

		try {
			return Float.valueOf(value);
		} catch (NumberFormatException ignore) {
			return null;
		}
	}

	/**
	 * Out-of-range values such as "3000000000" fail to parse and give null.
	 */
	public static Integer parseInteger(String value) {
		if (StringUtils.isNullOrEmpty(value)) return null;

		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException ignore) {
			return null;
		}
	}

	/**
	 * Provides safe 'toString' method operation.
	 * 
	 * @return String representation of value if value is not a null otherwise returns {@code null}.
	 */
	public static String toString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Rounds the double value to desired decimal places.
	 * 
	 * @return Rounded double value. If 'value' is a null, returns 0.0d.
	 */
	public static double roundToDecimalPlaces(Double value, int decimalPlaces) {
		// Null rounds to zero instead of throwing.
		if (value == null) return 0.0d;

		double multiplierDouble = decimalPlaces;
		// Scales, rounds half up, then scales back: 2.345 with 2 places gives round(234.5)=235, so
		// 2.35, subject to binary representation error. Negative decimalPlaces rounds to tens,
		// hundreds and so on.
		return ((double) Math.round(value.doubleValue() * Math.pow(10.0d, multiplierDouble)) / Math
				.pow(10.0d, multiplierDouble));
	}

	/**
	 * Rounds the float value to desired decimal places.
	 * 
	 * @return Rounded float value. If 'value' is null, returns 0.0f.
	 */
	public static float roundToDecimalPlaces(Float value, int decimalPlaces) {
		if (value == null) return 0.0f;

		double multiplierDouble = decimalPlaces;
		// The float is widened to double before scaling so the multiplication is not done at float
		// precision.
		return (float) ((double) Math.round((double) value.floatValue() * Math.pow(10.0d, multiplierDouble)) / Math
				.pow(10.0d, multiplierDouble));
	}
}
