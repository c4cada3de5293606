/*
 * Computes and checks a SHA-1 fingerprint of a track point's latitude, longitude, altitude, track
 * log ID and timestamp, kept on the item as 40 uppercase hex characters. setHash stores it, and
 * isHashValid recomputes it and compares the result with the stored value.
 */
package pl.com.norveno.android.libs.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.com.norveno.android.libs.TrackLogItem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TrackLogSecurity {

    private static String calcHash(TrackLogItem trackItem) {

        // Stays null if SHA-1 or UTF-8 is unavailable, in which case setHash stores null.
        String sha = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hashedBytes = prepareString(trackItem).getBytes("UTF-8");
            digest.update(hashedBytes, 0, hashedBytes.length);
            sha = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sha;
    }

    private static String prepareString(TrackLogItem trackItem) {
        if (trackItem == null || StringUtils.isNullOrEmpty(trackItem.dateTime)) {
            throw new IllegalArgumentException("TracklogItem can not be null");
        }
        // The stored hash is not part of this input, so recomputing after setHash gives the same
        // value as long as these five fields are unchanged.
        return String.valueOf(trackItem.latitude)
                + String.valueOf(trackItem.longitude)
                + String.valueOf(trackItem.altitude)
                + String.valueOf(trackItem.tracklogId)
                + trackItem.dateTime;
    }

    public static void setHash(TrackLogItem trackItem) {

        String sha = calcHash(trackItem);

        trackItem.setHash(sha);
    }

    public static boolean isHashValid(TrackLogItem trackItem) {
        if (trackItem == null || StringUtils.isNullOrEmpty(trackItem.dateTime) || StringUtils.isNullOrEmpty( trackItem.hash)) {
            throw new IllegalArgumentException("TracklogItem can not be null");
        }

        String sha = calcHash(trackItem);

        // The match is case-sensitive, so a hash stored in lowercase hex never validates.
        return sha.equals(trackItem.hash);
    }

    private static String bytesToHex(byte[] bytes) {

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {

            // Masking turns each signed byte into 0..255. For example, byte -1 gives v = 255,
            // written as "FF", and byte 10 is written as "0A".
            int v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}
