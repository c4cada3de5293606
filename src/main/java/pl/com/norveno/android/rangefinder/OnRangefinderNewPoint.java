/*
 * Callback contract with one call per measurement, passing the parsed PLTIT sentence.
 */
package pl.com.norveno.android.rangefinder;

import pl.com.norveno.android.libs.gps.nmea.PLTIT;

/**
 * Receives each measurement ($PLTIT,HV) read from the rangefinder.
 */
public interface OnRangefinderNewPoint {
    void onRangefinderPoint(PLTIT pltit);
}
