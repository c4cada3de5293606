package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

/**
 * Kinds of survey source; SurveySourceManual reports MANUAL.
 */
public enum SurveySourceType {
    GPS, RANGEFINDER, MANUAL;
}
