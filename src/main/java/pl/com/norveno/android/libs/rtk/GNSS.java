/*
 * Satellite systems whose names RtkHelper turns into an rtklib bitmask.
 */
package pl.com.norveno.android.libs.rtk;

public enum GNSS {
    GPS,
    GLONASS,
    GALILEO,
    SBAS
}
