/*
 * Reduces a sequence of GPS statuses to the one with the lowest priority seen and ignores nulls.
 * For example, RTK, null, FLOAT_RTK, RTK leaves FLOAT_RTK, and with no non-null input the result
 * stays null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

class GpsStatusDeterminer {
	private GpsStatus lastGpsStatus = null;

	public void processStatus(GpsStatus gpsStatus) {
		if (gpsStatus == null) {
			return;
		}
		if (lastGpsStatus == null) {
			lastGpsStatus = gpsStatus;
		} else {
			determineStatus(gpsStatus);
		}
	}

	// zachowuje status o najniższym priorytecie
	private void determineStatus(GpsStatus gpsStatus) {
		if (lastGpsStatus.priority > gpsStatus.priority) {
			lastGpsStatus = gpsStatus;
		}
	}

	public GpsStatus getLastGpsStatus() {
		return lastGpsStatus;
	}
}
