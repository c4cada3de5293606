package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

/**
 * Dummy GSV object with info about single satellite
 * Constellation: GSA obj constellation values
 *           1 for GPS
 *           2 for Glonass
 *           3 for Beidou
 *           4 for Galileo
 */
public class GSV {
    /**
     * A GSV sentence has 3 header fields plus 4 fields per satellite, so up to 4 satellites gives
     * 3 + 4*4 = 19 fields.
     */
    public static final int MIN_NUMBER_OF_SUBSTRINGS = 3;
    public static final int MAX_NUMBER_OF_SUBSTRINGS = 19;
    public static final int NUMBER_OF_SUBSTRINGS_PER_SAT = 4;
    public static final int CONSTELLATION_GPS = 1;
    public static final int CONSTELLATION_GLONASS = 2;
    public static final int CONSTELLATION_BEIDOU = 3;
    public static final int CONSTELLATION_GALILEO = 4;
    public static final int CONSTELLATION_MIX_GN = 5;

    public final int totalSentences;
    public final int numberOfSentence;

    public final int satv;
    public final long dataTime;

    /**
     * Each instance is built with exactly one satellite detail. Detail fields are boxed so that
     * empty NMEA fields can be held as null.
     */
    public final List<GSVSingleSatDetails> gsvSingleSatDetailsList = new ArrayList<>();

    public final int constellation;

    /**
     * Constructor for typed GSV NMEA 0183 data
     *
     * @param dataTimeMillis Time of the data in milliseconds
     * @param nsat Number of satellites in view
     * @param detail Detailed info about single sat
     * @param constellation GSA standard constellation value
     * @see GSV.GSVSingleSatDetails
     */
    public GSV(long dataTimeMillis, int nsat, GSVSingleSatDetails detail, int constellation, int numberOfSentence, int totalSentences) {
        dataTime  = dataTimeMillis;
        satv = nsat;
        gsvSingleSatDetailsList.add(detail);
        this.constellation = constellation;
        this.numberOfSentence = numberOfSentence;
        this.totalSentences = totalSentences;
    }

    public int getSatv(){
        return satv;
    }

    public static class GSVSingleSatDetails {
        public final Integer constellation;
        public final Integer prn;
        public final Double elevation;
        public final Double azimuth;
        public final Double snr;

        /**
         * Constructor for GSV NMEA 0183 detail data
         *
         * @param prn Satellite PRN number
         * @param elevation Elevation in degrees
         * @param azimuth Azimuth in degrees to true
         * @param snr SNR in dB
         */
        public GSVSingleSatDetails(Integer constellation, Integer prn, Double elevation, Double azimuth, Double snr) {
            this.constellation = constellation;
            this.prn = prn;
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.snr = snr;
        }
    }
}
