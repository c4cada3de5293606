/*
 * Copies GNSS quality values that a location provider placed in a Location's extras Bundle onto a
 * TrackLogItem. Each value is looked up under one or two alternative keys and read as a String or
 * as a number, depending on the key. Keys that are absent leave the item's field as it was. String
 * values go through Integer.parseInt or Float.parseFloat, so a malformed number throws out of the
 * method and the fields after it stay unfilled.
 */
package pl.com.norveno.android.libs.utils;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import pl.com.norveno.android.libs.TrackLogItem;

/**
 * Encapsulates filling advanced GPS values from Location object to {@link TrackLogItem} object
 *
 */
public class TrackLogAdvancedHelper {

    private static final String GPS_AGE_EXTRA = "diffAge";
    private static final String SPECTRA_AGE_EXTRA = "age";
    private static final String GPS_SATS_EXTRA = "satellites";
    private static final String GPS_HRMS_EXTRA = "hrms";
    private static final String GPS_VRMS_EXTRA = "vrms";
    private static final String GPS_PDOP_EXTRA = "pdop";
    private static final String GPS_STATUS_EXTRA = "diffStatus";
    private static final String SPECTRA_STATUS_EXTRA = "status";
    private static final String GPS_ELL_ALT_EXTRA = "mslHeight";

    /**
     * Codes missing from this map, such as 0 or 3, make get return null, which leaves gpsStatus as
     * it was.
     */
    private static final SparseArray<String> STATUS_MAP = new SparseArray<String>();
    static {
        // fix quality values as in NMEA GGA
        STATUS_MAP.append(1, "GPS");
        STATUS_MAP.append(2, "DGPS");
        STATUS_MAP.append(4, "Fixed");
        STATUS_MAP.append(5, "Float");
    }

    public static void fillInAdvancedValues(TrackLogItem item, Location location) {
        final Bundle extras = location.getExtras();
        if (extras != null) {
            // parse GPS/RTK status
            if (extras.containsKey(GPS_STATUS_EXTRA) || extras.containsKey(SPECTRA_STATUS_EXTRA)) {
                // "diffStatus" wins, and "status" is read only when diffStatus is absent or null.
                // For example, diffStatus "4" gives "Fixed", and status 5 on its own gives
                // "Float".
                Object status = extras.get(GPS_STATUS_EXTRA);
                if (status == null) status = extras.get(SPECTRA_STATUS_EXTRA);
                if (status != null) {
                    int statusInt = 0;
                    // A value of any other type keeps statusInt at 0, which has no entry in the
                    // map.
                    if (status instanceof String) statusInt = Integer.parseInt((String) status);
                    else if (status instanceof Integer) statusInt = (Integer) status;
                    final String mappedStatusStr = STATUS_MAP.get(statusInt, null);
                    if (mappedStatusStr != null) {
                        item.gpsStatus = mappedStatusStr;
                    }
                }
            }

            if (extras.containsKey(GPS_SATS_EXTRA)) {
                final Object satsExtra = extras.get(GPS_SATS_EXTRA);
                // Accepted as a String or an Integer; any other type leaves gpsSats unchanged.
                if (satsExtra != null && satsExtra instanceof String) {
                    item.gpsSats = Integer.parseInt((String) satsExtra);
                } else if (satsExtra != null && satsExtra instanceof Integer) {
                    item.gpsSats = (Integer) satsExtra;
                }
            }
            if (extras.containsKey(GPS_PDOP_EXTRA)) {
                // The lowercase key expects a String; Bundle.getString gives null for a non-String
                // value, so such a value is skipped. The uppercase key is tried only when the
                // lowercase one is absent.
                final String pdopStr = extras.getString(GPS_PDOP_EXTRA, null);
                if (!TextUtils.isEmpty(pdopStr)) {
                    item.gpsPdop = Float.parseFloat(pdopStr);
                }
            } else if (extras.containsKey(GPS_PDOP_EXTRA.toUpperCase())) {
                // getFloat returns 0 when the stored value is not a float, so a value of the wrong
                // type writes 0 instead of being skipped.
                final Float pdopFloat = extras.getFloat(GPS_PDOP_EXTRA.toUpperCase());
                item.gpsPdop = pdopFloat;
            }

            // Unlike pdop and vrms, hrms has no uppercase fallback key.
            if (extras.containsKey(GPS_HRMS_EXTRA)) {
                final String hrmsStr = extras.getString(GPS_HRMS_EXTRA, null);
                if (!TextUtils.isEmpty(hrmsStr)) {
                    item.gpsHrms = Float.parseFloat(hrmsStr);
                }
            }
            if (extras.containsKey(GPS_VRMS_EXTRA)) {
                final String vrmsStr = extras.getString(GPS_VRMS_EXTRA, null);
                if (!TextUtils.isEmpty(vrmsStr)) {
                    item.gpsVrms = Float.parseFloat(vrmsStr);
                }
            } else if (extras.containsKey(GPS_VRMS_EXTRA.toUpperCase())) {
                final Float vrmsFloat = extras.getFloat(GPS_VRMS_EXTRA.toUpperCase());
                item.gpsVrms = vrmsFloat;
            }
            // The value stored under "mslHeight" goes into gpsEllAlt.
            if (extras.containsKey(GPS_ELL_ALT_EXTRA)) {
                final String ellAltStr = extras.getString(GPS_ELL_ALT_EXTRA, null);
                if (!TextUtils.isEmpty(ellAltStr)) {
                    item.gpsEllAlt = Float.parseFloat(ellAltStr);
                }
            }

            // A "diffAge" String takes priority. "age" is read as a float only when diffAge is
            // missing, so an empty diffAge sets nothing and does not fall back to "age".
            if (extras.containsKey(GPS_AGE_EXTRA)) {
                final String ageStr = extras.getString(GPS_AGE_EXTRA, null);
                if (!TextUtils.isEmpty(ageStr)) {
                    item.gpsAge = Float.parseFloat(ageStr);
                }
            } else if (extras.containsKey(SPECTRA_AGE_EXTRA)) {
                final Float ageFloat = extras.getFloat(SPECTRA_AGE_EXTRA);
                item.gpsAge = ageFloat;
            }
        }
    }
}
