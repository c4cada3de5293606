package pl.com.norveno.android.libs.gps.nmea;

public enum NmeaFixQuality {
    INVALID(0),
    SINGLE(1),
    DGPS(2),
    PPS(3),
    RTK(4),
    FLOAT_RTK(5),
    EST_DR(6),
    MANUAL(7),
    SIMULATION(8);

    private final int quality;
    NmeaFixQuality(int fixQuality) {
        this.quality =  fixQuality;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * An unknown numeric value maps to INVALID instead of throwing.
     */
    public static NmeaFixQuality fromValue(int value) {
        for (NmeaFixQuality q: NmeaFixQuality.values()) {
            if (q.quality == value) {
                return q;
            }
        }
        return INVALID;
    }

    /**
     * Differential and both RTK variants count as corrected fixes. A null argument returns false.
     */
    public static boolean isDGPS(NmeaFixQuality fixQuality) {
        return DGPS.equals(fixQuality) || RTK.equals(fixQuality) || FLOAT_RTK.equals(fixQuality);
    }
}
