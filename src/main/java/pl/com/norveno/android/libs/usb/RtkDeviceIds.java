/*
 * Integer format codes that SupportedDevices entries carry as their rtkId, with NONE_STRFMT (-1)
 * meaning no format.
 */
package pl.com.norveno.android.libs.usb;

public class RtkDeviceIds {
	public static final int NONE_STRFMT = -1;
	public static final int UBLOX_STRFMT = 4;
	public static final int HEMISPHERE_STRFMT = 6;
	public static final int SKYTRAQ_STRFMT = 7;
	public static final int NVS_STRFMT = 10;
	public static final int WELVAVEX_STRFMT = 12;
}
