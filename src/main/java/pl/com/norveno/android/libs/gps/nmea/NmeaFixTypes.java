/*
 * Maps a numeric fix-type id to one of four constants. valueOf(int) throws
 * IllegalArgumentException for an unmatched id, for example 4.
 */
package pl.com.norveno.android.libs.gps.nmea;

public enum NmeaFixTypes {
    INVALID(0),
    NO_FIX(1),
    FIX_2D(2),
    FIX_3D(3);

    public final int id;
    NmeaFixTypes(int id) {
        this.id = id;
    }

    public static NmeaFixTypes valueOf(int id) {
        for (NmeaFixTypes v: values()) {
            if (v.id == id) {
                return v;
            }
        }
        throw new IllegalArgumentException("NmeaFixTypes - no such id");
    }

}
