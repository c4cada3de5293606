package pl.com.norveno.android.libs.gps.commons;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;

/**
 * Conversions of NMEA values.
 */
public class NmeaHelper {

	/**
	 * NMEA (d)ddmm.mmmm to decimal degrees, keeping the sign: 5213.5 gives 52.225.
	 */
	public static double coordNmeaToDouble(double nmea) {
		double abs = Math.abs(nmea);
		int degrees = (int) (abs / 100);
		double value = degrees + (abs - degrees * 100) / 60.0;
		return nmea < 0 ? -value : value;
	}

	/**
	 * True when a GSA sentence of the satellite's constellation (or a combined one) lists its PRN
	 * among the satellites used in the fix.
	 */
	public static boolean isSatFixed(GSV.GSVSingleSatDetails details, GSA[] gsa) {
		if (gsa == null || details.prn == null) {
			return false;
		}
		for (GSA entry : gsa) {
			int[] prns = entry.fixedprns;
			int[][] byConstellation = entry.getFixedPrnsByConstelation();
			if (byConstellation != null && details.constellation != null
					&& details.constellation >= 1 && details.constellation <= byConstellation.length) {
				prns = byConstellation[details.constellation - 1];
			} else if (entry.constellation != null && details.constellation != null
					&& !entry.constellation.equals(details.constellation)
					&& entry.constellation != GSV.CONSTELLATION_MIX_GN) {
				continue;
			}
			if (prns != null) {
				for (int prn : prns) {
					if (prn == details.prn) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
