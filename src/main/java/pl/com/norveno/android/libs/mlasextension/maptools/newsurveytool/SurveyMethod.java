/*
 * Ways a coordinate was obtained; SurveyCoordinateWithMeta stores these by constant name.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

public enum SurveyMethod {
    GPS, 
    RANGEFINDER, 
    MANUAL, 
    UNKNOWN;
}
