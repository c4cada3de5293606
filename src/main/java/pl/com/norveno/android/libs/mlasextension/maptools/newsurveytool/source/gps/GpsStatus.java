package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

/**
 * Enum zawierający wszystkie rodzaje statusu lokalizacji z gps.
 * The higher it is, the more accurate location we get.
 */
public enum GpsStatus {
	/**
	 * The priority number orders accuracy: GpsStatusDeterminer keeps the lowest one, so inserting
	 * a status means choosing its number relative to these.
	 */
	UNKNOWN(0),
	DEAD_REC(1),
	GPS(2),
	DGPS(3),
	PPS(4),
	SBAS(5),
	PPP(6),
	FLOAT_RTK(7),
	RTK(8);

	public final int priority;

	GpsStatus(int priority) {
		this.priority = priority;
	}

	/**
	 * Metoda do próby skonwertowania stringa z lokalizacji do gpsstatus.
	 */
	public static GpsStatus findStatus(String status) {
		GpsStatus gpsStatus = null;
		try {
			// An exact enum name wins; otherwise the receiver-specific labels below are mapped,
			// and anything unmatched becomes UNKNOWN.
			gpsStatus = valueOf(status);
		} catch (Exception ignored) {}
		if (gpsStatus != null) {
			return gpsStatus;
		}
		switch (status) {
			case "UNKNOWN":
			case "NONE":
				return UNKNOWN;
			case "SINGLE":
			case "FIX":
			case "ACCURACY_FINE":
			case "ACCURACY_COARSE":
				return GPS;
			case "DR":
			case "EST_DR":
				return DEAD_REC;
			case "FLOAT":
			case "FLOAT_RTK":
				return FLOAT_RTK;
			case "PPP":
				return PPP;
			case "PPS":
				return PPS;
			case "DGPS":
				return DGPS;
			case "SBAS":
				return SBAS;
			case "RTK":
				return RTK;
		}
		return UNKNOWN;
	}
}
