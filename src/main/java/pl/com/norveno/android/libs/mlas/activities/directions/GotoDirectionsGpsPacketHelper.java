/*
 * Turns a GPS packet into the multi-line status text shown on the directions screen. A null packet
 * is replaced with a placeholder whose state type depends on whether localization is enabled, so
 * the formatting below runs the same way in both cases. Lines come in a fixed order (state, HDOP,
 * accuracy, PDOP, H RMS, V RMS, 3D RMS, satellites), each only when present, followed by speed.
 */
package pl.com.norveno.android.libs.mlas.activities.directions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

class GotoDirectionsGpsPacketHelper {

    public static String createGpsStatusText(boolean localizationEnabled, GpsPacketData gpsPacket) {
        if (gpsPacket == null) {
            // This is to have some state even though GPS packet is yet to be received
            GpsComponentState state = localizationEnabled ?
                    new GpsComponentState(
                            GpsComponentStateType.SEARCHING,
                            GpsComponentStateType.SEARCHING.toString()
                    ) : new GpsComponentState(
                    GpsComponentStateType.NOT_SEARCHING,
                    GpsComponentStateType.NOT_SEARCHING.toString()
            );

            // The placeholder has zero numeric fields, a zero accuracy and an empty satellite
            // list; the state type's own name is the second state argument.
            gpsPacket = new GpsPacketData(state, 0, 0, 0, 0, new NmeaAccuracy(0.0), 0f, 0f, new ArrayList<>(), 0, 0.0);
        }

        StringBuilder builder = new StringBuilder();
        // Which keys exist depends on the accuracy object, so each line below is guarded by
        // containsKey.
        HashMap<String, String> data = gpsPacket.accuracy.getAllValues();

        if (gpsPacket.state != null && gpsPacket.state.exactState != null) {
            builder.append(gpsPacket.state.exactState);
            builder.append(System.lineSeparator());
        }

        if (data.containsKey("hdop")) {
            builder.append("HDOP: ");
            builder.append(data.get("hdop"));
            builder.append(System.lineSeparator());
        }
        if (data.containsKey("accuracy")) {
            // The accuracy value is appended without a label.
            builder.append(data.get("accuracy"));
            builder.append(System.lineSeparator());
        }
        if (data.containsKey("pdop")) {
            builder.append("PDOP: ");
            builder.append(data.get("pdop"));
            builder.append(System.lineSeparator());
        }
        if (data.containsKey("hrms")) {
            builder.append("H RMS: ");
            builder.append(data.get("hrms"));
            builder.append(System.lineSeparator());
        }
        if (data.containsKey("vrms")) {
            builder.append("V RMS: ");
            builder.append(data.get("vrms"));
            builder.append(System.lineSeparator());
        }
        if (data.containsKey("d3rms")) {
            builder.append("3D RMS: ");
            builder.append(data.get("d3rms"));
            builder.append(System.lineSeparator());
        }
        if (gpsPacket.deviceSats != null) {
            builder.append("SATS: ");
            // Shown as fixed/total: 7 fixed of 11 listed gives "SATS: 7/11".
            builder.append(GpsPacketValidator.getFixedSatellites(gpsPacket.deviceSats));
            builder.append("/");
            builder.append(gpsPacket.deviceSats.size());
            builder.append(System.lineSeparator());
        }

        // Speed is always the last line and has no trailing separator.
        builder.append("Speed: ");
        // Locale.ENGLISH forces a dot as the decimal separator; 12.345 becomes "12.3 km/h".
        builder.append(String.format(Locale.ENGLISH,"%.01f km/h", gpsPacket.speed));

        return builder.toString();
    }
}
