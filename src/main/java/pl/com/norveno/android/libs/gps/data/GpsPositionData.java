/*
 * Base for extra position info that is invalid by default and appends nothing.
 */
package pl.com.norveno.android.libs.gps.data;

public class GpsPositionData {

	public boolean isValid() {
		return false;
	}

	public void appendInfo(StringBuilder builder) {
	}

}
