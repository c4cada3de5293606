/*
 * Parses strings of the form "EPSG:<integer>" into the integer. It throws the checked
 * NotAnEPSGString for null, for a missing prefix, or for a remainder that is not an integer.
 */
package pl.com.norveno.android.libs.commons.epsg;

public class EPSGHelper {
	public static class NotAnEPSGString extends Exception {
		public NotAnEPSGString() {
			super();
		}
	}
	
	private static final String EPSG_PREFIX = "EPSG:";
	public static int getEpsgCodeFromEpsgString(String epsgString) throws NotAnEPSGString {
		if(epsgString == null || !epsgString.startsWith(EPSG_PREFIX)) {
			throw new NotAnEPSGString();
		}
		String epsgCodeSubstring = epsgString.substring(EPSG_PREFIX.length());
		try {
			// For example, "EPSG:123" gives 123, while "EPSG: 123" fails because Integer.valueOf
			// rejects the space.
			return Integer.valueOf(epsgCodeSubstring);
		} catch (NumberFormatException e) {
			throw new NotAnEPSGString();
		}
	}
}
