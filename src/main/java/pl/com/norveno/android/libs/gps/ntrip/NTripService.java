/*
 * Holds one NTRIP caster service entry and converts it to and from a single semicolon-joined
 * string. The entry has a code, a name, a correction protocol, a GNSS value, a reference position
 * and whether the caster needs a client position. Instances come either from NTripServiceParser,
 * which reads a downloaded sourcetable line, or from deserialize, which reads the output of
 * serialize. The two string forms put fields in different orders.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

public class NTripService {

    private static final String TAG = "NTripService";

    private static final String SERIALIZER_SEPARATOR = ";";

    private String name;
    private String code;
    private Protocol protocol;
    private String gnss;
    private double positionLat;
    private double positionLong;
    private boolean needsPosition;

    public NTripService(String code, String name,
                        Protocol protocol, String gnss,
                        double positionLat, double positionLong, boolean needsPosition) {

        this.name = name;
        this.code = code;
        this.protocol = protocol;
        this.gnss = gnss;
        this.positionLat = positionLat;
        this.positionLong = positionLong;
        this.needsPosition = needsPosition;
    }

    /**
     * Maps free-form protocol text to a Protocol by substring match, and returns null when the
     * text is empty or unrecognised. The more specific version is tested first because "RTCM 2.3"
     * also contains "RTCM 2", and "RTCM 3.1" is tested before "RTCM 3" for the same reason. So
     * "RTCM 2.3" gives RTCM23, "RTCM 2.1" falls through to RTCM21, and "RTCM 3.2" gives RTCM30.
     */
    public static Protocol protocolFromString(String protocolS) {
        Protocol protocol;

        if (TextUtils.isEmpty(protocolS)) return null;
        if (protocolS.contains("RTCM 2.3")) {
            protocol = Protocol.RTCM23;
        } else if (protocolS.contains("RTCM 2")) {
            protocol = Protocol.RTCM21;
        } else if (protocolS.contains("RTCM 3.1")) {
            protocol = Protocol.RTCM31;
        } else if (protocolS.contains("RTCM 3")) {
            protocol = Protocol.RTCM30;
        } else {
            protocol = null;
        }
        return protocol;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public double getPositionLat() {
        return positionLat;
    }

    public double getPositionLong() {

        return positionLong;
    }

    /**
     * A position counts as set when either coordinate is non-zero. 0.0,0.0 is treated as unknown,
     * which is also the parser's default for missing coordinates.
     */
    public boolean isPositionValid() {
        return (0 != positionLat || 0 != positionLong);
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getGnss() {
        return gnss;
    }


    public boolean needsPosition() {
        return needsPosition;
    }

    /**
     * Field order is code;name;lat;long;protocol;gnss;needsPosition, which deserialize reads back
     * by index. The protocol is written with the enum's default toString, which is its constant
     * name such as RTCM31, so Protocol.valueOf can restore it. A name or gnss containing ';' adds
     * fields, and deserialize then rejects the string.
     */
    public String serialize() {
        String serialized = code + SERIALIZER_SEPARATOR;
        final String DELIM = SERIALIZER_SEPARATOR;

        serialized += name + DELIM +
                String.valueOf(positionLat) + DELIM +
                String.valueOf(positionLong) + DELIM +
                protocol.toString() + DELIM +
                gnss.toString() + DELIM +
                String.valueOf(needsPosition);
        return serialized;
    }

    /**
     * Returns null for empty input or when the split does not give exactly seven fields. The
     * constructor takes lat and long last, so indexes 4 and 5 come before 2 and 3 in the argument
     * list. An unknown protocol name or an unparsable number throws from valueOf.
     */
    public static NTripService deserialize(String serialized) {
        if (TextUtils.isEmpty(serialized)) return null;
        String[] fields = serialized.split(SERIALIZER_SEPARATOR);
        if (fields.length != 7) {
            Log.w(TAG, "Invalid serialized NTrip service: " + serialized);
            return null;
        }
        return new NTripService(
                fields[0],
                fields[1],
                Protocol.valueOf(fields[4]),
                fields[5],
                Double.valueOf(fields[2]),
                Double.valueOf(fields[3]),
                Boolean.valueOf(fields[6])
        );
    }

    /**
     * Supported RTCM correction formats. majorVersion groups the 2.x and 3.x variants, and
     * displayString is the readable label.
     */
    public enum Protocol {

        RTCM21("RTCM 2.1", 2),
        RTCM23("RTCM 2.3", 2),
        RTCM30("RTCM 3.0", 3),
        RTCM31("RTCM 3.1", 3),
        ;

        private String displayString;
        private int majorVersion;

        Protocol(String displayString, int majorVersion) {
            this.displayString = displayString;
            this.majorVersion = majorVersion;
        }

        public String getDisplayString() {
            return displayString;
        }

        public int getMajorVersion() {
            return majorVersion;
        }

    }
}
