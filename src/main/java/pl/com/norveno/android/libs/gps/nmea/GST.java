package pl.com.norveno.android.libs.gps.nmea;

/**
 * Standard error dummy class for GST NMEA 0183 string
 * There is no validation performed
*/
public class GST {

    /**
     * Talker-independent message id, matched against the sentence type that follows the talker
     * prefix.
     */
    public static final String MESSAGE_ID = "GST";
    public static final int NUMBER_OF_STRINGS = 8;

    public final double latitudeError;
    public final double longitudeError;
    public final double heightError;

    /**
     * Constructor for GST standard error 
     * 
     * @param latE South–north standard error component
     * @param lonE East–west standard error component
     * @param aE   1-sigma altitude error
     */
    public GST(double latE, double lonE, double aE) {
        this.latitudeError = latE;
        this.longitudeError = lonE;
        this.heightError = aE;
    }
}
