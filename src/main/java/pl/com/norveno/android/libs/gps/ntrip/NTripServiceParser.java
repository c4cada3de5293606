/*
 * Turns one semicolon-separated STR line into an NTripService by reading fields by position. It
 * returns null when the line is not an STR entry or lacks a code, name, recognised protocol or
 * GNSS value. NTripServiceResolver runs it over every downloaded line and drops the null results.
 */
package pl.com.norveno.android.libs.gps.ntrip;

import android.text.TextUtils;
import android.util.Log;

public class NTripServiceParser {

    private static final String TAG = "NTripServiceParser";

    public NTripService fromString(String serviceSentence) {
        if (TextUtils.isEmpty(serviceSentence)) {
            Log.w(TAG, "Empty NTrip sentence");
            return null;
        }

        String name = null;
        String gnss = null;
        String code = null;
        Double positionLat = 0.0;
        Double positionLong = 0.0;
        NTripService.Protocol proto = null;

        // Fields are consumed strictly in order. Each read is guarded, so a short line leaves the
        // remaining values at their defaults instead of throwing.
        TextUtils.SimpleStringSplitter stringSplitter =
                new TextUtils.SimpleStringSplitter(';');
        stringSplitter.setString(serviceSentence);
        if (stringSplitter.hasNext()) {
            String type = stringSplitter.next();
            // Only the first field is checked, and only by substring, so any type text containing
            // STR passes.
            if (TextUtils.isEmpty(type) || !type.contains("STR")) {
                Log.d(TAG, "Not an NTrip service");
                return null;
            }
        }
        if (stringSplitter.hasNext()) {
            code = stringSplitter.next();
        }
        if (stringSplitter.hasNext()) {
            name = stringSplitter.next();
        }
        if (stringSplitter.hasNext()) {
            proto = NTripService.protocolFromString(stringSplitter.next());
        }
        // skip two unused fields
        if (stringSplitter.hasNext()) stringSplitter.next();
        if (stringSplitter.hasNext()) stringSplitter.next();
        if (stringSplitter.hasNext()) {
            gnss = stringSplitter.next();
        }
        // skip two unused fields
        if (stringSplitter.hasNext()) stringSplitter.next();
        if (stringSplitter.hasNext()) stringSplitter.next();
        if (stringSplitter.hasNext()) {
            String lat = stringSplitter.next();
            // An empty coordinate becomes 0.0. A non-numeric value throws NumberFormatException
            // out of this method.
            positionLat = !TextUtils.isEmpty(lat) ? Double.valueOf(lat) : 0.0;
        }
        if (stringSplitter.hasNext()) {
            String lng = stringSplitter.next();
            positionLong = !TextUtils.isEmpty(lng) ? Double.valueOf(lng) : 0.0;
        }
        boolean needsPosition = false;
        if (stringSplitter.hasNext()) {
            // Only the literal 1, after trimming, sets needsPosition. Anything else, or a missing
            // field, leaves it false.
            needsPosition = stringSplitter.next().trim().equalsIgnoreCase("1");
        }

        // Missing code or name rejects the line even if every later field parsed.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(name)) {
            Log.w(TAG, "Empty NTrip code or name");
            return null;
        }

        if (null == proto || null == gnss) {
            Log.w(TAG, "Empty or invalid protocol or gnss system");
            return null;
        }

        // A zero coordinate only logs a warning, and the service is still built and returned.
        if (0 == positionLat || 0 == positionLong) {
            Log.w(TAG, "Empty NTrip coordinates");
        }

        return new NTripService(code, name, proto, gnss, positionLat, positionLong, needsPosition);
    }
}
