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
     * Orders the fix types for a minimum-quality check: the quality number, except that a fixed RTK
     * solution ranks above a float one.
     */
    public int getRank() {
        return this == RTK ? FLOAT_RTK.quality : this == FLOAT_RTK ? RTK.quality : quality;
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
