/*
 * Feeds NMEA text lines to a parser and keeps the latest GGA, GSA, GSV, VTG and RMC results. On
 * request, it merges them into one GpsPacketData with state, position, accuracy, motion and
 * satellites, then applies a quasigeoid correction and an rtkGpsHeight offset. The nmeaSync lock
 * is shared between the parsing side and the packet-building side. The first parser exception
 * switches the instance into recording mode: it writes a diagnostic header, appends the following
 * raw lines to a file, and then stops the component for good. One of the initNmeaParser overloads
 * must run before parsing or building packets.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.HDOPAccuracy;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GST;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.RMC;
import pl.com.norveno.android.libs.gps.nmea.VTG;

public abstract class GpsComponentBaseNmea {
    private static final String TAG = "GpsComponentBaseNmea";
    private static final boolean DEBUG = false;

    /**
     * Set by initNmeaParser and used for device info in the log header and by the asset and
     * storage accessors.
     */
    private Context context;
    private NmeaParser nmeaParser;
    /**
     * Guards the five cached sentence fields, so a packet is never built from a half-updated set.
     */
    private final Object nmeaSync = new Object();
    private GGA gga;
    private GSA[] gsa;
    private GSV[] gsv;
    private VTG vtg;
    private RMC rmc;

    private File nmeaFileLog = null;
    /**
     * Once set, every "$" line is written to the log instead of being parsed.
     */
    private boolean saveToFile = false;
    private boolean stopGpsComponent = false;
    /**
     * Counts down the lines written after a failure, including the failing one; resetNmea clears
     * only the sentence fields, not this counter or the two flags above.
     */
    private int sentenceCounter = 60;

    public static final String NMEA_LOG_FILE = "nmea_log.txt";
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String NMEA_LOG_SEPARATOR = "=== NMEA LOG ===";
    private static final String TAB_SIGN = "\t";
    private static final String NEW_LINE = "\n";
    private static final boolean logToFile = false;

    /**
     * The parser timeout comes from the nmea_timeout integer resource; the log file lives in the
     * app's external files directory.
     */
    protected void initNmeaParser(Context context) {
        this.context = context;
        nmeaParser = new NmeaParser(context.getResources().getInteger(R.integer.nmea_timeout));
        nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
    }

    /**
     * Same as the other overload, but uses a parser supplied by the caller instead of building
     * one.
     */
    protected void initNmeaParser(Context context, NmeaParser nmeaParser) {
        this.context = context;
        this.nmeaParser = nmeaParser;
        nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
    }


    /**
     * After this, createPacketDataFromNmea falls back to the state passed in until new sentences
     * arrive; GST is read straight from the parser, so it is not cleared here.
     */
    protected void resetNmea() {
        gga = null;
        gsa = null;
        gsv = null;
        vtg = null;
        rmc = null;
    }

    /**
     * Returns true for any "$" line that was parsed or logged, and false when stopped, for non-"$"
     * lines, or when the parser rejects the sentence; the trim allows leading blanks, but the log
     * keeps the untrimmed line.
     */
    public boolean parseNmeaSentence(String line) {
        String sentence = line.trim();
        if(stopGpsComponent){
            return false;
        }

        if (sentence.startsWith("$")) {
            if (!saveToFile) {
                try {
                    // Only non-null parser results are copied, so each field keeps its last value
                    // until the parser supplies a newer one.
                    if (nmeaParser.parseSentence(sentence)) {
                        synchronized (nmeaSync) {
                            if (nmeaParser.getGga() != null) {
                                gga = nmeaParser.getGga();
                                // The hook runs while nmeaSync is held, so
                                // createPacketDataFromNmea waits until it returns.
                                onGGA(gga);
                            }
                            if (nmeaParser.getGsa() != null) {
                                gsa = nmeaParser.getGsa();
                            }
                            if (nmeaParser.getGsv() != null) {
                                gsv = nmeaParser.getGsv();
                            }
                            if (nmeaParser.getVtg() != null) {
                                vtg = nmeaParser.getVtg();
                            }
                            if (nmeaParser.getRmc() != null) {
                                rmc = nmeaParser.getRmc();
                            }
                        }
                    } else {
                        return false;
                    }
                } catch (Exception exc) {
                    // After a parse failure the following sentences are dumped to a log file
                    prepareNmeaFile(exc);
                    saveToFile = true;

                    // The failing line becomes the first logged line and uses up one count.
                    appendNmeaSentence(line);
                    sentenceCounter--;
                }
            } else {
                appendNmeaSentence(line);
                sentenceCounter--;
            }

            if(saveToFile && sentenceCounter <= 0){
                stopGpsComponent = true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes a fresh header: a tab and the date, the app info, the device info, the exception's
     * stack trace, and the separator line. IO errors are only printed, and the caller still
     * switches to logging.
     */
    private void prepareNmeaFile(Exception exc) {
        if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
            nmeaFileLog.delete();
        }

        if (!nmeaFileLog.getParentFile().exists()) {
            nmeaFileLog.getParentFile().mkdirs();
        }

        try {
            StringWriter stringWriter = new StringWriter();
            // Opening with append false truncates the file, which matches the delete above.
            FileWriter writer = new FileWriter(nmeaFileLog, false);
            try {
                writer.write(TAB_SIGN);
                writer.write("Date: ");
                writer.write(getNowDateTime(LOG_DATE_TIME_FORMAT));
                writer.write(NEW_LINE);

                writer.write(DeviceInfoHelper.prepareAppInfo(context));
                writer.write(NEW_LINE);
                writer.write(NEW_LINE);

                writer.write(DeviceInfoHelper.prepareDeviceInfo(context));
                writer.write(NEW_LINE);
                writer.write(NEW_LINE);
                writer.write(NEW_LINE);

                exc.printStackTrace(new PrintWriter(stringWriter));

                writer.write(stringWriter.toString());

                writer.write(NEW_LINE);
                writer.write(NEW_LINE);
                writer.write(NMEA_LOG_SEPARATOR);
                writer.write(NEW_LINE);
            } finally {
                writer.close();
                stringWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the file in append mode for every single line, so each sentence is written as soon as
     * it arrives.
     */
    private void appendNmeaSentence(String nmeaSentence){
        FileWriter writer = null;
        try {
            writer = new FileWriter(nmeaFileLog, true);
            writer.write(nmeaSentence);
            writer.write(NEW_LINE);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getNowDateTime(String dateFormat) {
        // Building the formatter on every call means no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(new Date());
    }

    /**
     * oldState is kept only when neither GSA nor GGA is cached. Accuracy is chosen in this order:
     * GSA PDOP, then GGA HDOP if the first is invalid, and any GST replaces both.
     */
    protected GpsPacketData createPacketDataFromNmea(GpsComponentState oldState) {
        double longitude = 0.0, latitude = 0.0, altitude = 0.0, altitudeGeo = 0.0, dgpsAge = 0.0;
        GpsComponentState state = oldState;
        GpsAccuracy accuracy = NmeaAccuracy.INVALID_ACCURACY;
        Float speed = null;
        Float bearing = null;
        long timestamp = 0L;
        ArrayList<Satellite> satellites = new ArrayList<>();


        if(stopGpsComponent){
            // A stopped component reports NMEA_ERROR with zero coordinates, invalid accuracy and
            // no satellites.
            return new GpsPacketData(new GpsComponentState(GpsComponentStateType.NMEA_ERROR, "error"), longitude, latitude, altitude, altitudeGeo, accuracy, speed, bearing, satellites, timestamp, dgpsAge);
        }

        synchronized (nmeaSync) {
            if (gsa != null && gsa.length > 0) {
                // The fix-type character is turned into its digit value; a match with NO_FIX.id
                // gives SEARCHING, and any other digit gives FIX labelled with the NmeaFixTypes
                // entry for that digit.
                state = Character.getNumericValue(gsa[0].getFixType()) == NmeaFixTypes.NO_FIX.id
                        ? new GpsComponentState(GpsComponentStateType.SEARCHING, NmeaFixTypes.NO_FIX.toString())
                        : new GpsComponentState(GpsComponentStateType.FIX, NmeaFixTypes.valueOf(Character.getNumericValue(gsa[0].getFixType())).toString());
                accuracy = new NmeaAccuracy(gsa[0].getPdop());
            }

            if (gga != null) {
                longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
                latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
                altitude = gga.getAlt();
                altitudeGeo = gga.getGeoAlt();

                timestamp = gga.getUpdateTime();
                NmeaFixQuality fixQuality = NmeaFixQuality.fromValue(gga.getFixQuality());
                // Any valid GGA fix quality overrides the state derived from GSA.
                if (!NmeaFixQuality.INVALID.equals(fixQuality)) {
                    state = new GpsComponentState(GpsComponentStateType.FIX, fixQuality.name());
                }
                // For non-DGPS fixes, dgpsAge stays 0.0.
                if (NmeaFixQuality.isDGPS(fixQuality)) {
                    dgpsAge = gga.dgpsAge;
                }

                if (accuracy.isInvalid()) {
                    accuracy = new HDOPAccuracy(gga.hdop);
                }
            }

            // GST is taken directly from the parser rather than from a cached field; when there is
            // no GGA, RMSAccuracy gets an hdop of 0.0.
            GST gst = nmeaParser.getGST();
            if (gst != null) {
                double hdop = gga == null ? 0.0 : gga.hdop;
                accuracy = new RMSAccuracy(gst, hdop);
            }

            // RMC supplies motion only when its bearing is nonzero. The VTG block below then
            // always replaces speed, and replaces bearing with the magnetic value, or the true
            // value if the magnetic one is 0.0; for example, magn 0 and bearing 90 give 90.
            if (rmc != null && rmc.getBearing() != 0) {
                bearing = (float) rmc.getBearing();
                speed = (float) rmc.getSpeedInKmph();
            }

            if (vtg != null) {
                speed = (float)vtg.getSpeedKm();
                if (vtg.getMagn() != 0.0) {
                    bearing = (float) vtg.getMagn();
                } else if (vtg.getBearing() != 0.0) {
                    bearing = (float)vtg.getBearing();
                }
            }
            
            if (gsv != null) {
                // The GSV walk also holds the parser's monitor. Satellites with SNR at or below
                // 0.1 are dropped, and each one's fixed flag comes from NmeaHelper.isSatFixed
                // checked against the cached GSA array.
                synchronized (nmeaParser) {
                    for (GSV gsvPacket : gsv) {
                        for (GSV.GSVSingleSatDetails details : gsvPacket.gsvSingleSatDetailsList) {
                            Satellite sat = new Satellite(details.azimuth.floatValue(),
                                    details.elevation.floatValue(), details.prn, details.snr.floatValue(), NmeaHelper.isSatFixed(details, gsa), gsvPacket.constellation);
                            if (sat.snr.floatValue() > 0.1) {
                                satellites.add(sat);
                            }
                        }
                    }
                }
            }
        }
        // Runs outside the lock and uses only local copies of the position.
        Double quasigeoidN = getQuasigeoidHeightAnomaly(longitude, latitude);
        if (quasigeoidN != null) {
            // Moves the height from the receiver's geoid to the quasigeoid. For example alt 100
            // plus geoAlt 30 minus N 31.5 gives 98.5, and altitudeGeo becomes 31.5. If the grid
            // lacks a node, N is -999.99: the altitude stays as it is, and altitudeGeo takes the
            // sentinel, which the GPS panels show as outside the geoid's range.
            if (quasigeoidN != -999.99) {
                altitude = altitude + altitudeGeo - quasigeoidN;
            }
            altitudeGeo = quasigeoidN;
        }

        // A value that parses is subtracted from the altitude, so 98.5 with 2.0 gives 96.5; a null
        // result leaves the altitude unchanged.
        Float rtkGpsHeight = NumberUtils.parseFloat(GpsProperties.getInstance().getPreference("rtkGpsHeight"));
        if (rtkGpsHeight != null) {
            altitude -= rtkGpsHeight;
        }
        return new GpsPacketData(state, longitude, latitude, altitude, altitudeGeo, accuracy, speed, bearing, satellites, timestamp, dgpsAge);
    }

    protected void onGGA(GGA gga) {
    }

    // Bilinear interpolation of the height anomaly from the four surrounding grid nodes
    private Double getQuasigeoidHeightAnomaly(double longitude, double latitude) {
        // Returns null when no geoid grid is loaded, and then no correction is applied.
        if (GeoidsHelper.getAllGeoids() != null) {
            double latitudeFloor = GeoidsHelper.getLatitudeFloor(latitude);
            double longitudeFloor = GeoidsHelper.getLongitudeFloor(longitude);
            // m and n are the fractional position inside the grid cell. For example, a step of 0.5
            // with latitude 52.1 over floor 52.0 gives m 0.2, and longitude 21.25 over 21.0 gives
            // n 0.5. The weights n1 0.4, n2 0.1, n3 0.1 and n4 0.4 sum to 1.
            double m = (latitude - latitudeFloor) / GeoidsHelper.getStepSizeLatitude();
            double mi = 1 - m;
            double n = (longitude - longitudeFloor) / GeoidsHelper.getStepSizeLongitude();
            double ni = 1 - n;
            Double n1 = GeoidsHelper.getN1(latitude, longitude);
            Double n2 = GeoidsHelper.getN2(latitude, longitude);
            Double n3 = GeoidsHelper.getN3(latitude, longitude);
            Double n4 = GeoidsHelper.getN4(latitude, longitude);
            // If any of the four corner nodes is missing, the -999.99 marker is returned instead
            // of a value.
            if (n1 != null && n2 != null && n3 != null && n4 != null) {
                return n1 * mi * ni + n2 * m * ni + n3 * m * n + n4 * mi * n;
            } else {
                return -999.99;
            }
        } else {
            return null;
        }
    }

    private void nmeaLog(String line) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "nmea.txt"), true);
            writer.write(String.valueOf(System.currentTimeMillis()));
            writer.write(";");
            writer.write(line);
            writer.write(System.lineSeparator());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Depends on context being set by initNmeaParser.
     */
    protected AssetManager getAssetManager() {
        return context.getAssets();
    }

    protected File getInternalStorageDir() {
        return context.getFilesDir();
    }
}
